/*
 * Signs up a fresh user through the API, then uploads from the drawer of MainActivity: it picks an
 * image through a faked content picker, types keywords and sends, first against a 500 answer and
 * then for real. The result is checked on the server through AssetService and in the "my images"
 * list, where a vote sent through VoteService and a refresh change the row's message. The image is
 * a PNG built byte by byte by smallPng and chunk and served through the app's FileProvider.
 * Another test checks that recreating the upload and favourites screens does not stack a second
 * fragment in the main container.
 */
package com.garveria.zueiras;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garveria.zueiras.ext.DefaultDialog;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.network.services.VoteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload from the drawer: pick an image, add keywords, send; it lands in "my images" awaiting votes. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Before
    public void setUp() throws Exception {
        AppTest.startServer();
        // FileProvider keeps its roots per authority across tests, and each test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a static field, which is why get(null) reads it; clearing it makes
        // FileProvider rebuild its roots from this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void recreatedUploadAndFavouritesScreensKeepOneFragment() {
        // Storage permissions are granted up front, so the screens do not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends FragmentActivity> screen : List.of(UploadActivity.class, FavoritesActivity.class)) {
            // After recreate(), exactly one fragment may sit in the main container; a screen that
            // added its fragment again on re-creation would count 2.
            FragmentActivity activity = Robolectric.buildActivity(screen).setup().recreate().get();
            assertEquals(screen.getSimpleName(), 1, activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f.getId() == R.id.container_main_zwa).count());
        }
    }

    @Test
    public void uploadedImageAwaitsVotesInMyImages() throws Exception {
        String name = SessionTest.randomName();
        // A fresh user has no uploads, so the list queried below can hold only the image sent in
        // this test.
        User user = SessionTest.signUp(name, "secret123");
        Zuapp.getInstance().setUser(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.drawer_upload_button).performClick();
        // The main looper's clock moves 400 ms, running the delayed work of the drawer click
        // before the fragment is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_main_zwa) instanceof UploadFragment);
        // With a signed-in user, the no-session notice stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.upload_no_session).getVisibility());

        // pick returns the send button once it is visible, that is once the picked image is ready.
        View send = pick(activity);
        ((EditText) activity.findViewById(R.id.upload_keywords)).setText("kitten, puppy");
        // An error answer shows the error, not the success dialog.
        View error = activity.findViewById(R.id.upload_error_text);
        // The 500 answer has to show the inline error, and no success dialog may appear.
        AppTest.answering(500, null, () -> {
            send.performClick();
            AppTest.waitFor("the answer", () -> error.getVisibility() == View.VISIBLE);
        });
        assertNull(ShadowDialog.getLatestDialog());

        // The image is picked again before the second send, which goes to the server without
        // AppTest.answering around it.
        pick(activity);
        send.performClick();
        AppTest.waitFor("success dialog", () -> ShadowDialog.getLatestDialog() instanceof DefaultDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.default_dialog_title);
        assertEquals(activity.getString(R.string.upload_success_title), title.getText().toString());

        AssetService service = ServiceGenerator.createService(AssetService.class);
        // The two queries differ only in their last argument: with 1 the new upload is found with
        // its keywords split on the comma, and with 0 it is absent.
        List<Asset> mine = service.findAssetsByUsername("5", "new", name, 10, 1, 1).execute().body().getAssets();
        assertEquals(1, mine.size());
        assertEquals(List.of("kitten", "puppy"), mine.get(0).getKeywords());
        // Not published yet, so not among the user's public assets.
        assertEquals(0, service.findAssetsByUsername("5", "new", name, 10, 1, 0).execute().body().getAssets().size());
        // "My images" shows it awaiting votes.
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the success dialog first lets the drawer tap reach "my images".
        DrawerTest.tap(activity, R.id.drawer_my_images_button);
        assertEquals(activity.getString(R.string.voting),
                DrawerTest.status(AssetListTest.container(activity), mine.get(0).getId()));

        // A vote arrives; a refresh binds the row again and shows the share of votes.
        RecyclerView list = AssetListTest.container(activity);
        int id = mine.get(0).getId();
        // One up vote is sent straight through the API, outside the UI.
        AssetListTest.call(ServiceGenerator.createService(VoteService.class).voteUp("5", id));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, as a pull-to-refresh would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // After the single up vote, the expected message is the with_voting text formatted with
        // 100.
        String votes = activity.getString(R.string.with_voting, 100);
        AppTest.waitFor("the votes", () -> votes.equals(message(list, id).getText().toString()));
        assertEquals(View.VISIBLE, message(list, id).getVisibility());
    }

    private static TextView message(RecyclerView list, int id) {
        // The row is found by asset id, so the check follows that asset wherever it sits in the
        // list.
        return AssetListTest.row(list, id).findViewById(R.id.asset_item_user_image_message_txt);
    }

    private static View pick(MainActivity activity) throws Exception {
        activity.findViewById(R.id.upload_select_image).performClick();
        // The select button must launch an ACTION_GET_CONTENT request for result, whose intent is
        // answered below as if a picker returned.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result carries the content Uri of the generated PNG as its data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(smallPng(activity)));
        View send = activity.findViewById(R.id.upload_button);
        // The send button appears only once the picked image is ready.
        AppTest.waitFor("image ready to send", () -> send.getVisibility() == View.VISIBLE);
        return send;
    }

    /** A 2x2 red PNG in the app's cache, handed out as a content:// Uri by the app's FileProvider. */
    private static Uri smallPng(Activity activity) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 2; y++) {
            // Each of the two scanlines starts with a filter-type byte, zero here, followed by
            // that row's pixel bytes.
            raw.write(0);
            raw.write(new byte[] {(byte) 255, 0, 0, (byte) 255, 0, 0});
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Every PNG begins with this fixed eight-byte signature.
        png.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        // The IHDR chunk has to come first after the signature.
        chunk(png, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 2, 8, 2, 0, 0, 0});
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib stream, the form IDAT data takes; closing it in
        // try-with-resources flushes the last block before the bytes are read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater())) {
            z.write(raw.toByteArray());
        }
        chunk(png, "IDAT", idat.toByteArray());
        // IEND has no data but still gets a length and a CRC from chunk.
        chunk(png, "IEND", new byte[0]);
        // The file sits in the cache dir because the app's FileProvider serves it from there under
        // its authority.
        File file = new File(activity.getCacheDir(), "upload.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.writeTo(out);
        }
        Uri uri = FileProvider.getUriForFile(activity, "com.garveria.zueiras.provider", file);
        // Robolectric's file descriptors need java.io opened on JDK 17; the stream is served directly.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions, so an IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        DataOutputStream out = new DataOutputStream(png);
        // DataOutputStream writes the length as four big-endian bytes, the form PNG uses.
        out.writeInt(data.length);
        // writeBytes writes one byte per character, enough for the four ASCII letters of a chunk
        // type.
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        // CRC32 returns its 32-bit value in a long; the cast keeps those 32 bits, written
        // big-endian.
        out.writeInt((int) crc.getValue());
    }
}
