package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TocSection;

/**
 * The reply to accepting an invite to contribute: the magazine, and whether the user was newly
 * added to it.
 */
public class AcceptInviteResponse extends FlipboardBaseResponse {
    public List<TocSection> results;
    public boolean created;
}
