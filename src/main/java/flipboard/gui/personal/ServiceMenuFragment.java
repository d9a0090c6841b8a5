/*
 * Shows the menu of one service as a drawer list: either the children of a section passed in as
 * JSON, or a page of sections loaded through Flap and added by MenuSectionsCallback. The toolbar
 * menu lists the user's web links for the service and a sign-out entry. That entry's confirm
 * dialog takes RemoveGoogleReaderAction, SignOutFlipboardAction or SignOutServiceAction as its
 * positive action, chosen by service id. Those actions read serviceId and the host activity back
 * from this fragment. Tapping a feed row opens that section, and tapping a folder row opens a
 * nested list.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.activities.ServiceListActivity;
import flipboard.base.R;
import flipboard.iterators.Json;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.DialogBuilder;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.WebLink;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.util.AccountErrorHelper;
import flipboard.util.ArticleIntents;

public final class ServiceMenuFragment extends LifecycleFragment implements AdapterView.OnItemClickListener {

    private ListView menuList;
    /**
     * Set from the service_id argument in onCreateView; the options menu, its listeners and the
     * dialog actions all read it afterwards.
     */
    String serviceId;
    /**
     * Set only in pageKey mode; on the JSON path it stays false, so the menu shows sign out and
     * the ordinary dialogs.
     */
    boolean isGoogleReader;
    private FLToolbar toolbar;

    /**
     * A non-empty pageKey selects server loading; otherwise sectionListItem must hold the section
     * as JSON, and its children become the rows. A null title falls back to the service name only
     * in pageKey mode.
     */
    public static ServiceMenuFragment newInstance(String serviceId, String pageKey, String title, String sectionListItem) {
        Bundle bundle = new Bundle();
        bundle.putString("service_id", serviceId);
        bundle.putString("pageKey", pageKey);
        bundle.putString("title", title);
        bundle.putString("sectionListItem", sectionListItem);
        ServiceMenuFragment serviceMenuFragment = new ServiceMenuFragment();
        serviceMenuFragment.setArguments(bundle);
        return serviceMenuFragment;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentDrawerView contentDrawerView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);
        toolbar = contentDrawerView.findViewById(R.id.toolbar);
        menuList = contentDrawerView.findViewById(R.id.menu_list_common);
        SectionListItem headerItem;
        getHostActivity().setToolbar(toolbar);
        setupToolbarMenu();
        Bundle bundle = getArguments();
        serviceId = bundle.getString("service_id");
        final ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        menuList.setOnItemClickListener(this);
        String title = bundle.getString("title");
        // TextUtils.isEmpty treats a missing key and an empty string alike, so both take the JSON
        // path.
        if (TextUtils.isEmpty(bundle.getString("pageKey"))) {
            toolbar.setTitle(title);
            String sectionListItemString = bundle.getString("sectionListItem");
            headerItem = Json.fromJson(sectionListItemString, SectionListItem.class);
            // When parsing yields null, no rows are added.
            if (headerItem != null) {
                for (final ContentDrawerListItem childItem : headerItem.getChildren()) {
                    contentDrawerView.drawerAdapter.addItem(childItem);
                }
            }
        } else {
            String serviceTitle = title == null ? service.getName() : title;
            toolbar.setTitle(serviceTitle);
            isGoogleReader = serviceId.equals("googlereader");
            String pageKey = bundle.getString("pageKey");
            User user = FlipboardManager.getInstance().getUser();
            // The rows arrive later: MenuSectionsCallback adds them, or sets the no-items message,
            // when the load returns.
            FlipboardManager.getInstance().getFlap().loadSectionList(user, service, pageKey, new MenuSectionsCallback(this, contentDrawerView, service));
        }
        return contentDrawerView;
    }

    @Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps items from an earlier call from staying, since every call adds the
        // links and the sign-out entry again.
        menu.clear();
        final SparseArray<String> linkUrls = new SparseArray<String>();

        boolean hasLinks = false;
        for (WebLink webLink : FlipboardManager.getInstance().getUser().getWebLinks(serviceId)) {
            menu.add(webLink.getTitle());
            // Links are keyed by the hash of their title, so the click handler matches an item
            // only by its title; two titles with equal hashes keep the last URL.
            linkUrls.put(webLink.getTitle().hashCode(), webLink.getUrl());
            hasLinks = true;
        }
        if (hasLinks) {
            toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    int hash = item.getTitle().hashCode();
                    if (item.getTitle() != null && linkUrls.get(hash) != null) {
                        AccountErrorHelper.openLink(getActivity(), linkUrls.get(hash));
                        return true;
                    }
                    // Items with no matching link, such as the sign-out entry, are not handled
                    // here.
                    return false;
                }
            });
        }

        // Google Reader is removed rather than signed out, so the entry reads remove; its id is
        // menu_sign_out either way, which the next listener checks.
        int signOutTitle = isGoogleReader ? R.string.remove_button : R.string.sign_out;
        menu.add(Menu.NONE, R.id.menu_sign_out, Menu.NONE, signOutTitle);
        toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_sign_out) {
                    // While sign-out is blocked the tap is still consumed, but no dialog opens.
                    if (!FlipboardManager.getInstance().isSignOutBlocked()) {
                        final String serviceName = FlipboardManager.getInstance().getConfigService(serviceId).getName();
                        final FlipboardActivity activity = (FlipboardActivity)getActivity();
                        DialogBuilder dialogBuilder = new DialogBuilder();
                        dialogBuilder.setNegativeButton(R.string.cancel_button);
                        if (isGoogleReader) {
                            dialogBuilder.title = activity.getString(R.string.confirm_remove_gr_title);
                            dialogBuilder.message = activity.getString(R.string.confirm_remove_gr_msg);
                            dialogBuilder.setPositiveButton(R.string.remove_button);
                            dialogBuilder.listener = new RemoveGoogleReaderAction(ServiceMenuFragment.this);
                        } else {
                            dialogBuilder.title = Format.format(activity.getString(R.string.confirm_sign_out_title_format), serviceName);
                            dialogBuilder.setPositiveButton(R.string.sign_out);
                            // Flipboard itself gets its own message and an action that calls
                            // signOut; every other service gets a formatted message naming it and
                            // an action that removes only its account.
                            if (serviceId != null && serviceId.equals("flipboard")) {
                                dialogBuilder.setMessage(R.string.confirm_sign_out_msg_flipboard);
                                dialogBuilder.listener = new SignOutFlipboardAction(ServiceMenuFragment.this, activity);
                            } else {
                                dialogBuilder.message = Format.format(activity.getString(R.string.confirm_sign_out_msg_format), serviceName);
                                dialogBuilder.listener = new SignOutServiceAction(ServiceMenuFragment.this);
                            }
                        }
                        dialogBuilder.show(activity.getSupportFragmentManager(), "sign_out");
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * "feed" opens the section in place of the current screen. "folder" opens a nested list. Other
     * types, and the account row, do nothing.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        ContentDrawerListItem item = (ContentDrawerListItem) menuList.getItemAtPosition(position);
        if (!(item instanceof SectionListItem)) {
            return;
        }
        SectionListItem section = (SectionListItem) item;
        if (section.type.equals("feed")) {
            SectionLauncher.forDrawerItem(section).launchReplacing(view.getContext(), "toc");
        } else if (section.type.equals("folder")) {
            // The service comes from the row's own service field, not from this fragment's
            // serviceId.
            ConfigService service = FlipboardManager.getInstance().getConfigService(section.service);
            // A folder without a pageKey is sent to ServiceListActivity with the service id, the
            // item's string form and its title; a folder with a pageKey is opened by
            // launchServiceFolder with that key.
            if (section.pageKey == null) {
                Context context = getActivity();
                Intent folderIntent = new Intent(context, ServiceListActivity.class);
                folderIntent.putExtra("key_account_id", service.id);
                folderIntent.putExtra("key_section_list_item", section.toString());
                folderIntent.putExtra("key_title", section.getTitle());
                context.startActivity(folderIntent);
            } else {
                ArticleIntents.launchServiceFolder(getActivity(), service, section.pageKey, section.getTitle());
            }
        }
    }
}
