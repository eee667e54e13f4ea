/*
 * Gives each app installation a stable identifier. The first call writes a random UUID string to a
 * file in the app's private files directory, reads it back and caches it in a static field, so
 * later calls skip disk access. getInstallationId is synchronized, so two threads making the first
 * call cannot both create the file. Any I/O failure is rethrown as an unchecked RuntimeException
 * and leaves the cache null, so the next call tries again.
 */
package com.telsavia.screenstream;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    private static String cachedId = null;

    public synchronized static String getInstallationId(Context ctx) {
        if(cachedId == null) {
            File installation = new File(ctx.getFilesDir(), "INSTALLATION");
            try {
                if(!installation.exists())
                    writeRandomId(installation);
                cachedId = readIdFile(installation);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return cachedId;
    }

    private static String readIdFile(File f) throws IOException {
        RandomAccessFile file = new RandomAccessFile(f, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        // Bytes are decoded with the platform default charset, the same one getBytes used when the
        // id was written.
        return new String(bytes);
    }

    private static void writeRandomId(File f) throws IOException {
        String id = UUID.randomUUID().toString();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(id.getBytes());
        } catch (IOException e) {
            // A partial file would be read back as the id on the next call.
            f.delete();
            throw e;
        }
    }
}
