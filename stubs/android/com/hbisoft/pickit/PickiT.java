// Stand-in for the PickiT library (not served here): turns a picked Uri into a file path, copying content to the cache.
package com.hbisoft.pickit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file:// Uri is reported as its own path. Other content is copied, under its display name,
 * to a temporary folder in the app's cache and that copy's path is reported. A failure reports
 * an empty path with wasSuccessful false and the reason.
 */
public class PickiT {
    private static final String TEMP_FOLDER = "pickit";
    private final Context context;
    private final PickiTCallbacks callbacks;

    public PickiT(Context context, PickiTCallbacks callbacks, Activity activity) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * apiLevel is ignored, and every non-file Uri is copied and reported as from an unknown
     * provider, never as a drive file, where the library first tries to resolve a real path.
     */
    public void getPath(Uri uri, int apiLevel) {
        callbacks.PickiTonUriReturned();
        if (uri != null && "file".equals(uri.getScheme())) {
            callbacks.PickiTonCompleteListener(uri.getPath(), false, false, true, "");
            return;
        }
        callbacks.PickiTonStartListener();
        try {
            File folder = new File(context.getCacheDir(), TEMP_FOLDER);
            folder.mkdirs();
            File copy = new File(folder, displayName(uri));
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                if (in == null) throw new java.io.FileNotFoundException(String.valueOf(uri));
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // Progress is reported once, at 100, where the library reports it while copying.
            callbacks.PickiTonProgressUpdate(100);
            callbacks.PickiTonCompleteListener(copy.getPath(), false, true, true, "");
        } catch (Exception e) {
            callbacks.PickiTonCompleteListener("", false, true, false, String.valueOf(e.getMessage()));
        }
    }

    /** The provider's display name, else the Uri's last segment, with an extension from the MIME type if it has none. */
    private String displayName(Uri uri) {
        String name = null;
        String type = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            type = context.getContentResolver().getType(uri);
        } catch (RuntimeException ignored) {
            // the provider tells no name or type: the Uri gives the name
        }
        if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "picked";
        name = new File(name).getName();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (!name.contains(".") && extension != null) name += "." + extension;
        return name;
    }

    public void deleteTemporaryFile(Context context) {
        File[] files = new File(context.getCacheDir(), TEMP_FOLDER).listFiles();
        if (files != null) for (File file : files) file.delete();
    }
}
