package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * An invitation to contribute to a magazine: the magazine, the token that accepts it, and who
 * sent it.
 */
public class Invite extends BaseModel {
    public String magazineTarget;
    public String inviteToken;
    public String title;
    public String authorDisplayName;
    public Image authorImage;
}
