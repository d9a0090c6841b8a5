package flipboard.service;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.Image;
import flipboard.model.UserService;

/**
 * The user's account with one service.
 */
public class Account implements ContentDrawerListItem {
    public final UserService profile;

    public Account(UserService profile) {
        this.profile = profile;
    }

    /**
     * Services whose articles sit behind a subscription, as the config marks them.
     */
    public static boolean isPaywallService(String service) {
        return service != null && FlipboardManager.instance().getConfigService(service).isSubscriptionService;
    }

    public String getService() {
        return profile.service;
    }

    public String getUserId() {
        return profile.userid;
    }

    public String getName() {
        return profile.name;
    }

    public void setName(String name) {
        profile.name = name;
    }

    /** The user's name with the service, which is also the screen name. */
    public String getUsername() {
        return profile.screenname;
    }

    public void setUsername(String username) {
        profile.screenname = username;
    }

    public String getScreenName() {
        return profile.screenname;
    }

    public String getEmail() {
        return profile.email;
    }

    public void setAvatarUrl(String url) {
        profile.profileImageUrl = url;
    }

    public UserService getProfile() {
        return profile;
    }

    /** The profile picture, or null when the service gave none. */
    public Image getAvatar() {
        return profile.profileImageUrl == null ? null
                : new Image(profile.profileImageUrl, null, null, null, null, 0, 0, null, null, null, true);
    }

    public String getIcon() {
        return profile.profileImageUrl;
    }

    public boolean isLinkedTo(String service, String userid) {
        return service != null && service.equals(profile.service) && userid != null && userid.equals(profile.userid);
    }

    public boolean isSubscriber() {
        return profile.subscriber;
    }

    public boolean hasFullAccess() {
        return profile.fullAccess;
    }
}
