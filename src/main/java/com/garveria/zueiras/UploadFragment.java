/*
 * Lets a user pick a media file, checks it, and sends it with keywords as a multipart upload.
 * Picking runs pickImage, then onActivityResult and fileSelected, which store the chosen Uri and
 * ask PickiT for a file path. PickiT answers in PickiTonCompleteListener, which stores the path
 * and runs displayPreview. displayPreview checks size, MIME type and extension before it shows a
 * preview and the send button, and uploadAsset later needs both selectedFileUri and
 * selectedFilePath. Button states, the spinner and the error text are shared state that each step
 * and each upload callback sets back.
 */
package com.garveria.zueiras;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garveria.zueiras.ext.DefaultDialog;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.facebook.FacebookSdk;
import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;

import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadFragment extends BaseFragment implements PickiTCallbacks {
    /**
     * Request code used for both the media picker and the sign-in screen, so any result with
     * RESULT_OK under it is passed to fileSelected.
     */
    private static final int PICK_DOC = 1;
    private Button createSessionButton;
    private EditText keywordsTextView;
    private Button selectImageButton;
    private Button sendImageButton;
    private ImageView imagePreview;
    private ProgressBar preparingImageLoading;
    private Button backButton;
    /**
     * The two selection fields are set in two steps: fileSelected sets the Uri, and PickiT later
     * supplies the path. Both are null until then and are reset on each new pick.
     */
    private String selectedFilePath = null;
    private Uri selectedFileUri = null;
    private LinearLayout successMessage;
    private LinearLayout logoutMessage;
    private TextView errorMessage;
    /**
     * Turns the picked content Uri into a file path and reports back through the PickiTCallbacks
     * methods below.
     */
    PickiT pickiT;
    /**
     * Upload limit in megabytes, read from the app config; isValidSize compares the file against
     * it and the size error message shows it.
     */
    private int maxVideoSize;

    public static UploadFragment newInstance() {
        return new UploadFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        Zuapp.getInstance().trackPage("Upload");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        keywordsTextView = view.findViewById(R.id.upload_keywords);
        selectImageButton = view.findViewById(R.id.upload_select_image);
        imagePreview = view.findViewById(R.id.upload_image_preview);
        preparingImageLoading = view.findViewById(R.id.upload_preparing_image);
        sendImageButton = view.findViewById(R.id.upload_button);
        backButton = view.findViewById(R.id.back_button);
        successMessage = view.findViewById(R.id.upload_image_success_messsage);
        logoutMessage = view.findViewById(R.id.upload_no_session);
        createSessionButton = view.findViewById(R.id.upload_create_session);
        errorMessage = view.findViewById(R.id.upload_error_text);

        // Read once each time the view is created, so a config change takes effect only when the
        // view is built again.
        maxVideoSize = Zuapp.getInstance().getConfig().getVideoMaxSizeMb();

        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        createSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, PICK_DOC);
                Zuapp.getInstance().trackEvent("upload", "sign in", null);
            }
        });

        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are needed because the upload reads the file from the path and its
                // MIME type from the Uri.
                if (selectedFilePath != null && selectedFileUri != null) {
                    uploadAsset();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.showHomeSection(true);
                }
            }
        });

        // Created with this fragment as the listener, so PickiTonCompleteListener receives the
        // path for each getPath call.
        pickiT = new PickiT(getContext(), this, getActivity());

        setupToolbar(view, getString(R.string.menu_upload));

        // Sets the sign-in banner for the current user before the view is returned.
        handleLoggedArea();

        return view;
    }

    /**
     * Shows the sign-in banner only when getSignedInUser returns null. It is called again on each
     * activity result, so the banner follows sign-in.
     */
    public void handleLoggedArea() {
        if (Zuapp.getInstance().getSignedInUser() != null) {
            logoutMessage.setVisibility(View.GONE);
        } else {
            logoutMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a system picker for any MIME type and asks it to grant read access on the returned
     * Uri; the result arrives in onActivityResult under PICK_DOC.
     */
    private void pickImage() {
        Intent intent;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        }

        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, PICK_DOC);
    }

    @Override
    public void PickiTonUriReturned() {

    }

    @Override
    public void PickiTonStartListener() {

    }

    @Override
    public void PickiTonProgressUpdate(int progress) {

    }

    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
        if (wasSuccessful) {
            selectedFilePath = path;

            // selectedFileUri was set in fileSelected before getPath was called, so this check
            // fails only if the pick returned no Uri.
            if (selectedFilePath != null && selectedFileUri != null) {
                displayPreview();
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Runs for every result, including the return from LoginActivity, so the banner updates
        // after sign-in.
        handleLoggedArea();

        if (reqCode == PICK_DOC && resultCode == Activity.RESULT_OK) {
            fileSelected(data);
        }
    }

    /**
     * For a content Uri the extension comes from the resolver's MIME type; for example, video/mp4
     * gives mp4. Any other Uri uses the extension in its path. Returns null when neither gives
     * one.
     */
    private String getFileExtension(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getContext().getContentResolver();
            mimeType = cr.getType(uri);

            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        } else {
            return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
    }

    /**
     * Checks run in order: size, then MIME type. Each failure shows its message, hides the preview
     * and spinner, and re-enables picking and keywords, leaving the send button as it was.
     */
    private void displayPreview() {
        errorMessage.setVisibility(View.GONE);
        errorMessage.setText("");

        if (!isValidSize()) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(getString(R.string.upload_error_size, maxVideoSize));

            preparingImageLoading.setVisibility(View.GONE);

            selectImageButton.setEnabled(true);
            backButton.setVisibility(View.VISIBLE);
            keywordsTextView.setEnabled(true);
            imagePreview.setVisibility(View.GONE);

            return;
        }

        if (!isValidMime()) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(getString(R.string.upload_error_type));

            preparingImageLoading.setVisibility(View.GONE);

            selectImageButton.setEnabled(true);
            backButton.setVisibility(View.VISIBLE);
            keywordsTextView.setEnabled(true);
            imagePreview.setVisibility(View.GONE);

            return;
        }

        // If no extension can be derived, the method returns before the preview and send button
        // are shown.
        String extension = getFileExtension(selectedFileUri);

        if (extension == null) {
            return;
        }

        extension = extension.toLowerCase();

        // The extension chooses the preview: an image loads directly, and a video shows a frame
        // taken at 1000 microseconds. If the extension matches neither, no image is loaded, but
        // the preview area and send button are still shown.
        if (Asset.validImageFormat(extension)) {
            Glide.with(this)
                    .load(selectedFileUri)
                    .into(imagePreview);
        } else if (Asset.validVideoFormat(extension)) {
            RequestOptions options = new RequestOptions().frame(1000L);

            Glide.with(FacebookSdk.getApplicationContext())
                    .asBitmap()
                    .load(selectedFileUri)
                    .apply(options)
                    .into(imagePreview);
        }

        // Reached for any extension that passed the checks; shows the send button and hides the
        // back button until the upload finishes.
        selectImageButton.setEnabled(true);
        preparingImageLoading.setVisibility(View.GONE);

        backButton.setVisibility(View.GONE);
        sendImageButton.setVisibility(View.VISIBLE);

        imagePreview.setVisibility(View.VISIBLE);
    }

    private void fileSelected(Intent data) {
        // Cleared first so that a failed path resolution cannot leave the previous file paired
        // with the new Uri.
        selectedFilePath = null;
        selectedFileUri = null;

        selectedFileUri = data.getData();

        // The call is asynchronous; the path arrives later in PickiTonCompleteListener.
        pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);
    }

    /**
     * Reads the provider's SIZE column in bytes, converts it to whole kilobytes and compares it
     * with the limit in kilobytes. Example: maxVideoSize 20 gives a limit of 20480 KB; a
     * 15,000,000-byte file is 14648 KB, so it passes.
     */
    private boolean isValidSize() {
        Cursor returnCursor =
                getActivity().getContentResolver().query(selectedFileUri, null, null, null, null);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        int actualFileSize = (int) (returnCursor.getLong(sizeIndex) / 1024);
        returnCursor.close();

        return (actualFileSize <= (maxVideoSize * 1024));
    }

    /**
     * Accepts the file when the provider reports a MIME type that, after lowercasing, passes
     * Asset's image or video check; a missing type means rejection.
     */
    private boolean isValidMime() {
        String mime = getActivity().getContentResolver().getType(selectedFileUri);

        if (mime == null) {
            return false;
        }

        mime = mime.toLowerCase();

        if (Asset.validImageFormat(mime) || Asset.validVideoFormat(mime)) {
            return true;
        }

        return false;
    }

    /**
     * Locks the form and shows the spinner while the request runs. Both callbacks undo this, so
     * the form is usable again after any outcome.
     */
    private void uploadAsset() {
        selectImageButton.setEnabled(false);
        preparingImageLoading.setVisibility(View.VISIBLE);
        sendImageButton.setVisibility(View.GONE);
        keywordsTextView.setEnabled(false);

        AssetService service = ServiceGenerator.createService(AssetService.class);

        File imageFile = new File(selectedFilePath);

        RequestBody propertiesBody;
        // The part's media type is the one the content resolver reports for the selected Uri, the
        // same value isValidMime checked.
        RequestBody fileBody = RequestBody.create(imageFile, MediaType.parse(getActivity().getContentResolver().getType(selectedFileUri)));

        User user = Zuapp.getInstance().getSignedInUser();
        // Stays null when no user is signed in and is then passed to the service as null.
        String sessionToken = null;

        if (user != null) {
            sessionToken = user.getAuthenticationToken();
        }

        // Sent under the form field name "file" with the file's own name.
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", imageFile.getName(), fileBody);

        // JSONObject.quote escapes and wraps the keywords, so typed quotes cannot break the JSON;
        // for example, a "b" becomes {"keywords": "a \"b\""}.
        propertiesBody = RequestBody.create("{\"keywords\": " + JSONObject.quote(keywordsTextView.getText().toString()) + "}", MediaType.parse("application/json; charset=utf-8"));

        service.upload(Zuapp.getInstance().getAppId(), sessionToken, propertiesBody, filePart)
                .enqueue(new Callback<Asset>() {
                    @Override
                    public void onResponse(Call<Asset> call, Response<Asset> response) {
                        // Every response, success or error, restores the form and hides the
                        // preview, so a new file must be picked before sending again.
                        preparingImageLoading.setVisibility(View.GONE);

                        selectImageButton.setEnabled(true);
                        backButton.setVisibility(View.VISIBLE);
                        keywordsTextView.setEnabled(true);
                        imagePreview.setVisibility(View.GONE);

                        // An error answer uploaded nothing.
                        if (!response.isSuccessful()) {
                            errorMessage.setVisibility(View.VISIBLE);
                            errorMessage.setText(R.string.upload_error);
                            return;
                        }

                        // On success the user chooses between staying to send another file and
                        // going to the home section.
                        DefaultDialog dialog = new DefaultDialog(getActivity());
                        dialog.setAlertTitle(R.string.upload_success_title);
                        dialog.setAlertMessage(R.string.upload_success_message);
                        dialog.setKind("upload");
                        dialog.setAlertNegativeButton(R.string.send_another, null);
                        dialog.setAlertPositiveButton(R.string.go_to_home, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MainActivity activity = (MainActivity)getActivity();
                                if (activity != null) {
                                    activity.showHomeSection(true);
                                }
                            }
                        });
                        dialog.show();
                    }

                    @Override
                    public void onFailure(Call<Asset> call, Throwable t) {
                        // A network or conversion failure shows the same generic error as an error
                        // answer.
                        t.printStackTrace();

                        preparingImageLoading.setVisibility(View.GONE);

                        selectImageButton.setEnabled(true);
                        backButton.setVisibility(View.VISIBLE);
                        keywordsTextView.setEnabled(true);
                        imagePreview.setVisibility(View.GONE);
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(R.string.upload_error);
                    }
                });
    }
}
