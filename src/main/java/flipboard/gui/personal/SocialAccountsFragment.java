/*
 * Lists the services the user can connect. Signed-in services come first under a your-accounts
 * header, showing the account's profile image and screen name, followed by the services still
 * available under an add-account header. The service list comes from services.json via
 * TemplateLoader into onLoaded, which stores it in services and posts rows built by buildItems to
 * the adapter; account added or removed events later rebuild the rows from that stored list.
 * Tapping a signed-in service opens its lists. Tapping any other service starts
 * ServiceLoginActivity, after a confirm dialog when an anonymous user picks googleplus, facebook
 * or twitter.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.base.R;
import flipboard.iterators.Json;
import flipboard.gui.dialog.ActionDialog;
import flipboard.gui.dialog.DialogBuilder;
import flipboard.gui.ContentDrawerListAdapter;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.TemplateLoader;
import flipboard.service.User;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ArticleIntents;
import flipboard.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public final class SocialAccountsFragment extends LifecycleFragment
        implements AdapterView.OnItemClickListener, TemplateLoader.TemplateListener {

    private static Log log = Log.get("social_networks");
    private TemplateLoader configLoader;
    /**
     * Read from the arguments in onCreate; while it is true, setUserVisibleHint submits a toc
     * enter event.
     */
    private boolean isTab;
    ContentDrawerListAdapter serviceAdapter;
    /**
     * Null until the first successful onLoaded; the account-event handler skips rebuilding until
     * then.
     */
    List<ConfigService> services;

    public static SocialAccountsFragment newInstance() {
        SocialAccountsFragment socialAccountsFragment = new SocialAccountsFragment();
        Bundle bundle = new Bundle();
        // Always false here, so the toc usage event in setUserVisibleHint is never sent for
        // instances made by newInstance.
        bundle.putBoolean("argument_is_tab", false);
        socialAccountsFragment.setArguments(bundle);
        return socialAccountsFragment;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, as newInstance sets them; with none, getArguments() returns
        // null and this line throws.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardActivity activity = getHostActivity();
        ListView list = (ListView) View.inflate(activity, R.layout.left_drawer_listview, null);
        list.setDivider(null);
        list.setDividerHeight(0);
        serviceAdapter = new ContentDrawerListAdapter(activity);
        list.setAdapter(serviceAdapter);
        // services.json is loaded asynchronously and reported to onLoaded. The listener
        // registered here is removed in onDestroyView().
        configLoader = FlipboardManager.getInstance().loadConfig("services.json", this);
        list.setOnItemClickListener(this);
        // When an account is added or removed, the rows are rebuilt on the main thread from the
        // last loaded service list; before it loads, onLoaded builds them.
        FlipboardManager.getInstance().getUser().getEvents().events().compose(RxLifecycleAndroid.bindFragment(getLifecycleObservable()))
                .observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<User.Message>() {
            @Override
            public final void call(User.Message message) {
                if (services != null && (message == User.Message.ACCOUNT_ADDED ||
                        message == User.Message.ACCOUNT_REMOVED)) {
                    serviceAdapter.setItems(buildItems(services));
                }
            }
        })
                .subscribe();
        return list;
    }

    @Override public final void onDestroyView() {
        super.onDestroyView();
        // configLoader is assigned in onCreateView, which always runs before this.
        configLoader.removeListener(this);
    }

    @Override public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The event is sent on every call while isTab is true, whether the fragment is becoming
        // visible or hidden.
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                    .set(UsageEvent.CommonEventData.type, "accounts")
                    .submit();
        }
    }

    @Override
    public final void onLoaded(String path, byte[] data, boolean mockMode) throws IOException {
        ConfigServices configServices = Json.fromJson(data, ConfigServices.class);
        // A null parse result is reported by throwing IOException; services keeps its earlier
        // value and the rows are not changed.
        if (configServices == null) {
            throw new IOException("Bad data in services.json");
        }
        services = configServices.services;
        // Rows are built before posting, and only the adapter update runs on the main thread.
        final List items = buildItems(services);
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public final void run() {
                serviceAdapter.setItems(items);
            }
        });
    }

    @Override public final void onError(String path) {
        Log.mainLog.debug("Loading services failed", new Object[0]);
    }

    @Override public final void onMaintenance(String path) {
        Log.mainLog.debug("Loading service failed due to maintenance", new Object[0]);
    }

    /**
     * Builds the rows in the order of services. Example: take services flipboard, twitter,
     * googlereader and facebook, with flipboard and twitter signed in and with showSignIn set on
     * twitter and facebook. The rows are the your-accounts header, the twitter copy, the
     * add-account header, then facebook.
     */
    static List<ContentDrawerListItem> buildItems(List<ConfigService> services) {
        List<ConfigService> notLoggedInServices = new ArrayList<ConfigService>(services.size());
        for (ConfigService service : services) {
            // Flipboard is never a row: it is kept out of this group here and out of the signed-in
            // group below.
            if (service.showSignIn && !service.id.equals("flipboard")) {
                notLoggedInServices.add(service);
            }
        }
        List<ContentDrawerListItem> items = new ArrayList<ContentDrawerListItem>(services.size());
        boolean addedHeader = false;
        User user = FlipboardManager.getInstance().getUser();
        for (ConfigService service : services) {
            Account account = user.getAccount(service.id);
            log.info("    service %s: logged in = %s", service.id, account != null);
            // Google Reader appears only when signed in; otherwise it is also dropped from the
            // add-account group.
            if (account != null || !service.id.equals("googlereader")) {
                if (account != null && !service.id.equals("flipboard")) {
                    ConfigService copy = service.copy();
                    copy.icon = String.valueOf(account.getProfile().getProfileImageUrl());
                    copy.clipRound = true;
                    copy.description = String.valueOf(account.getProfile().getScreenname());
                    // The your-accounts header goes in once, just before the first signed-in row,
                    // and is absent when no service other than flipboard is signed in.
                    if (!addedHeader) {
                        addedHeader = true;
                        Context context = FlipboardManager.getInstance().getContext();
                        items.add(new ContentDrawerListItemHeader(
                                String.valueOf(context.getString(R.string.your_accounts)), null));
                    }
                    items.add(copy);
                    // Dropping a signed-in service here keeps it out of the add-account group.
                    notLoggedInServices.remove(service);
                }
            } else {
                notLoggedInServices.remove(service);
            }
        }
        // The add-account header is added only when at least one service is left to add.
        if (notLoggedInServices.size() > 0) {
            String title = FlipboardManager.getInstance().getContext().getString(R.string.add_account_section_title);
            items.add(new ContentDrawerListItemHeader(title, null));
            items.addAll(notLoggedInServices);
        }
        return items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ConfigService service = (ConfigService) serviceAdapter.getListItem(position);
        User user = FlipboardManager.getInstance().getUser();
        // A service without an account is signed in to; a service with one has its lists opened.
        if (user.getAccount(service.id) == null) {
            final List socialNetworks = Arrays.asList("googleplus", "facebook", "twitter");
            // An anonymous user picking one of these three networks must confirm first; only the
            // positive button calls signIn.
            if (user.isAnonymous() && socialNetworks.contains(service.id)) {
                String message = String.format(getString(R.string.create_account_from_social_network_by_continuing), service.getName());
                DialogBuilder dialogBuilder = new DialogBuilder();
                dialogBuilder.message = message;
                dialogBuilder.setPositiveButton(R.string.ok_button);
                dialogBuilder.setNegativeButton(R.string.not_now_button);
                dialogBuilder.listener = new ActionDialog() {
                    @Override
                    public final void onPositiveClick(DialogFragment dialog) {
                        signIn(service);
                    }
                };
                dialogBuilder.show(getFragmentManager(), "alert_dialog");
                // Returning here makes signIn wait for the user's answer instead of also running
                // right away.
                return;
            }
            signIn(service);
            return;
        }
        // The page key is built from the id, for example getMyLists?service=twitter for twitter.
        String uri = "getMyLists?service=" + service.id;
        ArticleIntents.launchServiceFolder(getActivity(), service, uri, null);
    }

    /**
     * With no network an error is shown and no login screen opens; otherwise ServiceLoginActivity
     * starts with the service id and the social-pane origin for usage.
     */
    public final void signIn(ConfigService service) {
        if (!FlipboardManager.getInstance().getNetworkMonitor().isNetworkEnabled()) {
            getHostActivity().getNotifier().showError(getString(R.string.network_not_available));
            return;
        }
        Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
        intent.putExtra("service", service.id);
        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
        startActivity(intent);
    }
}
