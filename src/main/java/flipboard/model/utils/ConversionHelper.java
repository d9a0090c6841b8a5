package flipboard.model.utils;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.model.Magazine;

/**
 * Turns one model into another.
 */
public final class ConversionHelper {
    private ConversionHelper() {
    }

    /**
     * The magazines that the items of a sidebar group stand for; null for no items.
     */
    public static List<Magazine> feedItemListToMagazineList(List<FeedItem> items) {
        if (items == null) {
            return null;
        }
        List<Magazine> magazines = new ArrayList<>();
        for (FeedItem item : items) {
            Magazine magazine = new Magazine();
            magazine.remoteid = item.remoteid;
            magazine.title = item.title;
            magazine.description = item.description;
            magazine.feedType = item.feedType;
            magazine.service = item.service;
            magazine.image = item.image;
            magazines.add(magazine);
        }
        return magazines;
    }
}
