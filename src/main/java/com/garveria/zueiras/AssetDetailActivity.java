/*
 * Shows one asset's detail screen: its image, author, approval status, vote counts, keywords,
 * comments and a row of related assets. It also lets the user vote, save a favorite, follow
 * comment notifications, add keywords, write or report comments, and share the image. The asset
 * comes either unwrapped from an intent parcel or fetched by id over the network, and in both
 * cases doneLoading opens three local data sources, registers on the event bus and builds the UI
 * through loadUI. loadUI fans out to setImage, setInfo, loadRelated, loadKeywords and
 * loadComments, whose Retrofit calls answer through inner Callback classes that update the views.
 * Sharing writes a JPEG in a background AsyncTask and hands its FileProvider URI to a chooser,
 * while the data sources are reopened in onResume and closed in onPause.
 */
package com.garveria.zueiras;

import android.Manifest;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garveria.zueiras.adapter.HorizontalImagesAdapter;
import com.garveria.zueiras.db.KeywordsDB;
import com.garveria.zueiras.events.AssetActionEvent;
import com.garveria.zueiras.ext.DefaultDialog;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.AssetKeywordResult;
import com.garveria.zueiras.model.AssetResult;
import com.garveria.zueiras.model.Comment;
import com.garveria.zueiras.model.CommentsResult;
import com.garveria.zueiras.model.Config;
import com.garveria.zueiras.model.Keyword;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.network.services.CommentService;
import com.garveria.zueiras.network.services.KeywordService;
import com.garveria.zueiras.util.App;
import com.garveria.zueiras.util.AssetsDataSource;
import com.garveria.zueiras.util.CommentsAbuseDataSource;
import com.garveria.zueiras.util.CommentsDataSource;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.ocpsoft.prettytime.PrettyTime;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity to view Asset
 * passed by intent (as parcel) or by loading asset id
 */
public class AssetDetailActivity extends BaseActivity {

    // Storage Permissions
    static final int REQUEST_WRITE_STORAGE = 1;
    static String[] PERMISSIONS_READ_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Keeps the user's own rate for each asset (getRate/setRate); it stays null until doneLoading
     * runs, which is why the lifecycle methods check it before use.
     */
    private AssetsDataSource mDataSource;
    /**
     * Remembers which comment ids this user has reported, so fillComments can hide the report
     * button for them.
     */
    private CommentsAbuseDataSource commentsAbuseDataSource;
    /**
     * Tracks which assets the user follows for comment notifications, through isListening,
     * addListener and removeListener.
     */
    private CommentsDataSource commentsDataSource;
    /**
     * Last tag of the asset, chosen by loadRelated; afterLoadRelated builds the section title from
     * it and skips the section while it is null.
     */
    private String mTag;

    /**
     * The asset on screen, set in onCreate from the parcel or by GetAssetRequestListener. Most
     * methods dereference it without a check, so they must run only after it is set.
     */
    private Asset mAsset;

    /**
     * Labels for the share target; DownloadShareTask carries one through to share, which builds
     * the same generic chooser intent whatever the label.
     */
    final String SHARE_ALL = "all";
    final String SHARE_FACEBOOK = "facebook";
    final String SHARE_WHATSAPP = "whatsapp";

    private ImageButton mLikeButton, mDislikeButton, mShareButton, mFavButton, mListenButton;
    private ImageView mAssetImageView;

    private TextView mLikesCount;
    private TextView mDislikesCount;
    private TextView mAuthorFirstLetter;
    private TextView mAuthor;

    private TextView mCreatedAt;

    private TextView mHits;
    private TextView mApprovedMethod;

    /**
     * Visible only while the related-assets request started by loadRelated is in flight.
     */
    private ProgressBar mLoadingRelatedProgressBar;

    /**
     * Shown by prepareShare while the share file is prepared, and hidden again by share, by a
     * failed task, or by onActivityResult.
     */
    private ProgressBar mShareProgress;

    /**
     * Holds one button per keyword plus the optional add button at the end;
     * GetKeywordsRequestListener clears it and rebuilds it after a keyword is added.
     */
    private FlowLayout mKeywordsLayout;
    private LinearLayout mKeywordsLayoutContainer;

    /**
     * Made visible by setImage's listener once the main image has loaded.
     */
    private RelativeLayout mMainContainer;

    private LinearLayout mAuthorArea;

    private RecyclerView mRelatedAssetsList;
    private LinearLayout mCommentsLayout;
    /**
     * Hidden entirely when Zuapp reports comments disabled or the config turns comments off.
     */
    private LinearLayout mCommentsContainer;
    private LinearLayout mCommentsSignInArea;
    private ProgressBar mCommentsLoading;
    private Button mWriteCommentButton;
    private Button mSeeCommentsButton;
    private TextView mCommentsEmpty;
    private Button mCommentsSignInButton;

    /**
     * Stays GONE from loadUI until afterLoadRelated has at least one asset to show.
     */
    private LinearLayout mRelatedAssetsArea;
    private TextView mRelatedAssetsTitle;

    private AdView mAdView;

    private List<Comment> mComments;

    // Interstitial
    private InterstitialAd mInterstitialAd;

    /**
     * Kept INVISIBLE rather than GONE so it holds its space, until setInfo fills it and fades it
     * in.
     */
    private LinearLayout mAssetInfoLayout;

