package flipboard.model;

import java.util.List;

import flipboard.iterators.BaseModel;

/**
 * A titled group of push notification settings.
 */
public class PushNotificationSettingGroup extends BaseModel {
    public String titleKey;
    public List<String> settings;
}
