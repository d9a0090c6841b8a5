package flipboard.model;

import flipboard.iterators.BaseModel;

import java.util.List;

/**
 * A service the user is signed in to, as the server describes it.
 */
public class UserService extends BaseModel {
    public String service;
    public String userid;
    public String screenname;
    public String name;
    public String email;
    public String profileImageUrl;
    public boolean subscriber;
    public boolean fullAccess;
    public boolean privateProfile;
    public String description;
    /** The web pages of the account, such as its settings. */
    public List<WebLink> webLinks;

    public String getScreenname() {
        return screenname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