    /**
     * Needs either the ASSET_DETAIL parcel or the ASSET_ID_EXTRA string. When the parcel is
     * present it wins and no request is made; with neither, the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_detail);

        // The toolbar is optional in the layout; only when it exists is it installed as the action
        // bar with up navigation.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // An empty title keeps the toolbar free of text above the image.
        setTitle("");

        Parcelable assetParcel = getIntent().getParcelableExtra("ASSET_DETAIL");
        mAsset = Parcels.unwrap(assetParcel);

        String asset_id = getIntent().getStringExtra("ASSET_ID_EXTRA");

        // Nothing to show: finishing here also skips doneLoading, so no data source is opened and
        // no views are looked up.
        if (mAsset == null && asset_id == null) {
            finish();
            return;
        }

        // A parcelled asset is complete, so the UI is built at once; otherwise building waits for
        // GetAssetRequestListener, which calls doneLoading itself.
        if (mAsset != null) {
            doneLoading();
        }
        else {
            fetchAsset(asset_id);
        }
    }

    /**
     * Must run after mAsset is set. The data sources are opened before loadUI because setInfo
     * reads mDataSource and commentsDataSource right away.
     */
    public void doneLoading() {
        // The rate source gets the application context, while the two comment sources get the
        // activity.
        mDataSource = new AssetsDataSource(Zuapp.getInstance().getApplicationContext());
        mDataSource.open();

        commentsAbuseDataSource = new CommentsAbuseDataSource(this);
        commentsAbuseDataSource.open();

        commentsDataSource = new CommentsDataSource(this);
        commentsDataSource.open();

        // Undone in onDestroy.
        Zuapp.getInstance().getEventBus().register(this);
        loadUI();

        Config config = Zuapp.getInstance().getConfig();


        if (config != null) {
            // The interstitial loads only on the visit where the app's resume count equals the
            // configured count. Example: configured 3 and current 3, so the ad loads and the
            // increment below makes it 4, and the next detail screen no longer matches.
            if (Zuapp.getInstance().getResumeCount() == config.getResumeCount()) {
                loadInterstitial();
            }

        }

        // Counted on every detail screen that finishes loading, whether or not a config exists.
        Zuapp.getInstance().increaseResumeCount();
    }

    private void fetchAsset(String asset_id) {
        AssetService assetService = ServiceGenerator.createService(AssetService.class);
        // The id extra must be a decimal integer string, since Integer.parseInt throws
        // NumberFormatException otherwise; e.g. "57" asks for asset 57.
        Call<Asset> assetCall = assetService.get(Zuapp.getInstance().getAppId(), Integer.parseInt(asset_id));
        assetCall.enqueue(new GetAssetRequestListener());
    }

    /**
     * Produces a content URI for the asset's JPEG off the UI thread. The network label is only
     * kept to be handed to share in onPostExecute.
     */
    private class DownloadShareTask extends AsyncTask<Asset, Void, Uri> {

        private String network;
        /**
         * Each task builds its own client, used only when the image has to be downloaded.
         */
        private final OkHttpClient client = new OkHttpClient();
        public DownloadShareTask(String network) {
            this.network = network;
        }

        @Override
        protected Uri doInBackground(Asset... assets) {
            // Only the first asset that succeeds is used, and a failing one is skipped by the
            // catch. When every asset fails the result is null, and onPostExecute shows an error.
            for (Asset a: assets) {
                try {
                    // Files go in the app-specific external files directory; getExternalFilesDir
                    // returns null when shared storage is unavailable, and the resulting exception
                    // is handled by the catch below.
                    String path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/ZueirasWhatsApp";
                    File folder = new File(path);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    // Named by asset id, so an existing file acts as a cache: it is shared as is,
                    // and neither the bitmap nor the URL is used again.
                    File assetImageFile = new File(folder, a.getId() + ".jpg");
                    if (!assetImageFile.exists()) {
                        // cachedImage is filled by prepareShare from the displayed drawable; only
                        // when it is absent is the image downloaded from its URL.
                        Bitmap b = a.cachedImage;
                        if (b == null) {
                            Request request = new Request.Builder()
                                    .url(a.getImageUrl())
                                    .build();

                            try (okhttp3.Response response = client.newCall(request).execute()) {
                                // A non-2xx status becomes an IOException, which the outer catch
                                // turns into skipping this asset.
                                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                                // decodeStream returns null when the bytes are not an image, and
                                // compress then throws, which the outer catch also absorbs.
                                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                try (FileOutputStream fosImage = new FileOutputStream(assetImageFile)) {
                                    // A downloaded image is re-encoded at quality 90, while a
                                    // bitmap already on screen is written at 100.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fosImage);
                                    fosImage.flush();
                                }
                            }
                        }
                        else {
                            FileOutputStream fosImage = new FileOutputStream(assetImageFile);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fosImage);
                            fosImage.flush();
                            fosImage.close();
                        }
                    }

                    // The authority must match a FileProvider configured for the app, or
                    // getUriForFile throws IllegalArgumentException, again absorbed by the catch.
                    return FileProvider.getUriForFile(AssetDetailActivity.this, "com.garveria.zueiras.provider", assetImageFile);

                } catch (Exception e) {
                    continue;
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread. A null URI hides the progress and reports the error; otherwise
         * share hides the progress itself.
         */
        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            if (uri == null) {
                mShareProgress.setVisibility(View.GONE);
                Toast.makeText(AssetDetailActivity.this, R.string.error_sharing, Toast.LENGTH_SHORT).show();
                return;
            }
            share(network, uri);
        }
    }


    /**
     * Posts the current asset on the event bus after a like, dislike or favorite change, so
     * anything registered there can react to it.
     */
    public void assetActionTook() {
        Zuapp.getInstance().getEventBus().post(new AssetActionEvent(mAsset));
    }

