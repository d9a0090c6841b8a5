/*
 * Routes link taps and resource requests for an article WebView. shouldOverrideUrlLoading sends
 * internal-scheme links to handleCustomScheme, handleAppAction, a mail intent or
 * FlipboardUrlHandler. Other schemes go to intent resolution or ActivityUtils.openUri, and are
 * always consumed. Remaining links become video launches, installed-app intents, or plain WebView
 * loads. shouldInterceptRequest can answer requests from the image loader or the network cache,
 * and tallies served bytes per content kind. isFirstLoad stays true until the first onPageFinished
 * and decides whether a navigation reports onExternalNavigation and whether a finished page
 * reports onHistorySize or listener.onAccept.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.DialogUtils;
import flipboard.gui.FLWebView;
import flipboard.io.AdBlocker;
import flipboard.model.FeedItem;
import flipboard.service.ConfigHolder;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemHelper;
import flipboard.toolbox.ActivityUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

public class ArticleWebViewClient extends WebViewClient {

    /**
     * onPageFinished calls onAccept when a later load ends on a URL other than the item's source
     * or AMP URL; onDecline is never called in this class.
     */
    public interface PageCallbacks {
        void onAccept();

        void onDecline();
    }

    public static final Log LOG = Log.get("FLWebViewClient");

    protected Context context;
    private final FeedItem feedItem;
    /**
     * Read from config once at construction; lets shouldInterceptRequest try the cache path even
     * while online.
     */
    private final boolean allowPreloadedContent;
    /**
     * When true, image URLs take the cache path through ImageManager even while online.
     */
    private final boolean allowSharingImageData;
    /**
     * When true, hosts that AdBlocker reports as blocked get an empty response and are not
     * fetched.
     */
    public boolean offlineCacheEnabled = false;
    /**
     * Always true from the constructor; gates the error dialogs in the mailto branch and in
     * onReceivedError.
     */
    private boolean showErrors;
    /**
     * Cleared by the first onPageFinished, so only navigations during the initial page can trigger
     * onExternalNavigation.
     */
    private boolean isFirstLoad = true;
    /**
     * Used with find(), so a match anywhere counts: a youtube.com/watch?v= URL, or a vimeo.com/
     * URL with a digit after the slash, such as vimeo.com/12345.
     */
    private static final Pattern VIDEO_URL_PATTERN = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Matched against a path segment such as flipmag-abc.js; the dots are unescaped, so each
     * matches any character.
     */
    private static final Pattern FLIPMAG_SCRIPT_PATTERN = Pattern.compile("flipmag-.*.js");

    public PageCallbacks listener;

    public ArticleWebViewClient(Context context, FeedItem item) {
        this.context = context;
        this.showErrors = true;
        this.feedItem = item;
        this.allowPreloadedContent = ConfigHolder.getConfig().getAllowUsingPreloadedArticleContent();
        this.allowSharingImageData = ConfigHolder.getConfig().getAllowSharingImageData();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        if (urlString.startsWith("file://")) {
            return true;
        }
        Uri uri = Uri.parse(urlString);
        final String scheme = uri.getScheme();
        // Only internal schemes reach the video and app checks below; every other scheme ends in
        // the else branch, which always returns true.
        boolean internalOverride = FLWebView.internalSchemes.contains(scheme);
        boolean consumeEvent = false;
        if (internalOverride) {
            if (urlString.startsWith("flipmag:")) {
                // Runs FLBridge.setReady(true) in the page, then passes the text after the prefix,
                // so flipmag:share hands path "share" to handleCustomScheme.
                ActivityUtils.runJavascript(view, "FLBridge.setReady(true);");
                try {
                    handleCustomScheme(urlString.substring("flipmag:".length()), uri, view);
                } catch (UnsupportedEncodingException e) {
                    Log.mainLog.errorThrowable(e);
                }
                return true;
            } else if (urlString.startsWith("flipboard:")) {
                ActivityUtils.runJavascript(view, "FLBridge.setReady(true);");

                try {
                    handleAppAction(urlString.substring("flipboard:".length()), uri, view);
                } catch (UnsupportedEncodingException e) {
                    Log.mainLog.errorThrowable(e);
                }
                return true;
            } else if (urlString.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/html");
                intent.setData(Uri.parse(urlString));
                // The mail app starts only if some activity resolves the intent; otherwise an
                // error dialog appears when showErrors is set.
                if (ActivityUtils.canResolve(context, intent)) {
                    context.startActivity(intent);
                } else if (showErrors) {
                    DialogUtils.showMessage((FlipboardActivity) context, context.getString(R.string.activity_to_resolve_email_intent_not_found));
                }
                return true;
            } else if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
                return true;
            }
        } else {
            if ("intent".equals(scheme)) {
                try {
                    // Clearing component and selector and adding BROWSABLE keeps resolution
                    // implicit and limited to activities that accept browsable links.
                    Intent intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (ActivityUtils.canResolve(context, intent)) {
                        context.startActivity(intent);
                        consumeEvent = true;
                    } else {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (URLUtil.isNetworkUrl(fallbackUrl)) {
                            // With no app to handle it, an http or https browser_fallback_url loads
                            // in this same view.
                            view.loadUrl(fallbackUrl);
                            consumeEvent = true;
                        }
                    }

                } catch (URISyntaxException e) {
                    Log.mainLog.errorThrowable(e);
                    // A malformed intent URI is logged, shown as a dialog, and still consumed by
                    // the return below.
                    DialogUtils.showMessage((FlipboardActivity) context, context.getString(R.string.activity_to_resolve_intent_not_found));
                }
            } else if (FLWebView.externalSchemes.contains(scheme)) {
                ActivityUtils.openUri(context, uri);
                consumeEvent = true;
            }

            // On the first load an unhandled non-http link reports onExternalNavigation; the
            // startsWith("http") test excludes both http and https.
            if (!consumeEvent && isFirstLoad && (scheme == null || !scheme.startsWith("http"))) {
                onExternalNavigation();
            }
            return true;
        }

        // Not an internal link
        if (VIDEO_URL_PATTERN.matcher(urlString).find()) {
            // Both ids are null when there is no item, and the section id is also null when the
            // item has no section.
            String itemSectionId = feedItem != null && feedItem.section != null ? feedItem.section.remoteid : null;
            String itemId = feedItem != null ? feedItem.id : null;
            VideoLauncher.INSTANCE.openVideo(((FlipboardActivity) context), itemSectionId, itemId, urlString, "detail");
            return true;
        }
        // Asks ActivityUtils.findAppIntent for an app intent for the URL, passing the
        // view_with_app string and the config's app blacklist.
        final Intent viewIntent = ActivityUtils.findAppIntent(context, urlString, FlipboardManager.getInstance().getContext().getString(R.string.view_with_app), ConfigHolder.getConfig().getWebViewAppIntentBlacklist());
        if (viewIntent != null) {
            try {
                // found intent to continue, continue
                context.startActivity(viewIntent);
                // Opening an app during the first load is reported the same way as other external
                // navigation.
                if (isFirstLoad) {
                    onExternalNavigation();
                }
                return true;
            } catch (Exception e1) {
                // If the app fails to start, the method returns false and the WebView loads the
                // URL itself.
                e1.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Each resource URL, and in onPageStarted each page URL, goes to the network tracker.
        FlipboardManager.getInstance().getNetworkTracker().trackNetworkUrl(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getNetworkTracker().trackNetworkUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String originalUrl = view.getOriginalUrl();
        if (isFirstLoad) {
            // The first finish reports the back/forward list size and never notifies the listener.
            WebBackForwardList list = view.copyBackForwardList();
            if (list != null) {
                onHistorySize(list.getSize());
            }
        } else if (originalUrl != null && feedItem != null && !originalUrl.equals(feedItem.sourceURL) && !originalUrl.equals(feedItem.getSourceAMPURL())) {
            listener.onAccept();
        }
        isFirstLoad = false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LOG.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
        // With showErrors off the error is only logged and the failed page stays as it is.
        if (!showErrors) {
            return;
        }
        // Show error page
        view.loadUrl("about:blank");
        // The dialog says either that no network is available or to try again later, depending on
        // the network monitor.
        if (!FlipboardManager.getInstance().getNetworkMonitor().isNetworkEnabled()) {
            DialogUtils.showMessage((FlipboardActivity) context, context.getResources().getString(R.string.network_not_available));
        } else {
            DialogUtils.showMessage((FlipboardActivity) context, context.getResources().getString(R.string.please_try_again_later));
        }
    }

    public void onHistorySize(int size) {
        // Subclasses may override
    }

    /**
     * The result is ignored: shouldOverrideUrlLoading consumes flipmag: URLs whatever this
     * returns.
     */
    public boolean handleCustomScheme(String path, Uri uri, WebView view) throws UnsupportedEncodingException {
        return false;
    }

    public boolean handleAppAction(String path, Uri uri, WebView view) throws UnsupportedEncodingException {
        // path is the text after "flipboard:", so flipboard:request-app-sign-out starts the
        // log-out activity by class name.
        if ("request-app-sign-out".equals(path)) {
            context.startActivity(new Intent().setClassName(context, "flipboard.activities.LogOutActivity"));
            return true;
        }

        String from = "articleDetailView";
        // The navigation source defaults to articleDetailView unless the URI has a non-empty from
        // query parameter.
        if (uri != null && !TextUtils.isEmpty(uri.getQueryParameter("from"))) {
            from = uri.getQueryParameter("from");
        }
        return FlipboardUrlHandler.handleUrl(context, uri, from, null);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
        WebResourceResponse resourceResponse = null;
        HttpUrl url = null;
        try {
            // HttpUrl.parse gives null for URLs it cannot parse, and a null URL skips the ad block
            // and the cache lookups.
            url = HttpUrl.parse(urlString);
        } catch (Throwable t) {
            CrashLogger.logNonFatal(t, null);
        }

        if (offlineCacheEnabled && url != null && AdBlocker.isBlockedHost(url.host())) {
            return AdBlocker.createBlankResponse();
        }

        // The cache path runs when preloading is allowed, when the network is unusable, or for an
        // image URL when image sharing is allowed.
        boolean readOffline = !FlipboardManager.getInstance().getNetworkMonitor().isNetworkUsable();
        boolean isImageCacheEnabled = allowSharingImageData && url != null && isImageUrl(url);
        if (allowPreloadedContent || readOffline || isImageCacheEnabled) {
            try {
                if (url != null) {
                    List<String> pathSegments = url.pathSegments();
                    if (pathSegments != null && !pathSegments.isEmpty()) {
                        String lastSegment = pathSegments.get(pathSegments.size() - 1);
                        // Online, a magazine script records its URL; offline, the request is
                        // redirected to the last recorded URL, or to itself if none was saved.
                        if (FLIPMAG_SCRIPT_PATTERN.matcher(lastSegment).matches()) {
                            // Save the most recent magazine script
                            if (FlipboardManager.getInstance().getNetworkMonitor().isNetworkUsable()) {
                                FlipboardManager.getInstance().getPreferences().edit().putString("latest_flipmag_url", url.toString()).apply();
                            } else {
                                // If we are offline we should return the latest js url seen
                                String latestUrl = FlipboardManager.getInstance().getPreferences().getString("latest_flipmag_url", url.toString());
                                url = HttpUrl.parse(latestUrl);
                            }
                        }
                    }
                }

                if (url != null) {
                    String mimeType = null;
                    byte[] bytes = null;
                    String encoding = null;
                    Pair<byte[], MediaType> response = null;
                    // Images come from the image loader and everything else from the network
                    // cache; each returns bytes with a media type.
                    if (isImageUrl(url)) {
                        // get data using image loaders
                        response = ImageManager.INSTANCE.createBuilder(context).load(url.toString()).fetchResponse();
                    } else {
                        // otherwise look it up through the network cache
                        response = NetworkCache.INSTANCE.fetchBytes(url.toString());
                    }
                    if (response != null) {
                        bytes = response.first;
                        if (response.second != null) {
                            // The MIME type is type/subtype, so text and html give text/html;
                            // encoding stays null when no charset is given.
                            mimeType = response.second.type();
                            if (response.second.subtype() != null && mimeType != null) {
                                mimeType += "/" + response.second.subtype();
                            }
                        }

                        if (response.second != null) {
                            Charset charSet = response.second.charset(null);
                            if (charSet != null) {
                                encoding = charSet.name();
                            }
                        }
                    }

                    // Only non-empty bodies with a known type are served; anything else falls back
                    // to the WebView's own request handling.
                    if (bytes != null && mimeType != null && bytes.length > 0) {
                        AtomicInteger counter;
                        AtomicLong bytesCounter;
                        // Checks run in order: image type first, then a flipmag item, then an RSS
                        // item, else other. A 2048-byte PNG adds 1 to imageCount and 2048 to
                        // imageBytes.
                        if (mimeType.startsWith("image")) {
                            counter = ItemHelper.imageCount;
                            bytesCounter = ItemHelper.imageBytes;
                        } else if (feedItem != null && feedItem.isFlipmagItem()) {
                            counter = ItemHelper.flipmagCount;
                            bytesCounter = ItemHelper.flipmagBytes;
                        } else if (feedItem != null && feedItem.isRssItem()) {
                            counter = ItemHelper.rssCount;
                            bytesCounter = ItemHelper.rssBytes;
                        } else {
                            counter = ItemHelper.otherCount;
                            bytesCounter = ItemHelper.otherBytes;
                        }
                        counter.incrementAndGet();
                        bytesCounter.addAndGet(bytes.length);
                        resourceResponse = new WebResourceResponse(
                                mimeType, encoding, new ByteArrayInputStream(bytes));
                    }
                }
            } catch (Throwable t) {
                // Any failure on the cache path is logged as non-fatal, and the request falls back
                // to a normal load.
                CrashLogger.logNonFatal(t, null);
            }
        }
        return resourceResponse == null ? super.shouldInterceptRequest(view, urlString) : resourceResponse;
    }

    public void onExternalNavigation() {
        // Subclasses to override if necessary
    }

    private static boolean isImageUrl(HttpUrl url) {
        String path = url.encodedPath();
        // Only the encoded path is checked, case-sensitively: /a.png matches, while /a.PNG and a
        // query ending in .png do not.
        return (path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif"));
    }
}
