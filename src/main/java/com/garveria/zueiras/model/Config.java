package com.garveria.zueiras.model;

import com.garveria.zueiras.network.ServiceGenerator;
import com.google.gson.JsonParseException;

/**
 * Remote configuration of ads and features. The defaults apply to keys the server leaves out and
 * to a new Config: no ads, comments, keywords and related assets shown.
 */
public class Config {

    private int resumeCount;
    private long adMinTime;
    private String adNetwork;
    private AdInterstitialConfig adInterstitialConfig;
    private String rankingMessagePt = "";
    private String rankingMessageEs = "";
    private String rankingMessageEn = "";
    private String facebookPagePt = "https://www.facebook.com/";
    private String facebookPageEs = "https://www.facebook.com/";
    private String facebookPageEn = "https://www.facebook.com/";
    private boolean enableRelated = true;
    private boolean showComments = true;
    private boolean showKeywords = true;
    private boolean showKeywordsAdder = true;
    private boolean enableAdsFirstHit;
    private int nativeAdsFirstHitOdds = 1;
    private int videoMaxSizeMb = 20;

    /**
     * When to show an interstitial after "load more".
     */
    public static class AdInterstitialConfig {
        private boolean afterLoadMoreEnabled;
        private int afterLoadMorePages;

        public boolean isAfterLoadMoreEnabled() {
            return afterLoadMoreEnabled;
        }

        /** The page whose loading shows the ad. */
        public int getAfterLoadMorePages() {
            return afterLoadMorePages;
        }
    }

    /** Every how many resumes an interstitial is shown; 0 never. */
    public int getResumeCount() {
        return resumeCount;
    }

    /** Minimum seconds between two ads. */
    public long getAdMinTime() {
        return adMinTime;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    /** May be null: no interstitials after "load more". */
    public AdInterstitialConfig getAdInterstitialConfig() {
        return adInterstitialConfig;
    }

    public String getRankingMessagePt() {
        return rankingMessagePt;
    }

    public String getRankingMessageEs() {
        return rankingMessageEs;
    }

    public String getRankingMessageEn() {
        return rankingMessageEn;
    }

    public String getFacebookPagePt() {
        return facebookPagePt;
    }

    public String getFacebookPageEs() {
        return facebookPageEs;
    }

    public String getFacebookPageEn() {
        return facebookPageEn;
    }

    public boolean getEnableRelated() {
        return enableRelated;
    }

    public boolean getShowComments() {
        return showComments;
    }

    public boolean getShowKeywords() {
        return showKeywords;
    }

    public boolean showKeywordsAdder() {
        return showKeywordsAdder;
    }

    public boolean getEnableAdsFirstHit() {
        return enableAdsFirstHit;
    }

    /** A native ad comes first in one of this many lists. */
    public int getNativeAdsFirstHitOdds() {
        return nativeAdsFirstHitOdds;
    }

    /** Largest upload, in megabytes. */
    public int getVideoMaxSizeMb() {
        return videoMaxSizeMb;
    }

    public String toJson() {
        return ServiceGenerator.gson().toJson(this);
    }

    /**
     * Returns null for null or unparseable JSON.
     */
    public static Config fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return ServiceGenerator.gson().fromJson(json, Config.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