    /**
     * On the first resume of a parcelled asset, loadUI has already fetched comments. Here
     * loadComments(false) only refreshes the sign-in and write controls, so returning from
     * LoginActivity shows the write button. A non-null mAsset also means doneLoading has already
     * looked up the views.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mAsset != null) {
            loadComments(false);
        }

        // The sources exist only after doneLoading, which may still be waiting on the network;
        // opening them here pairs with the closes in onPause.
        if (mDataSource != null) {
            mDataSource.open();
        }
        if (commentsAbuseDataSource != null) {
            commentsAbuseDataSource.open();
        }
        if (commentsDataSource != null) {
            commentsDataSource.open();
        }
    }

    /**
     * Closes the local databases while the screen is in the background; onResume opens them again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mDataSource != null) {
            mDataSource.close();
        }
        if (commentsAbuseDataSource != null) {
            commentsAbuseDataSource.close();
        }
        if (commentsDataSource != null) {
            commentsDataSource.close();
        }
    }

    /**
     * Looks up every view before setImage and setInfo touch them; loadComments and loadKeywords
     * also rely on these fields being assigned.
     */
    private void loadUI() {
        mMainContainer = findViewById(R.id.asset_detail_container);

        mAssetImageView = findViewById(R.id.asset_detail_image);

        mAssetInfoLayout = findViewById(R.id.asset_detail_info);

        mFavButton = findViewById(R.id.asset_detail_fav_button);
        mLikesCount = findViewById(R.id.asset_detail_likes_count);
        mDislikesCount = findViewById(R.id.asset_detail_dislikes_count);
        mLikeButton = findViewById(R.id.asset_detail_like_button);
        mDislikeButton = findViewById(R.id.asset_detail_dislike_button);
        mAuthorFirstLetter = findViewById(R.id.asset_detail_txt_author_first_letter);
        mAuthor = findViewById(R.id.asset_detail_txt_author);
        mCreatedAt = findViewById(R.id.asset_detail_txt_created_at);

        mHits = findViewById(R.id.asset_detail_share_hits);

        mShareProgress = findViewById(R.id.asset_detail_share_loading);
        mLoadingRelatedProgressBar = findViewById(R.id.asset_detail_loading_related_assets);
        mKeywordsLayout = findViewById(R.id.asset_detail_keywords);
        mKeywordsLayoutContainer = findViewById(R.id.asset_detail_keywords_container);

        mCommentsContainer = findViewById(R.id.asset_detail_comments_container);
        mCommentsSignInArea = findViewById(R.id.asset_detail_comments_sign_area);
        mCommentsLayout = findViewById(R.id.asset_detail_comments);
        mCommentsEmpty = findViewById(R.id.asset_detail_comments_empty);
        mCommentsSignInButton = findViewById(R.id.asset_detail_comments_sign_btn);
        mWriteCommentButton = findViewById(R.id.asset_detail_comments_write);
        mCommentsLoading = findViewById(R.id.asset_detail_loading_comments);

        mAuthorArea = findViewById(R.id.asset_detail_txt_author_area);
        mShareButton = findViewById(R.id.asset_detail_more_share_button);

        mSeeCommentsButton = findViewById(R.id.asset_detail_see_comments);
        mApprovedMethod = findViewById(R.id.asset_detail_approval_method);

        mListenButton = findViewById(R.id.asset_detail_listen_button);

        mRelatedAssetsArea = findViewById(R.id.asset_detail_related_assets);
        mRelatedAssetsList = findViewById(R.id.asset_detail_related_assets_list);
        mRelatedAssetsTitle = findViewById(R.id.asset_detail_related_assets_title);

        // Starting state: the info block is invisible until setInfo fades it in, and related
        // assets stay gone until results arrive.
        mShareProgress.setVisibility(View.GONE);
        mAssetInfoLayout.setVisibility(View.INVISIBLE);
        mRelatedAssetsArea.setVisibility(View.GONE);

        setImage();

        setInfo();

        Config config = Zuapp.getInstance().getConfig();
        if (config != null) {
            // Related assets load only when a config exists and enables them; a null config means
            // no related section.
            if (config.getEnableRelated()) loadRelated();
        }

        // Set before loadComments, which may also hide the container because of the config.
        if (Zuapp.getInstance().disableComments()) {
            mCommentsContainer.setVisibility(View.GONE);
        }

        // A new banner request is made each time the UI is built.
        mAdView = findViewById(R.id.asset_detail_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Keywords come from the asset itself; a later server refresh calls loadKeywords again
        // with a new list.
        loadKeywords(mAsset.getKeywords());

        // true clears the list into a spinner and fetches the comments from the server.
        loadComments(true);

        // Opens the full comments screen for this asset, passing only its id.
        mSeeCommentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssetDetailActivity.this, CommentsActivity.class);
                intent.putExtra("ASSET_ID", mAsset.getId());
                startActivity(intent);
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler. It starts the share task with the "custom"
     * label and, unlike prepareShare, checks no permission, shows no progress and reads no cached
     * bitmap.
     */
    public void customShare(View view) {
        new AssetDetailActivity.DownloadShareTask("custom").execute(mAsset);
    }

    /**
     * The ad is shown from onAdLoaded, so it appears as soon as loading finishes, with no separate
     * trigger.
     */
    private void loadInterstitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitialAd.show();
            }
        });
    }


    /**
     * With false, only the sign-in and write controls are updated; with true, the list is also
     * replaced by a spinner and refetched. A null config counts as showing comments.
     */
    private void loadComments(Boolean refreshComments) {
        if (Zuapp.getInstance().getConfig() != null && !Zuapp.getInstance().getConfig().getShowComments()) {
            mCommentsContainer.setVisibility(View.GONE);
            return;
        }

        // sign in?
        if (Zuapp.getInstance().getSignedInUser() != null) {
            mCommentsSignInArea.setVisibility(View.GONE);
            mWriteCommentButton.setVisibility(View.VISIBLE);
            mWriteCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater li = LayoutInflater.from(AssetDetailActivity.this);
                    // Inflated with no parent because the dialog attaches the view itself; layout
                    // params on the XML root are therefore not applied.
                    final ViewGroup nullParent = null;
                    final View promptsView = li.inflate(R.layout.comment_prompt, nullParent);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssetDetailActivity.this);

                    alertDialogBuilder.setView(promptsView);

                    final EditText bodyTextView = promptsView.findViewById(R.id.comment_input);

                    // The positive button gets a null listener here so that onShow can install its
                    // own. That way a tap with too short a text keeps the dialog open instead of
                    // dismissing it.
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.send), null);

                    final AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {

                            // Built non-cancelable, then made cancelable once shown, so back can
                            // close the prompt.
                            alertDialog.setCancelable(true);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.md_blue_500));
                            Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // More than three characters are required: "abc" shows the
                                    // error and keeps the dialog open, "abcd" is sent; spaces
                                    // count toward the length.
                                    if (bodyTextView.getText().length() > 3) {
                                        sendComment(bodyTextView.getText().toString());
                                        alertDialog.dismiss();
                                    }
                                    else {
                                        bodyTextView.setError(getString(R.string.comment_length_error));
                                    }
                                }
                            });
                        }
                    });

                    alertDialog.show();
                }
            });
        }
        else {
            // Signed out: the write button is hidden and the sign-in area opens LoginActivity; the
            // next onResume re-checks the user.
            mWriteCommentButton.setVisibility(View.GONE);
            mCommentsSignInArea.setVisibility(View.VISIBLE);
            mCommentsSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AssetDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The spinner replaces both the list and the empty label until GetCommentsRequestListener
        // calls fillComments.
        if (refreshComments) {
            mCommentsEmpty.setVisibility(View.GONE);
            mCommentsLayout.setVisibility(View.GONE);
            mCommentsLoading.setVisibility(View.VISIBLE);

            CommentService commentService = ServiceGenerator.createService(CommentService.class);
            Call<CommentsResult> getCommentsCall = commentService.getComments(Zuapp.getInstance().getAppId(), mAsset.getId());
            getCommentsCall.enqueue(new GetCommentsRequestListener());
        }
    }

    /**
     * Every response path, including failures and null bodies, reaches here with a list, so the
     * spinner is always replaced. An empty list shows the empty label.
     */
    private void fillComments(List<Comment> comments) {


        if (comments.size() == 0) {
            mCommentsLayout.setVisibility(View.GONE);
            mCommentsLoading.setVisibility(View.GONE);
            mCommentsEmpty.setVisibility(View.VISIBLE);
            return;
        }

        // Clears earlier views so a refetch after posting does not duplicate comments.
        mCommentsLayout.removeAllViews();

        // Formats dates relative to now in the selected locale, such as "3 hours ago" for English.
        PrettyTime prettyTime = new PrettyTime(Zuapp.getInstance().getSelectedLocale());

        for (final Comment comment: comments) {

            final View commentView = getLayoutInflater().inflate(R.layout.comment_item, mCommentsLayout, false);
            TextView body = commentView.findViewById(R.id.comment_body);
            TextView author = commentView.findViewById(R.id.comment_author);
            TextView createdAt = commentView.findViewById(R.id.comment_created_at);
            TextView authorFirstLetter = commentView.findViewById(R.id.comment_author_first_letter);
            ImageView authorImg = commentView.findViewById(R.id.comment_author_img);
            Button reportAbuse = commentView.findViewById(R.id.comment_report_abuse_btn);

            LinearLayout authorArea = commentView.findViewById(R.id.comment_author_area);

            if (comment.getDateCreatedAt() != null) {
                createdAt.setVisibility(View.VISIBLE);
                createdAt.setText(prettyTime.format(comment.getDateCreatedAt()));
            }
            else {
                createdAt.setVisibility(View.GONE);
            }

            author.setText(comment.getUsername());
            body.setText(comment.getBody());

            String pictureUrl = comment.getPictureUrl();
            // Without a picture, the author shows the placeholder circle with the upper-cased
            // first letter, e.g. "user42" gives "U". This requires a non-empty username, since
            // substring(0,1) throws on an empty one.
            if (pictureUrl == null || TextUtils.isEmpty(pictureUrl)) {
                authorImg.setImageDrawable(getResources().getDrawable(R.drawable.author_circle));
                authorFirstLetter.setText(comment.getUsername().substring(0,1).toUpperCase());
                authorFirstLetter.setVisibility(View.VISIBLE);
            }
            else {
                authorFirstLetter.setVisibility(View.GONE);

                // Skips the Glide load while the activity is finishing, since the response may
                // arrive after the user has left.
                if (!isFinishing()) {
                    Glide
                        .with(this)
                        .load(comment.getPictureUrl())
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(authorImg);
                }
            }

            // Tapping a comment's author searches by that username.
            authorArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Zuapp.getInstance().trackEvent("explore", "select author", comment.getUsername());
                    Intent intent = new Intent(AssetDetailActivity.this, SearchActivity.class);
                    intent.putExtra("SEARCH_QUERY", comment.getUsername());
                    intent.putExtra("SEARCH_BY_USERNAME", true);
                    startActivity(intent);
                }
            });

            // Comments already reported from this device hide their report button; with no data
            // source the button keeps its inflated visibility.
            if (commentsAbuseDataSource != null) {
                if (commentsAbuseDataSource.reportedAbuse(comment.getId())) {
                    reportAbuse.setVisibility(View.GONE);
                }
                else {
                    reportAbuse.setVisibility(View.VISIBLE);
                }
            }

            // Asks for confirmation first. On yes, the report is recorded locally and the button
            // hidden before the request is sent, and the empty callbacks mean a failed request is
            // neither retried nor undone.
            reportAbuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (commentsAbuseDataSource != null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(AssetDetailActivity.this);
                        builder.setMessage(R.string.are_you_sure_report_abuse);
                        builder.setCancelable(true);

                        builder.setNegativeButton(R.string.no, null);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                commentsAbuseDataSource.setReportAbuse(comment.getId());
                                reportAbuse.setVisibility(View.GONE);

                                CommentService commentService = ServiceGenerator.createService(CommentService.class);
                                Call<Boolean> reportCall = commentService.reportAbuse(Zuapp.getInstance().getAppId(), comment.getId());
                                reportCall.enqueue(new Callback<Boolean>() {
                                    @Override
                                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                                    }

                                    @Override
                                    public void onFailure(Call<Boolean> call, Throwable t) {

                                    }
                                });
                            }
                        });

                        builder.show();
                    }
                }
            });

            // Views are appended in the order the server returned the comments.
            mCommentsLayout.addView(commentView);
        }

        mCommentsEmpty.setVisibility(View.GONE);
        mCommentsLoading.setVisibility(View.GONE);
        mCommentsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a signed-in user for the authentication token; loadComments only offers the write
     * button in that state. The body goes as a single "body" entry in the request map.
     */
    private void sendComment(final String body) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("body", body);

        CommentService commentService = ServiceGenerator.createService(CommentService.class);
        Call<Void> createCommentCall = commentService.createComment(
                                                Zuapp.getInstance().getAppId(),
                                                mAsset.getId(),
                                                Zuapp.getInstance().getSignedInUser().getAuthenticationToken(),
                                                params
                                            );

        createCommentCall.enqueue(new CreateCommentRequestListener());

        // The spinner shows at once; CreateCommentRequestListener refetches the comments and
        // fillComments replaces it.
        mCommentsEmpty.setVisibility(View.GONE);
        mCommentsLoading.setVisibility(View.VISIBLE);
        mCommentsLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds nothing by itself: callers that refresh must clear mKeywordsLayout first, as
     * GetKeywordsRequestListener does. A null list returns before the add button is added, so no
     * add button appears either.
     */
    private void loadKeywords(List<String> keywords) {
        Config config = Zuapp.getInstance().getConfig();

        // A null config still shows keywords, but the add button at the end needs a non-null
        // config.
        if (config != null && !Zuapp.getInstance().getConfig().getShowKeywords()) {
            mKeywordsLayoutContainer.setVisibility(View.GONE);
            return;
        }

        if (keywords == null) {
            return;
        }

        // Drops keywords that are already tags of the asset. Example: tags ["cats"] and keywords
        // ["cats", "funny"] produce only a "funny" button.
        ArrayList<String> keywordsClear = new ArrayList<String>();

        for (String tag: keywords) {
            if (!mAsset.getTags().contains(tag)) {
                keywordsClear.add(tag);
            }
        }

        for (final String keyword: keywordsClear) {
            final View keywordBtnView = getLayoutInflater().inflate(R.layout.keyword_button, mKeywordsLayout, false);
            Button keywordBtn = keywordBtnView.findViewById(R.id.keyword_btn);
            keywordBtn.setText(keyword);

            // Each keyword opens SearchActivity as a standard ACTION_SEARCH with the keyword as
            // SearchManager.QUERY.
            keywordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do search
                    Intent intent = new Intent(AssetDetailActivity.this, SearchActivity.class);
                    intent.setAction(Intent.ACTION_SEARCH);

                    intent.putExtra(SearchManager.QUERY, keyword);

                    startActivity(intent);
                }
            });

            mKeywordsLayout.addView(keywordBtnView);
        }

        final View addKeywordBtnView = getLayoutInflater().inflate(R.layout.add_keyword_button, mKeywordsLayout, false);
        Button addKeywordBtn = addKeywordBtnView.findViewById(R.id.keyword_btn);
        addKeywordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater li = LayoutInflater.from(AssetDetailActivity.this);
                final ViewGroup nullParent = null;
                final View promptsView = li.inflate(R.layout.keyword_prompt, nullParent);
                // A KeywordsDB is opened for each prompt and closed by either button. The dialog
                // is non-cancelable, so those buttons are the only way out.
                final KeywordsDB db = new KeywordsDB(AssetDetailActivity.this);

                // Suggestions are limited to the app's selected language.
                final String lang = Zuapp.getInstance().getSelectedLanguage();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssetDetailActivity.this);

                alertDialogBuilder.setView(promptsView);

                final AutoCompleteTextView acTextView = promptsView.findViewById(R.id.keyword_input);
                // Starts with no cursor; the filter provider below supplies one per typed prefix,
                // mapping SUGGEST_COLUMN_TEXT_1 to text1 in each row.
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(AssetDetailActivity.this,
                        R.layout.autocomplete_item,
                        null,
                        new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1},
                        new int[] {android.R.id.text1},
                        0);

                acTextView.setAdapter(adapter);

                adapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        // A null constraint returns no cursor, so no suggestions are shown.
                        if (constraint != null) {
                            String filter = constraint.toString();
                            Cursor cursor = db.getKeywords(filter, lang);
                            return cursor;
                        } else {
                            return null;
                        }
                    }
                });

                // Sets the text put into the field when a suggestion is picked: the same column
                // that is displayed.
                adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
                    @Override
                    public CharSequence convertToString(Cursor cursor) {
                        final int columnIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                        return cursor.getString(columnIndex);
                    }
                });

                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.send),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {

                                        // More than one character is required: a single letter is
                                        // dropped silently, while "ab" is sent.
                                        if (acTextView.getText().length() > 1) {
                                            String keyword = acTextView.getText().toString();
                                            sendKeywords(keyword);
                                        }
                                        db.close();
                                    }
                                })
                        .setNegativeButton(getString(R.string.back),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        db.close();
                                        dialog.cancel();
                                    }
                                });

                final AlertDialog alertDialog = alertDialogBuilder.create();

                // The buttons exist only once the dialog is shown, so their colors are set in
                // onShow rather than after create.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.md_grey_500));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.md_blue_500));
                    }
                });

                alertDialog.show();
            }
        });

        // Check to allow adding keywords
        if (config != null && config.showKeywordsAdder()) {
            mKeywordsLayout.addView(addKeywordBtnView);
        }
    }

    /**
     * The typed text is sent as one string for this asset; the outcome is handled by
     * AddKeywordsRequestListener.
     */
    private void sendKeywords(String text) {
        KeywordService keywordService = ServiceGenerator.createService(KeywordService.class);
        keywordService.addKeywordsToAsset(Zuapp.getInstance().getAppId(), mAsset.getId(), text)
                .enqueue(new AddKeywordsRequestListener());
    }

    /**
     * Pairs with the register in doneLoading.
     */
    @Override
    protected void onDestroy() {
        Zuapp.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Add keywords to layout
     */
    public final class AddKeywordsRequestListener implements  Callback<Boolean> {
        /**
         * A null or false body shows an error toast, but the list is refreshed in either case.
         * onFailure does nothing, leaving the layout visible.
         */
        @Override
        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            Boolean result = response.body();

            if (result == null || !result) {
                Toast.makeText(AssetDetailActivity.this , R.string.keyword_submit_error, Toast.LENGTH_SHORT).show();
            }

            // update asset keywords
            AlphaAnimation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
            animationFadeOut.setDuration(1000);
            mKeywordsLayout.startAnimation(animationFadeOut);
            // Set right after starting the fade: the one-second fade still plays, and the layout
            // stays hidden until GetKeywordsRequestListener fades it back in.
            mKeywordsLayout.setVisibility(View.INVISIBLE);


            KeywordService keywordService = ServiceGenerator.createService(KeywordService.class);
            Call<AssetKeywordResult> assetKeywordCall = keywordService.getAssetKeywords(Zuapp.getInstance().getAppId(), mAsset.getId());
            assetKeywordCall.enqueue(new GetKeywordsRequestListener());

        }

        @Override
        public void onFailure(Call<Boolean> call, Throwable t) {

        }
    }

    /**
     * Refresh asset info regarding keywords
     */
    public final class GetKeywordsRequestListener implements  Callback<AssetKeywordResult> {
        /**
         * A null body returns before the fade-in, leaving the layout as the previous step left it.
         */
        @Override
        public void onResponse(Call<AssetKeywordResult> call, Response<AssetKeywordResult> response) {
            AssetKeywordResult result = response.body();
            if (result == null) return;

            ArrayList<String> keywordsTexts = new ArrayList<String>();

            // Only with a keyword list are the old buttons cleared and rebuilt; loadKeywords also
            // adds the add button again at the end.
            if (result.getKeywords() != null) {
                for (Keyword keyword : result.getKeywords()) {
                    keywordsTexts.add(keyword.getName());
                }

                mKeywordsLayout.removeAllViews();
                loadKeywords(keywordsTexts);
            }


            // Mirrors the one-second fade-out started in AddKeywordsRequestListener.
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(1000);
            mKeywordsLayout.startAnimation(fadeInAnimation);
            mKeywordsLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFailure(Call<AssetKeywordResult> call, Throwable t) {

        }
    }

    /**
     * Comment callbacks
     */
    public final class CreateCommentRequestListener implements Callback<Void> {
        /**
         * Maps the status to a message: 403 forbidden, 406 the time error, and anything other than
         * 200 or 201 the generic error, e.g. 500. Every case then refetches, so the spinner from
         * sendComment is replaced.
         */
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            Integer code = response.code();
            if (code == 403) {
                Toast.makeText(AssetDetailActivity.this , R.string.forbidden, Toast.LENGTH_SHORT).show();
            }
            else if (code == 406) {
                Toast.makeText(AssetDetailActivity.this , R.string.comment_submit_time_error, Toast.LENGTH_SHORT).show();
            }
            else if (code != 201 && code != 200) {
                Toast.makeText(AssetDetailActivity.this , R.string.comment_submit_error, Toast.LENGTH_SHORT).show();
            }

            // refresh comment
            CommentService commentsService = ServiceGenerator.createService(CommentService.class);
            Call<CommentsResult> getCommentsCall = commentsService.getComments(Zuapp.getInstance().getAppId(), mAsset.getId());
            getCommentsCall.enqueue(new GetCommentsRequestListener());

        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            // A network failure shows the time error message and refetches the comments.
            Toast.makeText(AssetDetailActivity.this , R.string.comment_submit_time_error, Toast.LENGTH_SHORT).show();
            loadComments(true);
        }
    }

    /**
     * A null body, a null list and a network failure all show as "no comments", which also hides
     * the spinner.
     */
    public final class GetCommentsRequestListener implements Callback<CommentsResult> {

        @Override
        public void onResponse(Call<CommentsResult> call, Response<CommentsResult> response) {

            CommentsResult result = response.body();
            if (result == null  || result.getComments() == null) {
                fillComments(new ArrayList<Comment>());
                return;
            }

            fillComments(result.getComments());


        }

        @Override
        public void onFailure(Call<CommentsResult> call, Throwable t) {
            fillComments(new ArrayList<Comment>());
        }
    }


    /**
     * Requires doneLoading to have opened mDataSource and commentsDataSource, which are read
     * below. Favorites are looked up by the asset id as a string.
     */
    private void setInfo() {
        App app = App.getInstance(this);
        Boolean isFav = app.favorites().haveId(String.valueOf(mAsset.getId()));
        mFavButton.setSelected(isFav);

        // Shows the share count followed by the localized word, e.g. 42 becomes "42 " plus that
        // word.
        mHits.setText(mAsset.getHits() + " " + getString(R.string.shares));

        // The approval method must be non-null, since equals is called on it. "admin" and "voting"
        // get their own text, with the voting text filled by the approval percentage; any other
        // value hides the line.
        if (mAsset.getApprovalMethod().equals("admin")) {
            mApprovedMethod.setText(R.string.approved_by_admin);
        }
        else if (mAsset.getApprovalMethod().equals("voting")) {
            mApprovedMethod.setText(getString(R.string.approved_by_voting, mAsset.getPercentageApproval()));
        }
        else {
            mApprovedMethod.setVisibility(View.GONE);
        }

        PrettyTime prettyTime = new PrettyTime(Zuapp.getInstance().getSelectedLocale());

        // An asset without a user shows the anonymous label and "?"; otherwise the first letter of
        // the username is upper-cased, which needs a non-empty name.
        if (mAsset.getUser() == null) {
            mAuthor.setText(getString(R.string.anonymous));
            mAuthorFirstLetter.setText("?");
        } else {
            mAuthor.setText(mAsset.getUser().getUsername());
            mAuthorFirstLetter.setText(mAsset.getUser().getUsername().substring(0,1).toUpperCase());
        }

        // With no publish date, the view keeps whatever text the layout gives it.
        if (mAsset.getDatePublishedAt() != null) {
            mCreatedAt.setText(prettyTime.format(mAsset.getDatePublishedAt()));
        }



        // The author link is only wired when there is a user to search for.
        if (mAsset.getUser() != null) {
            mAuthorArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Zuapp.getInstance().trackEvent("asset detail", "more of", mAsset.getUser().getUsername());

                    Intent intent = new Intent(AssetDetailActivity.this, SearchActivity.class);
                    intent.putExtra("SEARCH_QUERY", mAsset.getUser().getUsername());
                    intent.putExtra("SEARCH_BY_USERNAME", true);
                    startActivity(intent);
                }
            });

        }

        // Like callback
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each vote also posts the asset on the event bus through assetActionTook.
                like(mAsset, mLikesCount, mDislikesCount, mLikeButton, mDislikeButton);
                assetActionTook();
            }
        });

        // Dislike callback
        mDislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dislike(mAsset, mLikesCount, mDislikesCount, mLikeButton, mDislikeButton);
                assetActionTook();
            }
        });

        // Click on share button
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareShare(SHARE_ALL);
            }
        });

        // Favorites button (save for later)
        mFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own selected state is the truth here: it is flipped, the favorite
                // is added or removed to match, and the change is posted.
                Boolean selected = view.isSelected();
                String assetId = String.valueOf(mAsset.getId());
                App app = App.getInstance(getApplicationContext());

                if (selected) {
                    view.setSelected(false);
                    app.removeFavorite(assetId);
                    Zuapp.getInstance().trackEvent("asset detail", "remove favorites", null);
                }
                else {
                    view.setSelected(true);
                    app.addFavorite(assetId);
                    Zuapp.getInstance().trackEvent("asset detail", "add favorites", null);
                }
                assetActionTook();
            }
        });

        // The stored rate is copied onto the asset so the thumbs show this user's earlier vote:
        // -1, 0 or 1.
        int rate = mDataSource.getRate(mAsset);
        mAsset.setUserRate(rate); // for show (thumbs up/down)
        updateLikesAndDislikesUI(mAsset, mLikesCount, mDislikesCount, mLikeButton, mDislikeButton);

        mAssetInfoLayout.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        mAssetInfoLayout.startAnimation(fadeInAnimation);

        // The button starts from the local record. Each click re-reads the record instead of the
        // button, then subscribes or unsubscribes the messaging topic for this asset, e.g.
        // "comment_asset_57" for id 57, and updates the record.
        boolean listeningTo = commentsDataSource.isListening(mAsset);
        mListenButton.setSelected(listeningTo);
        mListenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean listeningTo = !commentsDataSource.isListening(mAsset);
                mListenButton.setSelected(listeningTo);
                String topicStr = "comment_asset_" + mAsset.getId();
                if (listeningTo) {
                    FirebaseMessaging.getInstance().subscribeToTopic(topicStr);
                    commentsDataSource.addListener(mAsset);
                    Zuapp.getInstance().trackEvent("asset detail", "notification", "on");
                }
                else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topicStr);
                    commentsDataSource.removeListener(mAsset);
                    Zuapp.getInstance().trackEvent("asset detail", "notification", "off");
                }
            }
        });
    }

    /**
     * Returns early when the asset has no tags; only the last tag is used for the lookup. Any
     * exception is swallowed, so a failure just leaves the section empty.
     */
    private void loadRelated() {
        if (mAsset.getTags().size() == 0) return;

        try {
            mTag = mAsset.getTags().get(mAsset.getTags().size() - 1); // get last tag
            if (mTag != null) {
                mLoadingRelatedProgressBar.setVisibility(View.VISIBLE);

                // Current time in seconds divided by 10, so requests made within the same
                // ten-second window send the same seed. Example: 123,456,789 ms gives 123,456 s,
                // and dividing by 10 gives 12,345.
                long seed = Calendar.getInstance().getTimeInMillis();
                int range = 10;
                int timeSeed = (int) (seed / 1000 / range);

                AssetService assetService = ServiceGenerator.createService(AssetService.class);
                Call<AssetResult> relatedByTagCall = assetService.findRelated(Zuapp.getInstance().getAppId(), "random", mTag, timeSeed, 10, 1);
                relatedByTagCall.enqueue(new RelatedAssetsRequestListener());

            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Success hands the list to afterLoadRelated before hiding the progress bar; failure hides
     * both the section and the bar.
     */
    public final class RelatedAssetsRequestListener implements Callback<AssetResult> {
        @Override
        public void onResponse(Call<AssetResult> call, Response<AssetResult> response) {
            AssetResult result = response.body();
            if (result == null) return;

            afterLoadRelated(result.getAssets());
            mLoadingRelatedProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<AssetResult> call, Throwable t) {
            mRelatedAssetsArea.setVisibility(View.GONE);
            mLoadingRelatedProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * After load related assets
     */
    private void afterLoadRelated(List<Asset> assets) {
        // Without a tag or with an empty list, the section stays GONE as loadUI left it.
        if (mTag == null || assets.size() == 0) return;

        // The title is the localized "more" text followed by the tag.
        mRelatedAssetsTitle.setText(getString(R.string.more) + " " + mTag);

        LinearLayoutManager relatedAssetLayoutManager = new LinearLayoutManager(this);
        relatedAssetLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRelatedAssetsList.setLayoutManager(relatedAssetLayoutManager);

        // The related assets scroll in one horizontal row.
        HorizontalImagesAdapter adapter = new HorizontalImagesAdapter(this, assets);
        mRelatedAssetsList.setAdapter(adapter);
        mRelatedAssetsList.setItemAnimator(new DefaultItemAnimator());
        adapter.notifyDataSetChanged();

        mRelatedAssetsArea.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        mRelatedAssetsArea.startAnimation(fadeInAnimation);
    }

    /**
     * Handle asset vote
     */
    private void like(Asset a, TextView likesCount, TextView dislikesCount, ImageButton likeButton, ImageButton dislikeButton) {
        // After toggleLike changes the asset, the UI is redrawn from the asset's rate and counts,
        // and the new rate is stored so setInfo restores it next time.
        a.toggleLike(this);
        Zuapp.getInstance().trackEvent("asset detail", "like button", null);
        updateLikesAndDislikesUI(a, likesCount, dislikesCount, likeButton, dislikeButton);

        mDataSource.setRate(a, a.getUserRate());
    }

    /**
     * Handle asset dislike
     */
    private void dislike(Asset a, TextView likesCount, TextView dislikesCount, ImageButton likeButton, ImageButton dislikeButton) {
        // Same flow as like, through toggleDislike.
        a.toggleDislike(this);
        updateLikesAndDislikesUI(a, likesCount, dislikesCount, likeButton, dislikeButton);

        Zuapp.getInstance().trackEvent("asset detail", "dislike button", null);

        mDataSource.setRate(a, a.getUserRate());
    }

    /**
     * Update UI after asset vote or dislike
     */
    private void updateLikesAndDislikesUI(Asset a, TextView likesCount, TextView dislikesCount, final ImageButton likeButton, final ImageButton dislikeButton) {
        // Rate -1 selects dislike, 1 selects like and 0 clears both; any other value leaves the
        // selection as it was.
        int userRate = a.getUserRate();
        switch (userRate) {
            case -1:
                likeButton.setSelected(false);
                dislikeButton.setSelected(true);
                break;
            case 0:
                likeButton.setSelected(false);
                dislikeButton.setSelected(false);
                break;
            case 1:
                likeButton.setSelected(true);
                dislikeButton.setSelected(false);
                break;
            default:
                break;
        }

        likesCount.setText(a.getLikesCount() + "");
        dislikesCount.setText(a.getDislikesCount() + "");

        // Disable buttons for 2 seconds
        likeButton.setEnabled(false);
        dislikeButton.setEnabled(false);

        // The timer fires on its own thread, so re-enabling is posted back to the UI thread, where
        // views must be touched.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        likeButton.setEnabled(true);
                        dislikeButton.setEnabled(true);
                    }
                });
            }
        }, 2000);
    }

    /**
     * Click on share buttons
     */
    private void prepareShare(String social) {
        // Without permission, only verifyStoragePermissions is called, and the user must tap share
        // again once it is granted.
        if (hasStoragePermissions()) {
            mShareProgress.setVisibility(View.VISIBLE);

            toggleSendButtons(false);

            try {
                // Reuses the bitmap already on screen so the task need not download it. When the
                // drawable is not a BitmapDrawable, such as while the placeholder shows, the
                // exception is ignored and cachedImage keeps its earlier value.
                BitmapDrawable bitdraw = (BitmapDrawable) mAssetImageView.getDrawable();
                mAsset.cachedImage = bitdraw.getBitmap();
            } catch (Exception e) {}

            new AssetDetailActivity.DownloadShareTask(social).execute(mAsset);
        } else {
            verifyStoragePermissions();
        }
    }

    /**
     * The label passed in does not change the intent: every share goes through the same chooser
     * with a JPEG stream.
     */
    private void share(String social, Parcelable uri) {
        mShareProgress.setVisibility(View.GONE);

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.setType("image/jpeg");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            // If nothing can handle the chooser, the exception is reported as a share error rather
            // than crashing.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
        }
        catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_sharing), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result resets the share controls, whatever its request code.
        toggleSendButtons(true);
        mShareProgress.setVisibility(View.GONE);
    }

    private void toggleSendButtons(Boolean active) {
    }

    /**
     * Clears the old drawable first so the placeholder shows while loading. Both listener methods
     * return false, which lets Glide still set the result or error into the view.
     */
    private void setImage() {
        // Image
        mAssetImageView.setImageDrawable(null);

        Glide
            .with(this)
            .load(mAsset.getImageUrl())
            .placeholder(R.drawable.asset_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    mMainContainer.setVisibility(View.VISIBLE);
                    return false;
                }
            })
            .into(mAssetImageView);

        mAssetImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A video opens the player with the asset parcelled again; an image closes this
                // screen through supportFinishAfterTransition; any other kind does nothing.
                if (mAsset.isVideo()) {
                    Intent intent = new Intent(AssetDetailActivity.this, VideoPlayerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("ASSET_DETAIL", Parcels.wrap(mAsset));
                    startActivity(intent);
                }
                else if (mAsset.isImage()) {
                    supportFinishAfterTransition();
                }
            }
        });
    }

    /**
     * Retrofit gives a null body for error statuses, and then the UI is not built. On success,
     * loadComments(false) follows doneLoading, whose loadUI has already fetched comments, so it
     * only refreshes the sign-in controls.
     */
    public final class GetAssetRequestListener implements Callback<Asset> {
        @Override
        public void onResponse(Call<Asset> call, Response<Asset> response) {

            if (response.body() == null) return;

            mAsset = response.body();

            doneLoading();
            loadComments(false);
        }

        @Override
        public void onFailure(Call<Asset> call, Throwable t) {
            // A network failure shows an error toast and closes the screen, since there is no
            // asset to show.
            Toast.makeText(AssetDetailActivity.this, R.string.comment_submit_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /** Permission **/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled. When granted, a confirmation dialog appears, but
        // the pending share is not resumed.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && hasStoragePermissions()) {
                DefaultDialog dialog = new DefaultDialog(this);
                dialog.setAlertMessage(R.string.well_done);
                dialog.setTitle(R.string.cool);
                dialog.setAlertPositiveButton(R.string.got_it, null);
                dialog.setKind("happy");
                dialog.show();
            }
            else {
                // The flag ends up holding the answer for the last permission in the array. False,
                // typically after the user chose not to be asked again, leads to the settings
                // dialog.
                boolean shouldShowRationale = true;
                for (String permission : permissions) {
                    shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                }
                if (!shouldShowRationale) {
                    showNavigateToSettingsDialog();
                }
            }
        }
    }

    /**
     * Offers a shortcut to this app's settings page, where the permission can still be granted by
     * hand.
     */
    private void showNavigateToSettingsDialog() {
        DefaultDialog dialog = new DefaultDialog(this);
        dialog.setTitle(R.string.little_help);
        dialog.setAlertMessage(R.string.missing_permissions);
        dialog.setAlertPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startInstalledAppDetailsActivity();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    private void startInstalledAppDetailsActivity() {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The data URI names this package, e.g. "package:" followed by the package name, so the
        // settings app opens this app's page.
        i.setData(Uri.parse("package:" + getPackageName()));
        // A new task, no history and no recents entry keep the settings screen from staying in the
        // back stack or the recent-apps list.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }
}
