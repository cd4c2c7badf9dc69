/*
 * Downloads an asset's video to a cache file, then plays it and offers to share it. The download
 * starts in onCreate, and VideoDownloader reports progress and completion through the listener
 * methods. afterDownload then loads the cached file into the VideoView. mDownloadInProgress is the
 * shared flag: the share button refuses while it is true, and onDestroy cancels the download only
 * while it is true.
 */
package com.garveria.zueiras;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.util.VideoDownloader;

import java.io.File;

import org.parceler.Parcels;

public class VideoPlayerActivity extends BaseActivity implements VideoDownloader.VideoDownloaderListener {

    private Asset mAsset;
    private VideoView mVideoView;

    private VideoDownloader mVideoDownloader;
    private Button mBackButton;
    private Button mShareButton;
    private TextView mProgressTextView;
    /**
     * True from the start of the download until afterDownload runs.
     */
    private boolean mDownloadInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        mVideoView = findViewById(R.id.video_player_videoview);
        mBackButton = findViewById(R.id.video_player_back_btn);
        mProgressTextView = findViewById(R.id.video_player_progress_txt);
        mShareButton = findViewById(R.id.video_player_share_btn);

        setTitle("");

        // The asset arrives wrapped with Parceler; the screen closes at once only when neither the
        // asset nor an asset id is given.
        mAsset = Parcels.unwrap(getIntent().getParcelableExtra("ASSET_DETAIL"));
        String assetId = getIntent().getStringExtra("ASSET_ID_EXTRA");

        if (mAsset == null && assetId == null) {
            finish();
            return;
        }

        MediaController mediaController = new
                MediaController(this);
        mediaController.setAnchorView(mVideoView);

        mVideoView.setMediaController(mediaController);

        // Set before the download starts, so a share tap during the download shows the wait
        // message.
        mDownloadInProgress = true;
        mVideoDownloader = new VideoDownloader(this, mAsset, this, null);
        mVideoDownloader.download(null);

        // Sharing is offered only for active assets, both here and again after the download.
        if (!mAsset.isActive()) {
            mShareButton.setVisibility(View.GONE);
        }

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDownloadInProgress) {
                    if (!isFinishing()) {
                        Toast.makeText(VideoPlayerActivity.this, R.string.wait_download, Toast.LENGTH_LONG).show();
                    }

                    Log.d("Zuapp", "Download in progress");

                } else {
                    // The file VideoDownloader wrote, the same path afterDownload plays.
                    File file = new File(mAsset.getCachedVideoFile(VideoPlayerActivity.this));

                    Uri videoUri;

                    // From Android N on, files must be shared through the FileProvider
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                        // The authority string must match a FileProvider declared in the app
                        // manifest, or getUriForFile throws.
                        videoUri = FileProvider.getUriForFile(VideoPlayerActivity.this,
                                "com.garveria.zueiras.provider", file);
                    } else {
                        videoUri = Uri.fromFile(file);
                    }

                    ShareCompat.IntentBuilder.from(VideoPlayerActivity.this)
                            .addStream(videoUri)
                            .setType("video/mp4")
                            .startChooser();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops a running download when the screen is destroyed; after completion there is nothing
        // to cancel.
        if (mDownloadInProgress && mVideoDownloader != null) {
            mVideoDownloader.cancel();
        }

        super.onDestroy();
    }

    private void afterDownload() {
        mDownloadInProgress = false;

        // Skips view updates when the activity is already closing.
        if (!isFinishing()) {
            mShareButton.setVisibility(mAsset.isActive() ? View.VISIBLE : View.GONE);
            mProgressTextView.setVisibility(View.GONE);

            Uri uri = Uri.fromFile(new File(mAsset.getCachedVideoFile(VideoPlayerActivity.this)));
            mVideoView.setVideoURI(uri);
            mVideoView.start();
        }
    }

    @Override
    public void onVideoDownloadStarted(Asset asset, ProgressBar progressBar) {

    }

    @Override
    public void onVideoDownloadFinished(Asset asset, String file, ProgressBar progressBar) {
        // Plays only when the activity is not finishing and its views have been set up.
        if (!isFinishing()) {
            if (mProgressTextView != null && mVideoView != null) {
                afterDownload();
            }
        }
    }

    @Override
    public void onVideoDownloadProgressUpdate(Asset asset, int progress, ProgressBar progressBar) {
        // Puts the progress value the downloader reports into the loading text.
        if (!isFinishing() && mProgressTextView != null) {
            mProgressTextView.setText(getString(R.string.loading_video, progress));
        }
    }

    @Override
    public void onVideoDownloadFailed(Asset asset, ProgressBar progressBar) {

    }
}
