package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * An ad the ad server placed in a feed.
 */
public class Ad extends BaseModel {
    public static final String TYPE_FULL_PAGE = "full_page";
    public static final String TYPE_NATIVE = "native";

    public String ad_id;
    public String ad_type;
    public FeedItem item;
    public BrandSafetyKeys brand_safety_keys;
    /** Whether a click opens the ad's link in whatever app handles it, instead of in the app. */
    public boolean deeplink_clicks;
    public AdMetricValues metric_values;
    /** The page of an article the ad goes on, and the pages that must pass after the last ad. */
    public int page;
    public int min_pages_before_shown;
    /** The ad's full-page images. */
    public java.util.List<Asset> assets;

    /** A full-page image of an ad. */
    public static class Asset {
        public String url;
    }

    /** A video an ad plays. */
    public static class VideoInfo {
        public String url;
        public AdMetricValues metric_values;
        public boolean vertical;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public boolean isFullPage() {
        return TYPE_FULL_PAGE.equals(ad_type);
    }

    public boolean isNative() {
        return TYPE_NATIVE.equals(ad_type);
    }
}
