/*
 * Model of a push notification and the text shown for it. getContentText builds the body from the
 * group's type, actor and magazine when the type is one of three known ones, and otherwise uses
 * the alert field; getContentTitle falls back to the app title.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.core.R;
import flipboard.iterators.BaseModel;
import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class NotificationMessage extends BaseModel {
    public String ignoreUid;
    public String alert;
    public String uid;
    /**
     * Starts as an empty Group so the methods below can read group.type before any group is
     * assigned.
     */
    public Group group = new Group();
    public String actionURL;
    public String smallImage;
    public String largeImage;
    public String flab_experiment_id;
    public String flab_cell_id;
    public String usage_event_type;
    public long dateSent;
    public long expireAt;
    public String serviceMsgId;
    public String title;

    public static class Group extends BaseModel {
        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {
        }

        public static final String GROUP_TYPE_ADDED_POST = "addedPost";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";
        public static final String GROUP_TYPE_FOLLOWED = "followedYou";

        public String type;
        public Actor actor;
        public Magazine magazine;

        public static class Actor extends BaseModel {
            public String image;
            public String name;
            public long uid;

            /**
             * Passes the numeric uid as a string to the current user's mute check; getUser() must
             * not return null.
             */
            public boolean isMuted() {
                return FlipboardManager.instance().getUser().isMuted(String.valueOf(uid));
            }
        }

        /**
         * Inside Group this name hides the outer Magazine model class, so Group.magazine holds
         * only text and an id.
         */
        public static class Magazine extends BaseModel {
            public String magazineText;
            public String magazineId;
        }
    }

    public String getContentTitle(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the app title
        // resource.
        return TextUtils.isEmpty(title) ? context.getString(R.string.flipboard_app_title) : title;
    }

    public String getContentText(Context context) {
        // The known-type check runs first because switching on a null String throws; followed and
        // shared also need group.actor to be non-null.
        if (isOfKnownType()) {
            switch (group.type) {
                case Group.GROUP_TYPE_FOLLOWED:
                    return context.getString(R.string.notification_title_followed, group.actor.name);
                case Group.GROUP_TYPE_SHARED:
                    return context.getString(R.string.notification_title_shared, group.actor.name);
                case Group.GROUP_TYPE_ADDED_POST:
                    // An added-post group without magazine data falls back to the alert text.
                    if (group.magazine != null) {
                        return context.getString(R.string.notification_title_added_post, group.actor.name, group.magazine.magazineText);
                    }
                    return alert;
                default:
                    return null;
            }
        } else {
            return alert;
        }
    }

    /**
     * Followed, shared and added post are the known types. A null type returns false.
     */
    public boolean isOfKnownType() {
        return Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED, Group.GROUP_TYPE_ADDED_POST).contains(group.type);
    }
}
