// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.belvedere;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Lets the user pick images and copies them into the app's cache, where they can be uploaded. */
public class Belvedere {
    static final int PICK_REQUEST = 1601;
    private final Context context;

    public Belvedere(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Opens the image picker for the fragment that owns the given (child) fragment manager. */
    public void showDialog(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(new PickerFragment(), "belvedere_picker").commit();
    }

    /** Copies what the picker returned and hands the copies over; a cancelled pick gives an empty list. */
    public void getFilesFromActivityOnResult(int requestCode, int resultCode, Intent data, BelvedereCallback<List<BelvedereResult>> callback) {
        List<BelvedereResult> results = new ArrayList<>();
        if (requestCode == PICK_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++)
                uris.add(clip.getItemAt(i).getUri());
            if (clip == null && data.getData() != null)
                uris.add(data.getData());
            File folder = new File(context.getCacheDir(), "belvedere");
            folder.mkdirs();
            for (Uri uri : uris) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    File copy = File.createTempFile("attachment", ".img", folder);
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    results.add(new BelvedereResult(copy, uri));
                } catch (IOException | RuntimeException ignored) {
                    // A file that cannot be read is left out.
                }
            }
        }
        if (callback != null && !callback.isCancelled())
            callback.success(results);
    }

    /** Starts the picker on behalf of its parent fragment, so the result goes to the parent. */
    public static class PickerFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            Fragment owner = getParentFragment() != null ? getParentFragment() : this;
            owner.startActivityForResult(Intent.createChooser(pick, "Attach images"), PICK_REQUEST);
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
