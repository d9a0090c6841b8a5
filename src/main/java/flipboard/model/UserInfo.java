package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The server's reply to a login or an account update: the user and its services and magazines.
 */
public class UserInfo extends FlipboardBaseResponse {
    public String userid;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
    public String displaymessage;
    /** On failure, what the error code means more closely (3111: the account is disabled). */
    public int errorsubcode;
    public boolean privateProfile;
    /** Whether the user already has a table of contents: an existing account, not a new one. */
    public boolean hasToc;
    /** The A/B test groups the user is in, by experiment. */
    public Map<String, String> experiments;
    /** The user's info, when the reply nests it. */
    public UserInfo userInfo;

    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }
}
