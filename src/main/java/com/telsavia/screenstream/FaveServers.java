package com.telsavia.screenstream;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Favourite RTMP server URLs, kept one per line in the "fave_servers" pref. Tapping one finishes
 * with RESULT_OK and the URL under the "OK" extra; a long tap offers to remove it.
 */
public class FaveServers extends ListActivity {
    final ArrayList<String> urls = new ArrayList<>();
    ArrayAdapter<String> adapter;
    EditText urlField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String url : PreferenceManager.getDefaultSharedPreferences(this).getString("fave_servers", "").split("\n"))
            if (url.length() > 0)
                urls.add(url);

        LinearLayout header = new LinearLayout(this);
        urlField = new EditText(this);
        urlField.setHint(R.string.set_fave_hint);
        urlField.setSingleLine();
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        header.addView(urlField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button add = new Button(this);
        add.setText(R.string.set_fave_add);
        add.setOnClickListener(v -> addUrl(urlField.getText().toString().trim()));
        header.addView(add);
        getListView().addHeaderView(header);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, urls);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            final Object url = parent.getItemAtPosition(position);
            if (url == null)
                return false;
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.set_fave_remove, url))
                    .setPositiveButton(android.R.string.ok, (d, w) -> { urls.remove(url); save(); })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        });
    }

    void addUrl(String url) {
        if (TextUtils.isEmpty(url) || urls.contains(url))
            return;
        urls.add(url);
        urlField.setText("");
        save();
    }

    void save() {
        adapter.notifyDataSetChanged();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("fave_servers", TextUtils.join("\n", urls)).apply();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object url = l.getItemAtPosition(position);
        if (url == null)
            return;
        setResult(RESULT_OK, new Intent().putExtra("OK", (String) url));
        finish();
    }
}
