package flipboard.model;

import java.util.List;

import flipboard.iterators.BaseModel;

/**
 * An ad the ad server placed in a feed.
 */
public class Ad extends BaseModel {
    public static final String TYPE_FULL_PAGE = "full_page";
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_NO_AD = "no_ad";

    public String ad_id;
    public String ad_type;
    public FeedItem item;
    public BrandSafetyKeys brand_safety_keys;
    /** Whether a click opens the ad's link in whatever app handles it, instead of in the app. */
    public boolean deeplink_clicks;
    public AdMetricValues metric_values;
    /** How many items of the feed come before the ad at the least. */
    public int min_pages_before_shown;
    /** Where the advertiser's brand-safety keys are fetched from. */
    public String brandsafety;
    /** The Facebook placement of a "native_facebook" ad. */
    public String placement_id;
    public String click_value;
    public List<String> click_tracking_urls;
    public List<String> impression_tracking_urls;
    public String impression_value;
    public List<VendorVerification> vendor_verification_scripts;
    public boolean opensdk_preembedded;
    /** What the ad asked DFP for, kept for the pre-tagging request. */
    public transient AdHints pretaggingAdHints;
    public transient List<DfpAdSize> pretaggingAdSizes;
    public transient List<String> pretaggingCategoryExclusionValues;
    /** The page of an article the ad goes on. */
    public int page;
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

    public String getImpressionValue() {
        return impression_value;
    }

    public void setPretaggingAdHints(AdHints adHints) {
        pretaggingAdHints = adHints;
    }

    public void setPretaggingAdSizes(List<DfpAdSize> sizes) {
        pretaggingAdSizes = sizes;
    }

    public void setPretaggingCategoryExclusionValues(List<String> values) {
        pretaggingCategoryExclusionValues = values;
    }

    /** An ad the app can show: it carries an item, or is the no-ad placeholder. */
    public boolean isValid() {
        return item != null || TYPE_NO_AD.equals(ad_type);
    }

    /** An ad another network fills: Facebook, or DFP through its unit. */
    public boolean isThirdPartyNetworkAd() {
        return "native_facebook".equals(ad_type) || (item != null && (item.isNativeAdx() || item.isMraidAdx() || item.isDfpRedirect()));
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
