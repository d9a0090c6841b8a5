package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.iterators.BaseModel;

/**
 * Likes, shares and comments of items, as the server counts them.
 */
public class CommentaryResult extends BaseModel {
    public List<Item> items;

    public static class Item extends BaseModel {
        public String id;
        public List<Commentary> commentary = new ArrayList<>();
        public int commentCount;
        /** Seconds the activity stays fresh. */
        public long ttl;
        public List<Metric> profileMetrics;
        /** Asks for the next page of comments; null on the last page. */
        public String pageKey;

        public static Item make() {
            return new Item();
        }
    }
}
