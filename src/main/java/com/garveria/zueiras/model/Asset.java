package com.garveria.zueiras.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;

import org.parceler.Parcel;
import org.parceler.Transient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An image or video of the app, as the API sends it. A video has a video URL; an image has none.
 */
@Parcel
public class Asset {

    private static final List<String> IMAGE_FORMATS = Arrays.asList("png", "jpg", "jpeg", "gif");
    private static final List<String> VIDEO_FORMATS = Arrays.asList("mp4");

    int id;
    String imageUrl;
    String videoUrl;
    String adText;
    String adExternalLink;
    int hits;
    int commentsCount;
    int likesCount;
    int dislikesCount;
    AppUser user;
    Date datePublishedAt;
    int votesUp;
    int votesDown;
    boolean votingDone;
    boolean active;
    boolean published;
    String votingState;
    List<String> keywords;
    List<String> tags = new ArrayList<>();
    String approvalMethod;
    int percentageApproval;

    /** Local rate of this device's user: -1 disliked, 0 none, 1 liked. Not sent by the server. */
    int userRate;

    /**
     * The bitmap on screen, kept for sharing. Neither parcelled nor put in JSON.
     */
    @Transient
    public transient Bitmap cachedImage;

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getAdText() {
        return adText;
    }

    public String getAdExternalLink() {
        return adExternalLink;
    }

    /** Number of shares. */
    public int getHits() {
        return hits;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getDislikesCount() {
        return dislikesCount;
    }

    /** The author, or null for an anonymous asset. */
    public AppUser getUser() {
        return user;
    }

    public Date getDatePublishedAt() {
        return datePublishedAt;
    }

    public int getVotesUp() {
        return votesUp;
    }

    public int getVotesDown() {
        return votesDown;
    }

    public boolean isVotingDone() {
        return votingDone;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPublished() {
        return published;
    }

    /** "voting", "accepted" or "rejected". */
    public String getVotingState() {
        return votingState;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<String> getTags() {
        return tags;
    }

    /** "admin" or "voting". */
    public String getApprovalMethod() {
        return approvalMethod;
    }

    public int getPercentageApproval() {
        return percentageApproval;
    }

    public int getUserRate() {
        return userRate;
    }

    public void setUserRate(int userRate) {
        this.userRate = userRate;
    }

    public boolean isVideo() {
        return videoUrl != null;
    }

    public boolean isImage() {
        return !isVideo();
    }

    /**
     * Likes the asset, or removes the like when it is already liked. A dislike is replaced by the
     * like. The counts change at once and the server is told in the background.
     */
    public void toggleLike(Context context) {
        AssetService service = ServiceGenerator.createService(AssetService.class);
        String app = Zuapp.getInstance().getAppId();

        if (userRate == 1) {
            userRate = 0;
            likesCount--;
            send(service.removeLike(app, id));
            return;
        }

        if (userRate == -1) {
            dislikesCount--;
            send(service.removeDislike(app, id));
        }
        userRate = 1;
        likesCount++;
        send(service.like(app, id));
    }

    /**
     * Dislikes the asset, or removes the dislike when it is already disliked. A like is replaced
     * by the dislike. The counts change at once and the server is told in the background.
     */
    public void toggleDislike(Context context) {
        AssetService service = ServiceGenerator.createService(AssetService.class);
        String app = Zuapp.getInstance().getAppId();

        if (userRate == -1) {
            userRate = 0;
            dislikesCount--;
            send(service.removeDislike(app, id));
            return;
        }

        if (userRate == 1) {
            likesCount--;
            send(service.removeLike(app, id));
        }
        userRate = -1;
        dislikesCount++;
        send(service.dislike(app, id));
    }

    /** The answer is not needed: the local counts are already updated. */
    private static void send(Call<Boolean> call) {
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
            }
        });
    }

    /**
     * Path of the file where this asset's video is cached ("video_<id>.mp4" in the external cache
     * dir, or in the internal one when there is no external storage).
     */
    public String getCachedVideoFile(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, "video_" + id + ".mp4").getAbsolutePath();
    }

    /**
     * Returns the asset with the given id, or null when the list has none.
     */
    public static Asset findById(List<Asset> assets, int id) {
        for (Asset asset : assets) {
            if (asset.getId() == id) {
                return asset;
            }
        }
        return null;
    }

    /**
     * Takes a lower-case MIME type ("image/png") or file extension ("png").
     */
    public static boolean validImageFormat(String format) {
        if (format.startsWith("image/")) {
            format = format.substring("image/".length());
        }
        return IMAGE_FORMATS.contains(format);
    }

    /**
     * Takes a lower-case MIME type ("video/mp4") or file extension ("mp4").
     */
    public static boolean validVideoFormat(String format) {
        if (format.startsWith("video/")) {
            format = format.substring("video/".length());
        }
        return VIDEO_FORMATS.contains(format);
    }
}
