package com.garveria.zueiras.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.garveria.zueiras.model.Asset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an asset's video to its cache file (asset.getCachedVideoFile). A cache file already
 * there is complete, since the download goes to a temporary file that is renamed at the end, and
 * is used as it is. The work runs off the main thread; the listener is called on the main thread.
 */
public class VideoDownloader {

    public interface VideoDownloaderListener {
        void onVideoDownloadStarted(Asset asset, ProgressBar progressBar);

        void onVideoDownloadProgressUpdate(Asset asset, int percent, ProgressBar progressBar);

        void onVideoDownloadFailed(Asset asset, ProgressBar progressBar);

        /**
         * @param target the target given to the constructor (where to share the video), or null
         */
        void onVideoDownloadFinished(Asset asset, String target, ProgressBar progressBar);
    }

    private final VideoDownloaderListener mListener;
    private final Asset mAsset;
    private final Context mContext;
    private final String mTarget;
    private AsyncTask<Void, Integer, Boolean> mTask;

    /**
     * @param target where the video goes (custom, whatsapp, facebook, telegram or instagram), or
     *               null to only download it; handed back unchanged to onVideoDownloadFinished
     */
    public VideoDownloader(VideoDownloaderListener listener, Asset asset, Context context, String target) {
        mListener = listener;
        mAsset = asset;
        mContext = context;
        mTarget = target;
    }

    /**
     * Starts the download. The progress bar (may be null) is only handed back to the listener.
     */
    @SuppressLint("StaticFieldLeak")
    public void download(final ProgressBar progressBar) {
        mTask = new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                mListener.onVideoDownloadStarted(mAsset, progressBar);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                File file = new File(mAsset.getCachedVideoFile(mContext));
                if (file.exists()) {
                    return Boolean.TRUE;
                }

                File partial = new File(file.getPath() + ".part");
                try {
                    fetchVideo(partial);
                    return !isCancelled() && partial.renameTo(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                } finally {
                    partial.delete();
                }
            }

            /**
             * Copies the video into the given file, publishing the percentage done when the size
             * is known. Stops early when cancelled.
             */
            private void fetchVideo(File partial) throws IOException {
                File dir = partial.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }

                HttpURLConnection connection = (HttpURLConnection) new URL(mAsset.getVideoUrl()).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + mAsset.getVideoUrl());
                    }
                    long total = connection.getContentLength();
                    long done = 0;
                    int lastPercent = -1;
                    byte[] buffer = new byte[16 * 1024];

                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(partial)) {
                        int read;
                        while (!isCancelled() && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                int percent = (int) (done * 100 / total);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    publishProgress(percent);
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                mListener.onVideoDownloadProgressUpdate(mAsset, values[0], progressBar);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (done) {
                    mListener.onVideoDownloadFinished(mAsset, mTarget, progressBar);
                } else {
                    mListener.onVideoDownloadFailed(mAsset, progressBar);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops the download; the listener is not called afterwards and no cache file is left.
     */
    public void cancel() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }
}
