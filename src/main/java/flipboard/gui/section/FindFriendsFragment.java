/*
 * Builds a tabbed pager of suggested users to follow, with one tab per follow source, and logs a
 * usage event the first time its view is created. onCreate reads the user id and navigation origin
 * that newInstance stored in the arguments. onCreateView picks the ordered list of sources, adding
 * a contacts tab only when contacts permission is granted, then wires an adapter that lazily
 * creates one UserListFragment per tab and gives the tab strip an icon per source. The adapter
 * reads listTypes and pagerFragments at call time, so the tab order and the fragment cache stay
 * keyed by the same positions.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.app.R;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.gui.tabs.TabPagerAdapter;
import flipboard.service.Flap;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

/** Fragment with a tab of suggested users to follow for each service. */
public final class FindFriendsFragment extends LifecycleFragment {
    /**
     * Passed unchanged to every page under the "uid" key.
     */
    private String userId;
    private String navFrom;

    /** The fragments created for each page, by position. */
    SparseArray<Fragment> pagerFragments;

    /**
     * Ordered source keys, one per tab. Each entry is either a service id string or the name of
     * the email-suggestions list type. A key's index is both its tab position and its key in
     * pagerFragments.
     */
    List<String> listTypes;
    /**
     * Elapsed-realtime stamp of the last onCreateView. Zero means this instance has not created
     * its view yet, which is what gates the show event.
     */
    private long lastShownTime = 0;

    /**
     * Both values go into the argument bundle, so they survive fragment recreation. onCreate reads
     * them back under the same keys.
     */
    public static FindFriendsFragment newInstance(String userId, String navFrom) {
        FindFriendsFragment fragment = new FindFriendsFragment();
        Bundle args = new Bundle();
        args.putString("argument_user_id", userId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle arguments = getArguments();
        userId = arguments.getString("argument_user_id");
        navFrom = arguments.getString("argument_nav_from");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Show the contacts tab if we have permission to read contacts
        PackageManager packageManager = getActivity().getPackageManager();
        // The permission state is read only when the view is created, so the set of tabs stays
        // fixed until the view is built again.
        int permission = packageManager.checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName());

        if(permission == PackageManager.PERMISSION_GRANTED) {
            // With permission the list has five entries and the contacts tab is fourth, between
            // twitter and googleplus. Without it the list has four entries.
            listTypes = Arrays.asList(
                    "flipboard",
                    "facebook",
                    "twitter",
                    Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name(),
                    "googleplus");
        } else {
            listTypes = Arrays.asList("flipboard", "facebook", "twitter", "googleplus");
        }

        // A new cache for each created view, filled lazily by getItem.
        pagerFragments = new SparseArray<>();
        // Because the root is null, the layout_* attributes of the layout's root element are not
        // resolved against a parent.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.suggested_users, null);
        ViewPager pager = (ViewPager) view.findViewById(R.id.suggested_users_pager);
        TabPagerAdapter adapter = new TabPagerAdapter(getFragmentManager()) {
            @Override
            public final Fragment getItem(int position) {
                // A repeat call for the same position returns the cached fragment, so each page is
                // built only once per view.
                Fragment fragment = pagerFragments.get(position);
                if (fragment == null) {
                    fragment = new UserListFragment();
                    Bundle args = new Bundle();
                    args.putString("uid", userId);
                    String listType = listTypes.get(position);
                    // The contacts entry sets only listType. Every other entry uses the generic
                    // suggested-followers type and passes its key as serviceId. For example,
                    // position 1 in either list gives listType SUGGESTED_FOLLOWERS and serviceId
                    // "facebook".
                    if (listType.equals(Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        args.putString("listType", Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        args.putString("listType", Flap.FollowListType.SUGGESTED_FOLLOWERS.name());
                        args.putString("serviceId", listType);
                    }
                    fragment.setArguments(args);
                    pagerFragments.put(position, fragment);
                }
                return fragment;
            }

            @Override
            public final int getCount() {
                return listTypes.size();
            }

            @Override
            public final int getPageIconResource(int position) {
                String id = listTypes.get(position);
                // Stays 0 for any id not matched below, meaning the tab has no icon resource.
                int resource = 0;
                if ("flipboard".equals(id)) {
                    resource = R.drawable.find_friends_flipboard;
                } else if ("facebook".equals(id)) {
                    resource = R.drawable.find_friends_fb;
                } else if ("twitter".equals(id)) {
                    resource = R.drawable.find_friends_twitter;
                } else if (Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(id)) {
                    resource = R.drawable.find_friends_contacts;
                } else if ("googleplus".equals(id)) {
                    resource = R.drawable.find_friends_google;
                } else if ("weibo".equals(id)) {
                    resource = R.drawable.find_friends_weibo;
                }
                return resource;
            }
        };
        // The tab strip on the next line receives both this pager and this adapter and starts on
        // tab 0.
        pager.setAdapter(adapter);
        ((SlidingTabLayout) view.findViewById(R.id.suggested_users_tab_strip)).setViewPager(0, pager, adapter);

        // Submitted only on the first view creation of this instance. Later creations refresh the
        // stamp but log nothing.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
        }
        lastShownTime = SystemClock.elapsedRealtime();

        return view;
    }
}
