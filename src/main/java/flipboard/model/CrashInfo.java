/*
 * Records context for crash reports: the last screen, item and section, a rolling list of the 50
 * most recent network request URLs and a rolling trail of 20 breadcrumbs, each new entry also
 * handed to Crashlytics.a.
 */
package flipboard.model;

import com.crashlytics.android.Crashlytics;

import flipboard.iterators.BaseModel;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends BaseModel {
    public String lastEnteredScreen;
    public String lastItemId;
    public String lastItemSectionId;
    public String lastItemSourceUrl;
    public String lastSectionId;
    public final Breadcrumbs breadcrumbs = new Breadcrumbs();
    public final LinkedList<String> networkRequestUrls = new LinkedList<String>();

    public void trackNetworkUrl(String url) {
        // Locked on the list so two concurrent callers cannot both see 49 entries, skip the poll
        // and grow it past 50.
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= 50) {
                networkRequestUrls.poll();
            }
            networkRequestUrls.offer(url);
            Crashlytics.a(url);
        }
    }

    /** Tracks each subscription of a request under tag, as its network request. */
    public <T> rx.Observable.Transformer<T, T> forTag(String tag) {
        return observable -> observable.doOnSubscribe(() -> trackNetworkUrl(tag));
    }

    public static class Breadcrumbs extends BaseModel {
        public final Queue<String> crumbs = new LinkedList<String>();

        public void add(String crumb) {
            // Bounded like the URL list, oldest crumb dropped first, but without a lock.
            if (crumbs.size() >= 20) {
                crumbs.poll();
            }
            crumbs.offer(crumb);
            Crashlytics.a(crumb);
        }
    }

    public static String getUserIdForCrash() {
        // Prefers the screen name of the account under that service id, otherwise the user's
        // userId; getUser() must not return null.
        User user = FlipboardManager.instance().getUser();
        Account account = user.getAccount("flipboard");
        if (account != null) {
            return account.profile.getScreenname();
        }
        return user.userId;
    }
}
