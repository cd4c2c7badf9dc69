/*
 * Binds one asset row of a RecyclerView list: the constructor looks up the row's views once and
 * fixes which controls show, from flags that stay the same for the holder's lifetime.
 * bindListeners then fills in the author, date and submission status for one Asset and attaches
 * every click handler. Opening a video, opening comments and sharing each first check the
 * write-external-storage permission, and otherwise ask the adapter's share listener to request it.
 * Every share button runs the same steps and ends in share, which hands the asset to an image or
 * video downloader tagged with the target. mAsset and mAdapter are set only by bindListeners, so
 * the context menu and share rely on it having run for the current position.
 */
package com.garveria.zueiras.adapter;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garveria.zueiras.AssetDetailActivity;
import com.garveria.zueiras.R;
import com.garveria.zueiras.SearchActivity;
import com.garveria.zueiras.VideoPlayerActivity;
import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.AppUser;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.util.App;
import com.garveria.zueiras.util.FavoriteListener;
import com.garveria.zueiras.util.ImageDownloader;
import com.garveria.zueiras.util.VideoDownloader;

import org.ocpsoft.prettytime.PrettyTime;
import org.parceler.Parcels;

/**
 * The holder also builds the row's context menu; the constructor registers it on the item view.
 */
public class AssetViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    /**
     * The context passed in by the adapter, used for strings, resources, Glide and starting
     * activities; the user-image go-to button casts it to Activity, so in that mode it must be
     * one.
     */
    Context mContext;
    /**
     * Holds the asset from the latest bindListeners call and changes whenever the holder is
     * recycled for another position; onCreateContextMenu and share read it.
     */
    Asset mAsset;
    /**
     * Set on each bind; supplies the share listener used for permission requests and is passed on
     * to the downloaders.
     */
    private ImageAdapter mAdapter;
    /**
     * Copied from adapter.favoriteListener on each bind; may be null, and every use checks for
     * that.
     */
    private FavoriteListener mFavoriteListener;
    ImageView imageView;
    Button shareButton;
    TextView authorFirstLetter;
    ImageView authorImageView;
    TextView author;
    TextView createdAt;
    LinearLayout shareAreaLayout;
    ImageButton shareWhatsAppButton;
    ImageButton shareFbButton;
    ImageButton shareTelegramButton;
    ImageButton shareInstagramButton;
    FrameLayout userImageAreaLayout;
    ProgressBar shareLoading;
    LinearLayout authorArea;
    ImageButton favButton;
    ImageButton shareMoreButton;
    TextView likesCountTextView;
    TextView dislikesCountTextView;
    ImageButton commentsButton;
    ImageButton likeButton;
    ImageButton dislikeButton;
    TextView hitsView;
    TextView commentsCountTextView;
    ImageButton contextMenuButton;
    LinearLayout userImageStatusLayout;
    TextView userImageStatusTextView;
    TextView userImageMessageTextView;
    Button userImageGoToImageButton;
    Boolean simplified;

    /**
     * Chooses between the author-and-share layout and the submission-status layout, fixed for the
     * holder's lifetime.
     */
    boolean isUserImage = false;
    boolean hideComments = false;

    /**
     * Set from the constructor flags; the buttons they turn off are hidden once in the constructor
     * and never made visible again in this class.
     */
    boolean showFacebook;
    boolean showWhatsapp;
    boolean showTelegram;
    boolean showAllo;

    ImageAdapter.LoadMoreListener listener;

    /**
     * Each view is looked up once here, so every later bind reuses the references. The flags are
     * fixed for this holder, so a row needing a different combination needs a holder created with
     * other flags.
     */
    public AssetViewHolder(final View view, Context context, Boolean simplifiedView,
                           boolean hideCommentsButton, boolean isUserImage,
                           boolean showWhatsAppShareButton, boolean showFacebookShareButton,
                           boolean showTelegramShareButton, boolean showAlloShareButton,
                           ImageAdapter.LoadMoreListener loadMoreListener) {
        super(view);

        mContext = context;
        imageView = view.findViewById(R.id.asset_item_image);
        shareButton = view.findViewById(R.id.asset_item_btn_share);
        authorFirstLetter = view.findViewById(R.id.asset_item_txt_author_first_letter);
        authorImageView = view.findViewById(R.id.asset_item_author_img);
        author = view.findViewById(R.id.asset_item_txt_author);
        createdAt = view.findViewById(R.id.asset_item_txt_created_at);
        shareAreaLayout = view.findViewById(R.id.share_area);
        shareWhatsAppButton = view.findViewById(R.id.asset_item_btn_wa_share);
        shareFbButton = view.findViewById(R.id.asset_item_btn_fb_share);
        shareTelegramButton = view.findViewById(R.id.asset_item_btn_telegram_share);
        shareInstagramButton = view.findViewById(R.id.asset_item_btn_instagram_share);
        userImageAreaLayout = view.findViewById(R.id.user_image_area);
        shareLoading = view.findViewById(R.id.share_loading);
        authorArea = view.findViewById(R.id.asset_item_txt_author_area);
        favButton = view.findViewById(R.id.fav_button);
        shareMoreButton = view.findViewById(R.id.more_share_button);
        likesCountTextView = view.findViewById(R.id.likes_count);
        dislikesCountTextView = view.findViewById(R.id.dislikes_count);
        commentsButton = view.findViewById(R.id.comments_button);
        likeButton = view.findViewById(R.id.like_button);
        dislikeButton = view.findViewById(R.id.dislike_button);
        hitsView = view.findViewById(R.id.share_asset_hits);
        contextMenuButton = view.findViewById(R.id.asset_item_btn_open_menu);

        commentsCountTextView = view.findViewById(R.id.comments_count);

        this.showFacebook = showFacebookShareButton;
        this.showWhatsapp = showWhatsAppShareButton;
        this.showTelegram = showTelegramShareButton;
        this.showAllo = showAlloShareButton;

        this.listener = loadMoreListener;

        // The status views are looked up only for user-image rows; elsewhere these fields stay
        // null, and bindListeners touches them only under the same flag.
        if (isUserImage) {
            userImageStatusLayout = view.findViewById(R.id.asset_item_user_image_status_lay);
            userImageStatusTextView = view.findViewById(R.id.asset_item_user_image_status_txt);
            userImageMessageTextView = view.findViewById(R.id.asset_item_user_image_message_txt);
            userImageGoToImageButton = view.findViewById(R.id.asset_item_user_image_go_to_image_btn);
        }

        // The more-share button starts hidden for every holder, and nothing in this class shows it
        // again.
        shareMoreButton.setVisibility(View.GONE);

        this.isUserImage = isUserImage;
        this.simplified = simplifiedView;
        this.hideComments = hideCommentsButton;
        // Registering this holder lets view.showContextMenu below build the menu through
        // onCreateContextMenu.
        view.setOnCreateContextMenuListener(this);

        contextMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same menu that a long press on the row would show.
                view.showContextMenu();
            }
        });


        // bindListeners applies the same rule again on each bind, from the stored hideComments
        // flag.
        if(hideCommentsButton) {
            this.commentsButton.setVisibility(View.GONE);
        } else {
            this.commentsButton.setVisibility(View.VISIBLE);
        }

        if (isUserImage) {
            authorArea.setVisibility(View.GONE);
            shareAreaLayout.setVisibility(View.GONE);
            userImageAreaLayout.setVisibility(View.VISIBLE);
        } else {
            authorArea.setVisibility(View.VISIBLE);
            shareAreaLayout.setVisibility(View.VISIBLE);
            userImageAreaLayout.setVisibility(View.GONE);
        }

        // Buttons are only ever hidden here, never re-shown; because the flags cannot change for
        // this holder, that is enough.
        if (!showWhatsAppShareButton) {
            this.shareWhatsAppButton.setVisibility(View.GONE);
        }
        if(!showTelegramShareButton) {
            this.shareTelegramButton.setVisibility(View.GONE);
        }
        if(!showAlloShareButton) {
            this.shareInstagramButton.setVisibility(View.GONE);
        }
        if(!showFacebookShareButton) {
            this.shareFbButton.setVisibility(View.GONE);
        }

    }

    /**
     * Adds a single Download item in group Menu.FIRST whose item id is the bound asset's id, so
     * whoever handles the selection can tell which asset it belongs to. mAsset must already be set
     * by bindListeners when the menu opens. From API 18 on, the title is tinted grey by a span
     * over its full length; older versions get the plain string.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Create a new menu item.
            menu.add(Menu.FIRST, mAsset.getId(), 0, mContext.getString(R.string.context_download));
        } else {
            SpannableString download = new SpannableString(mContext.getString(R.string.context_download));
            download.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.md_grey_600)), 0, download.length(), 0);
            menu.add(Menu.FIRST, mAsset.getId(), 0, download);
        }

    }

    /**
     * Called for each position the holder shows; it fills the views and replaces every click
     * listener, so each handler captures this asset rather than one from an earlier bind. The
     * asset is also stored in mAsset for the context menu and for share.
     */
    public void bindListeners(final Asset asset, ImageAdapter adapter) {
        this.mAsset = asset;
        this.mAdapter = adapter;
        this.mFavoriteListener = adapter.favoriteListener;
        // Formats the publish date as relative time in the language the app has selected.
        PrettyTime prettyTime = new PrettyTime(Zuapp.getInstance().getSelectedLocale());

        // With no user, the row shows the anonymous label and a "?" over the circle instead of an
        // avatar. A recycled row drops the previous author's picture, loaded or still loading.
        if (asset.getUser() == null) {
            Glide.with(mContext).clear(authorImageView);
            authorImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.author_circle));
            author.setText(mContext.getString(R.string.anonymous));
            authorFirstLetter.setText("?");
            authorFirstLetter.setVisibility(View.VISIBLE);
        } else {
            AppUser user = asset.getUser();
            String userPicUrl = user.getPictureUrl();
            author.setText(user.getUsername());

            // A null or empty picture URL falls back to the first letter over a circle drawable,
            // after any picture still loading for this row is cancelled. substring(0, 1) needs a
            // non-empty username and throws on an empty one.
            if (userPicUrl == null || TextUtils.isEmpty(userPicUrl)) {
                Glide.with(mContext).clear(authorImageView);
                authorImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.author_circle));
                authorFirstLetter.setText(user.getUsername().substring(0, 1).toUpperCase());
                authorFirstLetter.setVisibility(View.VISIBLE);
            } else {
                authorFirstLetter.setVisibility(View.GONE);
                // Glide replaces any earlier request for this view and crops the picture to a
                // circle, so it fills the same round area as the letter fallback.
                Glide
                        .with(mContext)
                        .load(user.getPictureUrl())
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(authorImageView);
            }
        }

        // Without a publish date the text view is left unchanged.
        if (asset.getDatePublishedAt() != null) {
            createdAt.setText(prettyTime.format(asset.getDatePublishedAt()));
        }

        // User-image rows get no tap handler on the image; they open the detail screen through the
        // go-to button instead.
        if(!isUserImage) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The event is recorded before any permission check, so it counts taps even
                    // when nothing opens.
                    Zuapp.getInstance().trackEvent("assets", "detail", null);

                    // The bitmap that a share may have stored on the asset is cleared before the
                    // asset is wrapped into an intent.
                    asset.cachedImage = null;
                    Intent intent = new Intent(mContext, AssetDetailActivity.class);

                    // A video opens the player only when the storage permission is granted; an
                    // image opens the detail screen with no permission check; an asset that is
                    // neither opens nothing.
                    if (asset.isVideo()) {
                        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                            Intent playerIntent = new Intent(mContext, VideoPlayerActivity.class);
                            playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            playerIntent.putExtra("ASSET_DETAIL", Parcels.wrap(asset));
                            mContext.startActivity(playerIntent);
                        } else {
                            // With no share listener set, the tap has no visible effect.
                            if (mAdapter.shareListener != null) {
                                mAdapter.shareListener.onNeedPermissions();
                            }
                        }
                    } else if (asset.isImage()) {
                        intent.putExtra("ASSET_DETAIL", Parcels.wrap(asset));
                        mContext.startActivity(intent);
                    }
                }
            });
        }

        if(isUserImage) {
            userImageGoToImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Zuapp.getInstance().trackEvent("user assets", "detail", null);

                    Intent intent = new Intent(mContext, AssetDetailActivity.class);
                    asset.cachedImage = null;
                    intent.putExtra("ASSET_DETAIL", Parcels.wrap(asset));
                    ((Activity) mContext).startActivity(intent);
                }
            });

            int totalVotes = asset.getVotesUp() + asset.getVotesDown();
            // Shown on every bind, since a recycled row may have hidden it for an asset with no votes.
            userImageMessageTextView.setVisibility(View.VISIBLE);
            // With zero votes no percentage can be taken, and this check keeps the division below
            // from running with a zero divisor; the result is credited to the admin instead.
            if(totalVotes > 0) {
                // Integer percentage of up-votes, truncated: 3 up and 1 down give 300 / 4 = 75,
                // while 2 up and 1 down give 200 / 3 = 66.
                int votesPercent = asset.getVotesUp() * 100 / totalVotes;
                userImageMessageTextView.setText(mContext.getString(R.string.with_voting, votesPercent));
            } else {
                userImageMessageTextView.setText(mContext.getString(R.string.by_admin));
            }

            // Hidden at the start of each bind; only the approved-and-published branches show it
            // again.
            userImageGoToImageButton.setVisibility(View.GONE);

            // An active asset is shown in green whether or not voting has finished: as approved
            // with the go-to button once published, and as queued for publishing before that. A
            // finished vote on an inactive asset is shown in red as disapproved.
            if(asset.isVotingDone() && asset.isActive()) {
                userImageStatusTextView.setTextColor(mContext.getResources().getColor(R.color.md_green_700));
                if(asset.isPublished()) {
                    userImageStatusTextView.setText(mContext.getString(R.string.approved));
                    userImageGoToImageButton.setVisibility(View.VISIBLE);
                } else {
                    userImageStatusTextView.setText(mContext.getString(R.string.queue_publishing));
                }
            } else if(asset.isVotingDone() && !asset.isActive()) {
                userImageStatusTextView.setTextColor(mContext.getResources().getColor(R.color.md_red_700));
                userImageStatusTextView.setText(mContext.getString(R.string.disapproved));
            } else if(!asset.isVotingDone() && asset.isActive()) {
                userImageStatusTextView.setTextColor(mContext.getResources().getColor(R.color.md_green_700));
                if(asset.isPublished()) {
                    userImageStatusTextView.setText(mContext.getString(R.string.approved));
                    userImageGoToImageButton.setVisibility(View.VISIBLE);
                } else {
                    userImageStatusTextView.setText(mContext.getString(R.string.queue_publishing));
                }
            } else {
                // Voting not finished and asset inactive: a voting state containing "accepted"
                // counts as still under vote and is shown in yellow, with the message hidden while
                // there are no votes. Any other state, null included, is shown in red as
                // disapproved by the admin.
                if(asset.getVotingState() != null && asset.getVotingState().contains("accepted") && !asset.isActive()) {
                    userImageStatusTextView.setTextColor(mContext.getResources().getColor(R.color.md_yellow_700));
                    userImageStatusTextView.setText(mContext.getString(R.string.voting));
                    if(totalVotes == 0) {
                        userImageMessageTextView.setVisibility(View.GONE);
                    }
                } else {
                    userImageStatusTextView.setTextColor(mContext.getResources().getColor(R.color.md_red_700));
                    userImageStatusTextView.setText(mContext.getString(R.string.disapproved));
                    userImageMessageTextView.setText(mContext.getString(R.string.by_admin));
                }

            }
        }


        // Reapplied on each bind from the flag stored in the constructor.
        if(hideComments) {
            this.commentsButton.setVisibility(View.GONE);
        } else {
            this.commentsButton.setVisibility(View.VISIBLE);
        }

        // Opens the detail screen without animation, but unlike the image tap it requires the
        // storage permission for images as well as for videos.
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Zuapp.getInstance().trackEvent("assets", "comments", null);

                Intent intent = new Intent(mContext, AssetDetailActivity.class);
                asset.cachedImage = null;
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("ASSET_DETAIL", Parcels.wrap(asset));
                    mContext.startActivity(intent);
                } else {
                    if (mAdapter.shareListener != null) {
                        mAdapter.shareListener.onNeedPermissions();
                    }
                }

            }
        });

        // Tapping the author opens a search for that username's assets. For an anonymous asset the
        // listener is removed, so a recycled row does not keep searching for a previous author.
        if (asset.getUser() != null) {
            authorArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Zuapp.getInstance().trackEvent("assets", "more of", asset.getUser().getUsername());

                    Intent intent = new Intent(mContext, SearchActivity.class);
                    intent.putExtra("SEARCH_QUERY", asset.getUser().getUsername());
                    intent.putExtra("SEARCH_BY_USERNAME", true);
                    mContext.startActivity(intent);
                }
            });
        } else {
            authorArea.setOnClickListener(null);
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shared flow for every share button: check permission, show the spinner, report
                // the share, put the displayed bitmap on the asset, then call share. With no bitmap
                // on screen (still loading, or another drawable such as an animated image)
                // cachedImage is null and the downloader fetches the image from its URL.
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    shareLoading.setVisibility(View.VISIBLE);
                    Log.d("SHARE", asset.getImageUrl());
                    if (mFavoriteListener != null) {
                        mFavoriteListener.itemShared(asset.getId());
                    }
                    asset.cachedImage = imageView.getDrawable() instanceof BitmapDrawable
                            ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                    share(asset, shareLoading, "custom");
                } else {
                    if (mAdapter.shareListener != null) {
                        mAdapter.shareListener.onNeedPermissions();
                    }
                }
            }
        });

        // Same flow as shareButton, tagged "whatsapp".
        shareWhatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    shareLoading.setVisibility(View.VISIBLE);
                    Log.d("SHARE", asset.getImageUrl());
                    if (mFavoriteListener != null) {
                        mFavoriteListener.itemShared(asset.getId());
                    }
                    asset.cachedImage = imageView.getDrawable() instanceof BitmapDrawable
                            ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                    share(asset, shareLoading, "whatsapp");
                } else {
                    if (mAdapter.shareListener != null) {
                        mAdapter.shareListener.onNeedPermissions();
                    }
                }
            }
        });

        // Same flow as shareButton, tagged "facebook".
        shareFbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    shareLoading.setVisibility(View.VISIBLE);
                    Log.d("SHARE", asset.getImageUrl());
                    if (mFavoriteListener != null) {
                        mFavoriteListener.itemShared(asset.getId());
                    }
                    asset.cachedImage = imageView.getDrawable() instanceof BitmapDrawable
                            ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                    share(asset, shareLoading, "facebook");
                } else {
                    if (mAdapter.shareListener != null) {
                        mAdapter.shareListener.onNeedPermissions();
                    }
                }
            }
        });

        // Same flow, tagged "telegram".
        shareTelegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    shareLoading.setVisibility(View.VISIBLE);
                    Log.d("SHARE", asset.getImageUrl());
                    if (mFavoriteListener != null) {
                        mFavoriteListener.itemShared(asset.getId());
                    }
                    asset.cachedImage = imageView.getDrawable() instanceof BitmapDrawable
                            ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                    share(asset, shareLoading, "telegram");
                } else {
                    if (mAdapter.shareListener != null) {
                        mAdapter.shareListener.onNeedPermissions();
                    }
                }
            }
        });

        // Same flow, tagged "instagram". Whether this button exists depends on showAllo.
        shareInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    shareLoading.setVisibility(View.VISIBLE);
                    Log.d("SHARE", asset.getImageUrl());
                    if (mFavoriteListener != null) {
                        mFavoriteListener.itemShared(asset.getId());
                    }
                    asset.cachedImage = imageView.getDrawable() instanceof BitmapDrawable
                            ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                    share(asset, shareLoading, "instagram");
                } else {
                    if (mAdapter.shareListener != null) {
                        mAdapter.shareListener.onNeedPermissions();
                    }
                }
            }
        });

        // Same flow as "custom". The button is hidden in the constructor.
        shareMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(mContext, WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    shareLoading.setVisibility(View.VISIBLE);
                    Log.d("SHARE", asset.getImageUrl());
                    if (mFavoriteListener != null) {
                        mFavoriteListener.itemShared(asset.getId());
                    }
                    asset.cachedImage = imageView.getDrawable() instanceof BitmapDrawable
                            ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                    share(asset, shareLoading, "custom");
                } else {
                    if (mAdapter.shareListener != null) {
                        mAdapter.shareListener.onNeedPermissions();
                    }
                }
            }
        });

        // The button's selected state is taken as whether the asset is already a favorite. A click
        // flips that state, updates the stored favorites through App, and then tells the listener,
        // passing the id as a string to both. The analytics event is recorded only when a listener
        // is set.
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Boolean isAdded = view.isSelected();
                String id = String.valueOf(asset.getId());

                if (isAdded) {
                    view.setSelected(false);
                    App.getInstance(adapter.getContext()).removeFavorite(id);
                    if(mFavoriteListener != null) {
                        mFavoriteListener.removedFavorite(id);
                        Zuapp.getInstance().trackEvent("favorites", "remove", null);
                    }
                } else {
                    view.setSelected(true);
                    App.getInstance(adapter.getContext()).addFavorite(id);
                    if(mFavoriteListener != null) {
                        mFavoriteListener.addedFavorite(id);
                        Zuapp.getInstance().trackEvent("favorites", "add", null);
                    }
                }
            }
        });
    }

    /**
     * Records the share under the target tag, then starts the downloader that matches the asset
     * type, giving it the tag and the progress bar. The type check reads the asset parameter for
     * images but mAsset for videos, and the downloader always receives mAsset, the asset from the
     * latest bind.
     */
    private void share(Asset asset, ProgressBar shareLoading, String shareWhere) {
        Zuapp.getInstance().trackEvent("share", shareWhere, null);
        if(asset.isImage()) {
            new ImageDownloader(mAdapter, mAsset, mContext, shareWhere).download(shareLoading);
        } else if(mAsset.isVideo()) {
            new VideoDownloader(mAdapter, mAsset, mContext, shareWhere).download(shareLoading);
        }
    }
}
