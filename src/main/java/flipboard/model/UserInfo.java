package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The server's reply to a login or an account update: the user and its services and magazines.
 */
public class UserInfo extends FlipboardBaseResponse {
    public String userid;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
}
