// Stand-in for the PickiT library's PickiT: a small working replacement that resolves a picked
// Uri to a readable local file. A file:// Uri gives its own path; any other Uri is copied, through
// the ContentResolver, into the app's cache dir (folder "pickit"), keeping the display name, or
// naming it from the MIME type. The copy runs on a background thread; progress and completion
// are reported on the main thread.
package com.hbisoft.pickit;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PickiT {
    private final Context mContext;
    private final PickiTCallbacks mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public PickiT(Context context, PickiTCallbacks listener, Activity activity) {
        mContext = context;
        mCallbacks = listener;
    }

    /**
     * Resolves uri to a local path and reports it through PickiTonCompleteListener. For a file://
     * Uri this happens at once; otherwise PickiTonStartListener is called and the stream is copied
     * on a background thread (wasUnknownProvider is then true). apiLevel is not needed.
     */
    public void getPath(final Uri uri, int apiLevel) {
        mCallbacks.PickiTonUriReturned();

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            mCallbacks.PickiTonCompleteListener(uri.getPath(), false, false, true, "");
            return;
        }

        mCallbacks.PickiTonStartListener();
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyToCache(uri);
            }
        }).start();
    }

    private void copyToCache(Uri uri) {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String name = null;
            long size = -1;
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex != -1) {
                            name = cursor.getString(nameIndex);
                        }
                        if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                            size = cursor.getLong(sizeIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            if (TextUtils.isEmpty(name)) {
                name = "pickit_" + System.currentTimeMillis();
            }
            if (name.indexOf('.') == -1) {
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
                if (extension != null) {
                    name = name + "." + extension;
                }
            }

            File folder = new File(mContext.getCacheDir(), "pickit");
            folder.mkdirs();
            File file = new File(folder, name);

            try (InputStream in = resolver.openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long copied = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    if (size > 0) {
                        int progress = (int) Math.min(100, copied * 100 / size);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(progress);
                        }
                    }
                }
            }

            postComplete(file.getAbsolutePath(), true, "");
        } catch (Exception e) {
            postComplete(null, false, e.toString());
        }
    }

    private void postProgress(final int progress) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.PickiTonProgressUpdate(progress);
            }
        });
    }

    private void postComplete(final String path, final boolean wasSuccessful, final String reason) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.PickiTonCompleteListener(path, false, true, wasSuccessful, reason);
            }
        });
    }
}
