/*
 * Shows a list of assets in a RecyclerView as image cards, with an optional load-more footer as
 * the extra last row when a LoadMoreListener is supplied. Binding reads each asset's like or
 * dislike rate from the AssetsDataSource and its favourite state from the Favorite store, then
 * loads the picture with Glide. The adapter also receives image and video download callbacks and
 * turns each finished download into a share Intent for the app named by the target string, or into
 * a system chooser. mContext is shared by binding, Glide and sharing, so sharing works only after
 * onCreateViewHolder has run at least once.
 */
package com.garveria.zueiras.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garveria.zueiras.R;
import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.util.App;
import com.garveria.zueiras.util.AssetsDataSource;
import com.garveria.zueiras.util.Favorite;
import com.garveria.zueiras.util.FavoriteListener;
import com.garveria.zueiras.util.ImageDownloader;
import com.garveria.zueiras.util.ImageLoader;
import com.garveria.zueiras.util.VideoDownloader;

import java.io.File;
import java.util.List;

/**
 * Row kinds come from getItemViewType and onCreateViewHolder, but onBindViewHolder picks its
 * branch by the holder's class.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements VideoDownloader.VideoDownloaderListener, ImageDownloader.ImageDownloaderListener {
    /**
     * View type ids passed between getItemViewType and onCreateViewHolder; LINK_VIEW_TYPE builds a
     * LinkViewHolder when requested.
     */
    public final int REGULAR_VIEW_TYPE = 0;
    public final int LOAD_MORE_VIEW_TYPE = 1;
    public final int LINK_VIEW_TYPE = 2;
    public final int NATIVE_AD_VIEW_TYPE = 3;
    private List<Asset> mAssets;
    private AssetsDataSource mDataSource;
    private Context mContext;
    private LoadMoreListener mLoadMoreListener;
    /**
     * True only through the three-argument constructor; while this or mUserImages is true, the
     * share area stays hidden after an image loads.
     */
    private Boolean mSimplified = false;
    private Boolean mUserImages = false;
    /**
     * Read only when the footer row is bound, so a new value from setLoading shows once that row
     * is bound again.
     */
    private boolean isLoading = true;
    private ImageLoader mImageLoader;
    private Favorite favorites;
    public FavoriteListener favoriteListener;
    public ShareListener shareListener;
    /**
     * The four share flags are read once in the constructor and passed to each new
     * AssetViewHolder, so a later preference change needs a new adapter.
     */
    boolean showFacebook;
    boolean showWhatsapp;
    boolean showTelegram;
    boolean showInstagram;

    /**
     * bindLoadMore runs twice for each new footer: once in onCreateViewHolder and again in the
     * LoadMoreViewHolder constructor.
     */
    public interface LoadMoreListener {
        void onLoadMore(View loadMoreView);

        void bindLoadMore(View loadMoreView);
    }

    /**
     * onShareError receives the message shown when a finished download cannot be shared.
     */
    public interface ShareListener {
        void onShare(Intent intent);

        void onShareError(String message);

        void onNeedPermissions();
    }

    /**
     * Delegates with userImages false and then marks the adapter as simplified.
     */
    public ImageAdapter(List<Asset> assets, AssetsDataSource dataSource, LoadMoreListener loadMoreListener) {
        this(assets, dataSource, loadMoreListener, false);
        mSimplified = true;
    }

    public ImageAdapter(List<Asset> assets, AssetsDataSource dataSource, LoadMoreListener loadMoreListener, boolean userImages) {
        mAssets = assets;
        mDataSource = dataSource;
        // This starts as the application context. onCreateViewHolder replaces it with the inflated
        // view's context, which the Activity casts in the share code depend on.
        mContext = Zuapp.getInstance().getApplicationContext();
        favorites = App.getInstance(mContext).favorites();
        mLoadMoreListener = loadMoreListener;
        isLoading = true;
        mUserImages = userImages;

        // The preferences are read through the application context here, before any view context
        // replaces mContext.
        showFacebook = showFacebook();
        showTelegram = showTelegram();
        showWhatsapp = showWhatsapp();
        showInstagram = showInstagram();

        mImageLoader = ImageLoader.getInstance();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Missing preferences default to true for Facebook, WhatsApp and Instagram and to false for
     * Telegram.
     */
    public boolean showFacebook() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_share_facebook", true);
    }

    public boolean showWhatsapp() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_share_whatsapp", true);
    }

    public boolean showTelegram() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_share_telegram", false);
    }

    public boolean showInstagram() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_share_instagram", true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With no listener, a LOAD_MORE_VIEW_TYPE request falls through to the last branch and
        // gets an ordinary asset card.
        if (viewType == LOAD_MORE_VIEW_TYPE && mLoadMoreListener != null) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.load_more_footer, parent, false);
            mContext = v.getContext();
            mLoadMoreListener.bindLoadMore(v);
            return new LoadMoreViewHolder(v, mLoadMoreListener);
        } else if (viewType == LINK_VIEW_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.asset_link_item, parent, false);
            mContext = v.getContext();
            return new LinkViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.asset_item, parent, false);
            mContext = v.getContext();

            // Unlike the share flags, the hide-comments preference is read again for each new
            // asset card.
            boolean hideComments = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_hide_comments", false);

            return new AssetViewHolder(v, mContext, mSimplified, hideComments, mUserImages, showWhatsapp, showFacebook, showTelegram, showInstagram, mLoadMoreListener);
        }
    }

    /**
     * Example: 10 assets with a listener gives 11 rows, the footer at position 10; without a
     * listener, 10 rows; an empty list gives 0 rows, so no footer shows either.
     */
    @Override
    public int getItemCount() {

        int size = mAssets.size() + 1;

        if(mAssets.isEmpty())
            return 0;
        else if(mLoadMoreListener == null)
            return size - 1;
        else
            return size;
    }

    /**
     * Positions map straight to list indexes, so only positions below mAssets.size() are valid;
     * the footer position is never looked up.
     */
    public Asset getItem(int position) {
        return this.mAssets.get(position);
    }

    /**
     * Holders are recycled, so every visible state below is set on both sides of each branch
     * instead of relying on the defaults from the layout.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            // INVISIBLE keeps the footer's space in the layout while hiding its content.
            if (!isLoading) {
                holder.itemView.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof LinkViewHolder) {
            final LinkViewHolder linkViewHolder = (LinkViewHolder) holder;
            Asset asset = getItem(position);

            linkViewHolder.bindListeners(asset, mContext);

            // The go button shows only when the ad text is neither null nor empty.
            if(asset.getAdText() != null && !asset.getAdText().isEmpty()) {
                linkViewHolder.goButton.setText(asset.getAdText());
                linkViewHolder.goButton.setVisibility(View.VISIBLE);
            } else {
                linkViewHolder.goButton.setVisibility(View.GONE);
            }

            setImage(linkViewHolder, asset);

        } else {
            // Any holder that is neither a footer nor a link card is treated as an asset card.
            final AssetViewHolder viewHolder = (AssetViewHolder) holder;
            final Asset asset = getItem(position);
            viewHolder.bindListeners(asset, this);

            // Favourites are keyed by the asset id as a string.
            Boolean isFavorite = favorites.haveId(String.valueOf(asset.getId()));

            viewHolder.favButton.setSelected(isFavorite);

            // The share area is hidden on every bind and shown again only when Glide reports the
            // image ready in setImage.
            viewHolder.shareLoading.setVisibility(View.INVISIBLE);
            viewHolder.shareAreaLayout.setVisibility(View.GONE);

            viewHolder.hitsView.setText(asset.getHits() + " " + mContext.getString(R.string.shares));

            viewHolder.commentsCountTextView.setText("" + asset.getCommentsCount());

            // New listeners are made on each bind and capture this bind's asset, so a recycled
            // card acts on the asset it shows now.
            viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    like(asset, viewHolder.likesCountTextView, viewHolder.dislikesCountTextView, viewHolder.likeButton, viewHolder.dislikeButton);
                }
            });

            viewHolder.dislikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dislike(asset, viewHolder.likesCountTextView, viewHolder.dislikesCountTextView, viewHolder.likeButton, viewHolder.dislikeButton);
                }
            });

            // The stored rate overwrites whatever rate the Asset object carried before the card is
            // drawn.
            asset.setUserRate(mDataSource.getRate(asset));
            updateLikesAndDislikesUI(asset, viewHolder.likesCountTextView, viewHolder.dislikesCountTextView, viewHolder.likeButton, viewHolder.dislikeButton);

            setImage(viewHolder, asset);
        }
    }

    /**
     * The last row is tagged as the footer whether or not a listener exists; without one,
     * onCreateViewHolder still builds an asset card for that last asset.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return LOAD_MORE_VIEW_TYPE;
        }
        else {
            return REGULAR_VIEW_TYPE;
        }
    }

    /**
     * Toggles the rate, records the event, redraws and then saves the new rate; the redraw also
     * disables both buttons for 2000 ms.
     */
    private void like(Asset asset, TextView likesCountTextView, TextView dislikesCountTextView, ImageButton likeButton, ImageButton dislikeButton) {
        asset.toggleLike(mContext);
        Zuapp.getInstance().trackEvent("asset item", "like button", null);
        updateLikesAndDislikesUI(asset, likesCountTextView, dislikesCountTextView, likeButton, dislikeButton);
        mDataSource.setRate(asset, asset.getUserRate());
    }

    /**
     * Same steps as like, except the event is recorded after the redraw.
     */
    private void dislike(Asset asset, TextView likesCountTextView, TextView dislikesCountTextView, ImageButton likeButton, ImageButton dislikeButton) {
        asset.toggleDislike(mContext);
        updateLikesAndDislikesUI(asset, likesCountTextView, dislikesCountTextView, likeButton, dislikeButton);
        Zuapp.getInstance().trackEvent("asset item", "dislike button", null);
        mDataSource.setRate(asset, asset.getUserRate());
    }

    /**
     * A rate other than -1, 0 or 1 leaves both selection states as they were, while the counts are
     * still rewritten.
     */
    private void updateLikesAndDislikesUI(Asset asset, TextView likesCountTextView, TextView dislikesCountTextView, final ImageButton likeButton, final ImageButton dislikeButton) {
        // user rate: -1 disliked, 0 unrated, 1 liked
        switch (asset.getUserRate()) {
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
        }

        likesCountTextView.setText("" + asset.getLikesCount());
        dislikesCountTextView.setText("" + asset.getDislikesCount());

        // Both buttons stay disabled for 2000 ms after every redraw, including a plain bind, which
        // throttles repeated taps. Re-enabling is posted to the button's UI thread, so no thread
        // is started per bind or tap.
        likeButton.setEnabled(false);
        dislikeButton.setEnabled(false);

        // Only the like button posts the delayed task, and that one task re-enables both buttons.
        likeButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                likeButton.setEnabled(true);
                dislikeButton.setEnabled(true);
            }
        }, 2000);
    }

    /**
     * Footer holder built only when a LoadMoreListener exists; the constructor calls the listener,
     * so it must not be null.
     */
    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        LoadMoreListener mListener;
        View mView;

        public LoadMoreViewHolder(View itemView, LoadMoreListener listener) {
            super(itemView);
            mView = itemView;
            mListener = listener;

            // setFullSpan stretches the footer across every column of a staggered grid; with
            // another layout manager the cast fails, the exception is ignored and the footer takes
            // one cell.
            try {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            } catch (Exception e) {}

            mListener.bindLoadMore(mView);
        }
    }

    /**
     * Holder for an ad card with an image and an optional go button.
     */
    public static class LinkViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        Button goButton;

        public LinkViewHolder(View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.asset_link_item_image);
            this.goButton = itemView.findViewById(R.id.asset_link_item_btn_go);
        }

        /**
         * A null link makes the button do nothing; otherwise the URL is shared as text, opened in
         * the Facebook app, or opened in any app that can view it.
         */
        public void bindListeners(final Asset asset, final Context context) {


            this.goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = asset.getAdExternalLink();
                    if (url != null) {
                        // Promo links are shared, not opened; when a user is signed in,
                        // "&utm_source=" plus the username in lower case is appended before the
                        // text is built.
                        if(url.contains("utm_campaign=promo")){
                            if (Zuapp.getInstance().getSignedInUser() != null) {
                                url = url + "&utm_source=" + Zuapp.getInstance().getSignedInUser().getUsername().toLowerCase();
                            }

                            Intent intent_share = new Intent();
                            intent_share.setAction(Intent.ACTION_SEND);
                            intent_share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_message) + ": " + url);
                            intent_share.setType("text/plain");

                            context.startActivity(Intent.createChooser(intent_share, context.getResources().getText(R.string.share_with)));
                        } else if (url.contains("facebook.com")) {


                            Intent intent = null;

                            // getPackageInfo throws when the Facebook app is not installed, so the
                            // catch falls back to opening the plain URL.
                            try {
                                int flags = 0;
                                context.getPackageManager().getPackageInfo("com.facebook.katana", flags);

                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
                            } catch (Exception e) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            }
                            context.startActivity(intent);
                        }
                        else {
                            // Any other link is opened with ACTION_VIEW.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Clearing the drawable removes the previous row's picture from a recycled card before the new
     * load starts.
     */
    private void setImage(final LinkViewHolder holder, Asset asset) {

        holder.imageView.setImageDrawable(null);

        Glide.with(mContext).load(asset.getImageUrl()).placeholder(R.drawable.asset_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.imageView);
    }

    /**
     * Asset cards load like link cards, but with a listener that shows the share area once the
     * picture arrives.
     */
    private void setImage(final AssetViewHolder viewHolder, Asset asset) {

        viewHolder.imageView.setImageDrawable(null);

        Glide.with(mContext).load(asset.getImageUrl()).placeholder(R.drawable.asset_placeholder)
                .listener(new RequestListener<Drawable>() {
                    // Returning false from both callbacks lets Glide place the image or handle the
                    // failure itself; on failure the share area stays hidden.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The share area is shown only for the full feed, neither simplified nor
                        // user images.
                        if (!mSimplified && !mUserImages) {
                            viewHolder.shareAreaLayout.setVisibility(View.VISIBLE);
                        }

                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(viewHolder.imageView);
    }

    /**
     * Start, progress and failure events for videos do nothing here; only the finish event below
     * shares.
     */
    @Override
    public void onVideoDownloadStarted(Asset asset, ProgressBar progressBar) {

    }
    @Override
    public void onVideoDownloadProgressUpdate(Asset asset, int percent, ProgressBar progressBar) {

    }
    @Override
    public void onVideoDownloadFailed(Asset asset, ProgressBar progressBar) {

    }

    /**
     * Shares the video stored at the asset's cached file path, whichever path the downloader
     * passed as target.
     */
    @Override
    public void onVideoDownloadFinished(Asset asset, String target, ProgressBar progressBar) {
        File video = new File(asset.getCachedVideoFile(mContext));

        Uri uri = null;
        // From Android N on, a content URI from the FileProvider with this authority is used;
        // older versions get a file URI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile( mContext, "com.garveria.zueiras.provider",video);
        } else {
            uri = Uri.fromFile(video);
        }

        if (uri != null) {
            try {

                    // target selects the app, and any other value opens a system chooser.
                    if(target.equals("whatsapp")) {
                        Intent shareIntent = ShareCompat.IntentBuilder.from((Activity) mContext)
                                .addStream(uri).setType("video/*").getIntent()
                                .setPackage("com.whatsapp");

                        mContext.startActivity(shareIntent);

                    } else if(target.equals("facebook")) {

                        Intent shareIntent = ShareCompat.IntentBuilder.from( (Activity) mContext )
                                .addStream(uri).setType("video/*").getIntent()
                                .setPackage("com.facebook.katana");

                        mContext.startActivity(shareIntent);

                    } else if(target.equals("telegram")) {

                        Intent shareIntent = ShareCompat.IntentBuilder.from( (Activity) mContext )
                                .addStream(uri).setType("video/*").getIntent()
                                .setPackage("org.telegram.messenger");

                        mContext.startActivity(shareIntent);

                    } else if (target.equals("instagram")) {

                        // Instagram gets a story intent carrying the video as data, with read
                        // permission granted on the URI.
                        Intent storiesIntent = new Intent("com.instagram.share.ADD_TO_STORY");
                        storiesIntent.setDataAndType(uri, "video/mp4");
                        storiesIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        mContext.startActivity(storiesIntent);

                    }
                    else {

                        // The chooser path starts the chooser itself and uses video/mp4 as the
                        // type.
                        ShareCompat.IntentBuilder.from( (Activity) mContext ).addStream(uri).setType("video/mp4").startChooser();
                    }

                progressBar.setVisibility(View.INVISIBLE);

            } catch (Exception e) {

                // Any exception from the casts or from starting an activity lands here, and the
                // same message is reported whatever the target was.
                e.printStackTrace();

                progressBar.setVisibility(View.INVISIBLE);

                if(shareListener != null)
                    shareListener.onShareError(this.mContext.getString(R.string.whatsapp_not_installed));
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            shareListener.onShareError("Ops :(");
        }

    }


    @Override
    public void onImageDownloadStarted(Asset asset, ProgressBar progressBar) {

    }
    @Override
    public void onImageDownloadFailed(Asset asset, ProgressBar progressBar) {}


    /**
     * The image path builds one ACTION_SEND intent with the URI as EXTRA_STREAM and reuses it for
     * the three package targets and the chooser.
     */
    @Override
    public void onImageDownloadFinished(Asset asset, Uri imageUri, String target, ProgressBar progressBar) {
        if (imageUri != null) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                // Direct targets restrict the same intent to one package.
                if(target.equals("whatsapp")) {
                    sendIntent.setPackage("com.whatsapp");
                    this.mContext.startActivity(sendIntent);
                } else if(target.equals("facebook")) {
                    sendIntent.setPackage("com.facebook.katana");
                    this.mContext.startActivity(sendIntent);
                } else if(target.equals("telegram")) {
                    sendIntent.setPackage("org.telegram.messenger");
                    this.mContext.startActivity(sendIntent);
                } else if(target.equals("instagram")) {
                    // Instagram uses a separate story intent with the URI as data, typed
                    // image/jpeg, with read permission granted.
                    Intent storiesIntent = new Intent("com.instagram.share.ADD_TO_STORY");
                    storiesIntent.setDataAndType(imageUri, "image/jpeg");
                    storiesIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    this.mContext.startActivity(storiesIntent);
                } else  {
                    // Any other target string wraps the intent in a system chooser.
                    this.mContext.startActivity(Intent.createChooser(sendIntent, this.mContext.getString(R.string.share_with)));
                }

                progressBar.setVisibility(View.INVISIBLE);

            } catch(Exception e) {
                // Any exception in the block ends here; the progress bar is hidden and the same
                // message is reported whatever the target.
                e.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);

                if(shareListener != null)
                    shareListener.onShareError(this.mContext.getString(R.string.whatsapp_not_installed));
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            shareListener.onShareError("Ops :(");
        }
    }

    /**
     * Stores the flag only; it takes effect on the footer's next bind.
     */
    public void setLoading(Boolean isLoading) {
        this.isLoading = isLoading;
    }
}
