/*
 * Builds analytics records and recycles them. create takes a pooled or new record and stamps it
 * with the action, the category and the current time. set fills its data map. submit adds the
 * uploader's shared properties to prop and passes the record to the static usageManager. The pool
 * is a static list guarded by its own lock, so create and recycle may run on different threads.
 * submit does nothing until usageManager is set.
 */
package flipboard.toolbox.usage;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One usage event: what was done (action) where (category), with its data. Events are pooled:
 * create takes one from the pool, and the uploader recycles them once sent.
 */
public class UsageEvent {

    public enum EventAction {
        accept_contributor_invite, activated, associate_board, click, crash_report, create, display, display_error,
        display_item, edit, enter, enter_bar, exit, favorite, hint, hint_tap, install_attribution, interact,
        join_group, leave_group, login, navigate, pagebox_display, read_later, receive, share,
        show_find_friends, tap, tap_action, tap_fast_section_switcher, tap_flip, unfavorite, viewed
    }

    public enum EventCategory {
        alert, app, firstlaunch, general, item, magazine, search, section, social, toc, widget
    }

    public enum CommonEventData {
        ad_id, ad_type, display_style, flip_count, item_density_override, item_id, item_partner_id,
        item_type, item_why, magazine_id, magazine_list, method, nav_from, number_items, page_num,
        partner_id, partner_paywall_access_level, partner_paywall_status, referring_section_id,
        search_term, section_id, server_properties, source, success, target_id, time_spent,
        item_click_count, item_time_spent, reached_end,
        top_result_offered, top_result_selected, type, url, view_count
    }

    public enum MethodEventData {
        anonymous_user, cover, existing_user, group_magazine_invite_accept, home_carousel, new_user,
        overflow_menu, unknown
    }

    public enum EventDataType {
        add_another_magazine, add_to_home, category_selector, connect, create_account, edit_sources,
        group_magazine_invite_accept, personalize, private_mag, public_mag, remove_from_home
    }

    public enum SourceData { id, service_id, original_id, original_service_id }

    public enum ProductType { flipboard }

    /**
     * recycle keeps at most this many records; any record past the limit is not pooled and is left
     * to the garbage collector.
     */
    private static final int POOL_SIZE = 32;
    private static final List<UsageEvent> pool = new ArrayList<>();

    /** The uploader that submit hands events to; the app sets it when it makes its manager. */
    public static UsageManager usageManager;

    /**
     * These public fields are the record's content: event_data holds values given to set, and prop
     * holds the app-wide values that submit adds.
     */
    public EventAction event_action;
    public EventCategory event_category;
    public long time;
    public final Map<String, Object> event_data = new ArrayMap<>();
    public final Map<String, Object> prop = new ArrayMap<>();

    public static UsageEvent create(EventAction action, EventCategory category) {
        UsageEvent event;
        synchronized (pool) {
            // Taking from the end of the list means nothing has to shift, and an empty pool yields
            // a fresh record. Action, category and time are overwritten below, so a reused record
            // keeps nothing from its last use.
            event = pool.isEmpty() ? new UsageEvent() : pool.remove(pool.size() - 1);
        }
        event.event_action = action;
        event.event_category = category;
        event.time = System.currentTimeMillis();
        return event;
    }

    /**
     * Returns sent events to the pool, cleared.
     */
    public static void recycle(List<UsageEvent> events) {
        synchronized (pool) {
            for (UsageEvent event : events) {
                // Once the pool holds 32, the loop stops, and the remaining events are neither
                // cleared nor kept. For example, with 30 pooled and 5 passed in, only the first 2
                // are added.
                if (pool.size() >= POOL_SIZE) {
                    break;
                }
                // The maps are cleared on the way into the pool, so create only has to set the
                // three scalar fields.
                event.event_data.clear();
                event.prop.clear();
                pool.add(event);
            }
        }
    }

    /**
     * A null value removes the key, so unset data is left out.
     */
    public UsageEvent set(String key, Object value) {
        if (value == null) {
            event_data.remove(key);
        } else {
            // Enums are stored by name, so set(key, EventAction.click) stores "click"; any other
            // value goes in as it is.
            event_data.put(key, value instanceof Enum ? ((Enum) value).name() : value);
        }
        return this;
    }

    public UsageEvent set(CommonEventData key, Object value) {
        return set(key.name(), value);
    }

    public void submit() {
        submit(false);
    }

    /**
     * Stamps the app's properties on the event and queues it for upload.
     */
    public void submit(boolean alsoSendToFirebase) {
        // The static field is read once, so the null check and every call below use the same
        // manager even if the field changes meanwhile.
        UsageManager manager = usageManager;
        if (manager == null) {
            return;
        }
        // These keys are rewritten on each submit, so the latest manager values replace any
        // earlier ones on the record.
        prop.put("product", manager.getProductType().name());
        prop.put("version", manager.getVersion());
        prop.put("userid", manager.getUserId());
        prop.put("udid", manager.getUdid());
        prop.put("session_id", manager.getSessionId());
        prop.put("network", manager.getNetwork());
        prop.put("utc_offset", manager.getUtcOffsetMinutes());
        prop.put("experiments", manager.getRunningExperiments());
        manager.submit(this, alsoSendToFirebase);
    }
}
