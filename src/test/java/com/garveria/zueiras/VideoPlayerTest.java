/*
 * Opens VideoPlayerActivity as the asset lists do, with an Asset parcelled by Parceler under
 * "ASSET_DETAIL", and fetches video asset 5 from the local server first. The first test waits for
 * the download to finish and checks the progress text, the size of the cached file against the
 * server's content length, and that the VideoView was started on that file. The second checks that
 * the player closes when no asset is given, and that an asset marked inactive still loads but is
 * never offered for sharing.
 */
package com.garveria.zueiras;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video player for the video asset 5, opened as the asset lists open it (parcelled). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void downloadsTheVideoThenShowsShare() throws Exception {
        AppTest.startServer();
        // Storage permissions are granted before the player starts, so it can save the video.
        shadowOf(Zuapp.getInstance()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Asset asset = ServiceGenerator.createService(AssetService.class).get("5", 5).execute().body();
        assertTrue(asset.isVideo());
        // The cache file must not exist yet, so its size below can only come from this run's
        // download.
        File cached = new File(asset.getCachedVideoFile(Zuapp.getInstance()));
        assertFalse(cached.exists());

        Intent intent = new Intent(Zuapp.getInstance(), VideoPlayerActivity.class);
        // Parcels.wrap is how the asset travels in the intent.
        intent.putExtra("ASSET_DETAIL", Parcels.wrap(asset));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        View share = activity.findViewById(R.id.video_player_share_btn);

        // The share button appears only when the download is done, which marks the end of the
        // wait.
        AppTest.waitFor("the download", () -> share.getVisibility() == View.VISIBLE);
        TextView progress = activity.findViewById(R.id.video_player_progress_txt);
        // The progress text keeps its last value, 100%, even though the view is hidden afterwards.
        assertEquals("Loading video… 100%", progress.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        // The cached file must be as long as the content length the server reports for the video
        // URL.
        assertEquals(new URL(asset.getVideoUrl()).openConnection().getContentLengthLong(), cached.length());
        // then it plays the cached file
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_player_videoview));
        // The player must play the local cache file, not the remote URL.
        assertEquals(Uri.fromFile(cached).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void noAssetClosesThePlayerAndAnInactiveVideoIsNotShared() throws Exception {
        // Without the asset extra the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());

        AppTest.startServer();
        Asset asset = ServiceGenerator.createService(AssetService.class).get("5", 5).execute().body();
        // The active flag is set to false through reflection before the asset is parcelled, so the
        // player sees an inactive asset.
        Field active = Asset.class.getDeclaredField("active");
        active.setAccessible(true);
        active.setBoolean(asset, false);
        Intent intent = new Intent(Zuapp.getInstance(), VideoPlayerActivity.class);
        intent.putExtra("ASSET_DETAIL", Parcels.wrap(asset));
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        View progress = activity.findViewById(R.id.video_player_progress_txt);
        // The hidden progress text marks the end of the download; the share button must stay
        // hidden after it.
        AppTest.waitFor("the download", () -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.video_player_share_btn).getVisibility());
    }
}
