package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.util.SparseIntArray;

import com.telsavia.streamcore.HttpClient;
import com.telsavia.streamcore.Logger;

import java.io.File;
import java.io.FileOutputStream;

@SuppressWarnings("WeakerAccess")
public class EmoteDownloader extends Thread {

    String emoteId;
    String filePath;
    SparseIntArray pendingIds;
    int key;

    static int writeCacheDirPath(Context context, byte[] buffer) {
        int c = 0;
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            Logger.error("SD Card not attached?");
        } else {
            String path = externalCacheDir.getAbsolutePath();
            if (externalCacheDir.exists() || externalCacheDir.mkdirs()) {
                // Each char is narrowed to one byte, so the copy is exact only for paths whose
                // chars all fit in 8 bits; the caller's buffer must hold the path plus the
                // trailing slash.
                for (; c < path.length(); c++) buffer[c] = (byte) path.charAt(c); // note: 8-bit path charset is assumed here
                buffer[c++] = '/';
            } else {
                Logger.error("External cache dir not available: " + path);
            }
        }
        // Returns the count of bytes written; 0 means no usable cache dir, and then nothing was
        // written.
        return c;
    }

    /**
     * Copies idBytes[i..length) into buffer at c, putting a '/' after every two bytes and ending
     * with ".png". Example: "abcde" gives "ab/cd/e.png".
     */
    static int writeShardedPath(byte[] buffer, byte[] idBytes, int c, int i, int length) {
        for (int s = 0; i < length; ++i) {
            if (s == 2) {
                s = 0;
                buffer[c++] = '/';
            }
            ++s;
            buffer[c++] = idBytes[i];
            // Keeps at least 8 free bytes so the last slash and ".png" always fit; 0 means the
            // path did not fit.
            if (c > buffer.length - 8) return 0;
        }
        buffer[c++] = '.';
        buffer[c++] = 'p';
        buffer[c++] = 'n';
        buffer[c++] = 'g';
        return c;
    }

    public static void deleteCachedPngs(File dir) {
        if (dir == null) return;
        if (dir.isDirectory()) {
            // listFiles() returns null on an I/O error, so this loop throws in that case.
            for (File f : dir.listFiles())
                deleteCachedPngs(f);
        } else if (dir.getAbsolutePath().endsWith(".png")) {
            //noinspection ResultOfMethodCallIgnored
            dir.delete();
        }
    }

    @Override
    public void run() {
        fetchEmoteFile();
        // Runs after the fetch whether it worked or not, so the key stops being pending on failure
        // too.
        pendingIds.delete(key);
    }

    private void fetchEmoteFile() {
        final File file = new File(filePath);
        File container = file.getParentFile();
        // Writes nothing if the parent dir is missing and cannot be made; a null parent still
        // reaches getAbsolutePath() here and throws.
        if (container == null || !container.exists() && !container.mkdirs()) {
            Logger.error("Error creating file dirs" + container.getAbsolutePath());
            return;
        }
        // The download must come in under 32 KiB; see the length check below.
        final byte[] fileContent = new byte[32768];
        String url = "http://static-cdn.jtvnw.net/emoticons/v1/" + emoteId + "/1.0";
        int fileContentLen;
        try {
            fileContentLen = HttpClient.sendRequest(null, null, null, url, fileContent, 0);
        } catch (Exception e) {
            Logger.error(e.toString());
            return;
        }
        // A length equal to the buffer size may mean the response was cut off, so such a file is
        // not saved; on a write error the error is logged and the partial file removed.
        if (fileContentLen > 0 && fileContentLen != fileContent.length) { // a completely filled buffer is not written
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(fileContent, 0, fileContentLen);
            } catch (Exception e) {
                Logger.error(e.toString());
                file.delete();
            }
        }
    }

}
