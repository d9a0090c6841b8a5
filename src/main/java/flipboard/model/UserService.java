package flipboard.model;

import flipboard.iterators.BaseModel;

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

    public String getScreenname() {
        return screenname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
