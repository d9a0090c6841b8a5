package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSection;

/**
 * The user's favourite sections, with the version of the list.
 */
public class FavoritesResponse extends FlipboardBaseResponse {
    public List<FeedSection> results;
    public int version;
}
