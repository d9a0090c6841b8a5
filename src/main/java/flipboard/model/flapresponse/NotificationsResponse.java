package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.NotificationMessage;

/**
 * The user's notifications, newest first.
 */
public class NotificationsResponse extends FlipboardBaseResponse {
    public List<NotificationMessage> items;
}
