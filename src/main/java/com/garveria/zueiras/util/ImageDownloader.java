package com.garveria.zueiras.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.garveria.zueiras.model.Asset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves an asset's picture as ZueirasWhatsApp/&lt;id&gt;.jpg in the app's external files folder and
 * hands back a content Uri for it, to be shared with the target app. The picture on screen
 * (asset.cachedImage) is used when there is one; otherwise it is downloaded from the image URL.
 * The work runs off the main thread; the listener is called on the main thread.
 */
public class ImageDownloader {

    private static final String AUTHORITY = "com.garveria.zueiras.provider";

    public interface ImageDownloaderListener {
        void onImageDownloadStarted(Asset asset, ProgressBar progressBar);

        void onImageDownloadFailed(Asset asset, ProgressBar progressBar);

        void onImageDownloadFinished(Asset asset, Uri imageUri, String target, ProgressBar progressBar);
    }

    private final ImageDownloaderListener mListener;
    private final Asset mAsset;
    private final Context mContext;
    private final String mTarget;

    /**
     * @param target where the picture goes (custom, whatsapp, facebook, telegram or instagram),
     *               handed back unchanged to onImageDownloadFinished
     */
    public ImageDownloader(ImageDownloaderListener listener, Asset asset, Context context, String target) {
        mListener = listener;
        mAsset = asset;
        mContext = context;
        mTarget = target;
    }

    /**
     * Starts the work; the progress bar is only handed back to the listener.
     */
    @SuppressLint("StaticFieldLeak")
    public void download(final ProgressBar progressBar) {
        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected void onPreExecute() {
                mListener.onImageDownloadStarted(mAsset, progressBar);
            }

            @Override
            protected Uri doInBackground(Void... params) {
                try {
                    File file = saveImage();
                    return file == null ? null : FileProvider.getUriForFile(mContext, AUTHORITY, file);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (uri != null) {
                    mListener.onImageDownloadFinished(mAsset, uri, mTarget, progressBar);
                } else {
                    mListener.onImageDownloadFailed(mAsset, progressBar);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the picture as a JPEG file; null when it could not be decoded.
     */
    private File saveImage() throws IOException {
        Bitmap bitmap = mAsset.cachedImage;
        if (bitmap == null) {
            bitmap = fetchImage();
            if (bitmap == null) {
                return null;
            }
        }

        File dir = new File(mContext.getExternalFilesDir(null), "ZueirasWhatsApp");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }

        File file = new File(dir, mAsset.getId() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
        return file;
    }

    private Bitmap fetchImage() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mAsset.getImageUrl()).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + mAsset.getImageUrl());
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
