package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TocSection;

/**
 * The sections the user follows, as the server keeps them.
 */
public class SectionsResponse extends FlipboardBaseResponse {
    public List<TocSection> sections;
    public String alert;
    public int unreadNotificationCount;
}
