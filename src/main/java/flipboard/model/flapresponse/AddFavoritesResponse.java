package flipboard.model.flapresponse;

/**
 * The reply to adding favourites: on failure, the list as the server has it and whether the
 * limit was reached.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public FavoritesResponse favorites;
    public boolean maxReached;
}
