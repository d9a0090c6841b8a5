// Stand-in for the Helpshift SDK's campaign list state (not served): the campaigns of the store
// and the ones the list shows (all, or a search's matches), a delete held back for undo, and the
// store's changes handed on to the list.
package com.helpshift.campaigns.states;

import com.helpshift.campaigns.listeners.CampaignEventListener;
import com.helpshift.campaigns.managers.CampaignStore;
import com.helpshift.campaigns.models.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CampaignListState implements CampaignEventListener {
    public final CampaignStore campaignStore;
    public List<Campaign> allCampaigns = new ArrayList<>();
    public List<Campaign> displayedCampaigns = new ArrayList<>();
    public boolean searching;
    public CampaignEventListener listener;
    public Campaign deletedCampaign;
    public int deletedPosition;

    public CampaignListState(CampaignStore campaignStore) {
        this.campaignStore = campaignStore;
    }

    public List<Campaign> fetchCampaigns() {
        return campaignStore.getCampaigns();
    }

    public Campaign campaignAt(int position) {
        if (displayedCampaigns == null || position < 0 || position >= displayedCampaigns.size()) {
            return null;
        }
        return displayedCampaigns.get(position);
    }

    /** Shows the campaigns whose title or body holds the query. */
    public void filter(String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        List<Campaign> matches = new ArrayList<>();
        for (Campaign campaign : allCampaigns) {
            if (contains(campaign.title, needle) || contains(campaign.body, needle)) {
                matches.add(campaign);
            }
        }
        displayedCampaigns = matches;
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
    }

    /** Takes the campaign off the list; with undo it stays in the store until commitDelete. */
    public void delete(int position, boolean undoable) {
        commitDelete();
        Campaign campaign = displayedCampaigns.remove(position);
        if (undoable) {
            deletedCampaign = campaign;
            deletedPosition = position;
        } else {
            allCampaigns.remove(campaign);
            campaignStore.deleteCampaign(campaign.identifier);
        }
    }

    public void commitDelete() {
        Campaign campaign = deletedCampaign;
        if (campaign != null) {
            deletedCampaign = null;
            allCampaigns.remove(campaign);
            campaignStore.deleteCampaign(campaign.identifier);
        }
    }

    @Override
    public void refreshList() {
        allCampaigns = fetchCampaigns();
        if (!searching) {
            displayedCampaigns = new ArrayList<>(allCampaigns);
            displayedCampaigns.remove(deletedCampaign);
        }
        if (listener != null) {
            listener.refreshList();
        }
    }

    @Override
    public void onCampaignAdded() {
        if (listener != null) {
            listener.onCampaignAdded();
        }
        refreshList();
    }

    @Override
    public void onCampaignRemoved() {
        if (listener != null) {
            listener.onCampaignRemoved();
        }
        refreshList();
    }

    @Override
    public void onCampaignsCleared() {
        if (listener != null) {
            listener.onCampaignsCleared();
        }
        refreshList();
    }
}
