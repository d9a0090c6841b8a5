package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a service's list of sections, with the key of the next page, if any.
 */
public class SectionListResult extends FlipboardBaseResponse {
    public List<SectionListItem> items;
    public String pageKey;

    public List<ContentDrawerListItem> getItems() {
        return items == null ? null : new ArrayList<ContentDrawerListItem>(items);
    }
}
