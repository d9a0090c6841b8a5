/*
 * Checks a URL-lengthening response and opens its result. Flipboard-scheme URLs go to
 * FlipboardUrlHandler with the given feed and intent, and any other URL goes to an ACTION_VIEW
 * activity.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

public final class UrlLengthenHelper {

    /**
     * Success alone is not enough; the result and its URL must also be non-null.
     */
    public static boolean isLengthenSuccessful(LengthenURLResponse response) {
        return (response != null && response.success && response.result != null && response.result.url != null);
    }

    public static void openLengthenedUrl(Context context, LengthenURLResponse.Result result,
            String feed, Intent intent) {
        Uri uri = Uri.parse(result.url);
        String scheme = uri.getScheme();
        if (scheme.equals("flipboard")) {
            FlipboardUrlHandler.handleUrl(context, uri, feed, intent);
        } else {
            // The intent argument is replaced here, so the caller's intent is used only for
            // flipboard URLs.
            intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            context.startActivity(intent);
        }
    }

}
