// Stand-in for the Helpshift SDK's campaign list presenter (not served): starts the list state on
// the store and runs the inbox search (the query and whether search is open outlive the screen).
package com.helpshift.campaigns.presenters;

import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;

import com.helpshift.campaigns.listeners.CampaignEventListener;
import com.helpshift.campaigns.models.Campaign;
import com.helpshift.campaigns.states.CampaignListState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampaignListController implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    private static String searchQuery = "";
    private static boolean searchOpen;

    public final CampaignListState state;
    public final List<CampaignEventListener> listeners = new CopyOnWriteArrayList<>();

    public CampaignListController(CampaignListState state) {
        this.state = state;
    }

    public void init() {
        state.campaignStore.addObserver(state);
        state.allCampaigns = state.fetchCampaigns();
        state.displayedCampaigns = new ArrayList<>(state.allCampaigns);
    }

    public void addListener(CampaignEventListener listener) {
        listeners.add(listener);
        state.listener = listener;
    }

    public int getCount() {
        return state.displayedCampaigns == null ? 0 : state.displayedCampaigns.size();
    }

    public String campaignIdAt(int position) {
        Campaign campaign = state.campaignAt(position);
        return campaign == null ? null : campaign.identifier;
    }

    public static void clearSearchQuery() {
        searchQuery = "";
    }

    public static String getSearchQuery() {
        return searchQuery;
    }

    public static void setSearchOpen(boolean open) {
        searchOpen = open;
    }

    public static boolean isSearchOpen() {
        return searchOpen;
    }

    private void search(String query) {
        searchQuery = query;
        if (TextUtils.isEmpty(query)) {
            state.displayedCampaigns = new ArrayList<>(state.allCampaigns);
        } else {
            state.filter(query);
        }
        for (CampaignEventListener listener : listeners) {
            listener.refreshList();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (state.searching) {
            search(query);
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        state.searching = true;
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        state.searching = false;
        search("");
        return true;
    }
}
