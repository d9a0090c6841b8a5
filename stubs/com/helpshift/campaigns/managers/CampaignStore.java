// Stand-in for the Helpshift SDK's campaign store (not served): holds the campaigns in memory,
// newest first, marks them read, deletes them, and tells its observers of each change.
package com.helpshift.campaigns.managers;

import com.helpshift.campaigns.listeners.CampaignEventListener;
import com.helpshift.campaigns.models.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampaignStore {
    private final List<Campaign> campaigns = new ArrayList<>();
    private final List<CampaignEventListener> observers = new CopyOnWriteArrayList<>();

    public synchronized List<Campaign> getCampaigns() {
        return new ArrayList<>(campaigns);
    }

    public void addCampaign(Campaign campaign) {
        synchronized (this) {
            campaigns.add(0, campaign);
        }
        for (CampaignEventListener observer : observers) {
            observer.onCampaignAdded();
        }
    }

    public void deleteCampaign(String identifier) {
        synchronized (this) {
            campaigns.remove(find(identifier));
        }
        for (CampaignEventListener observer : observers) {
            observer.onCampaignRemoved();
        }
    }

    public void clear() {
        synchronized (this) {
            campaigns.clear();
        }
        for (CampaignEventListener observer : observers) {
            observer.onCampaignsCleared();
        }
    }

    public synchronized void markAsRead(String identifier) {
        Campaign campaign = find(identifier);
        if (campaign != null) {
            campaign.read = true;
        }
    }

    public synchronized Campaign find(String identifier) {
        for (Campaign campaign : campaigns) {
            if (campaign.identifier.equals(identifier)) {
                return campaign;
            }
        }
        return null;
    }

    public void addObserver(CampaignEventListener observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(CampaignEventListener observer) {
        observers.remove(observer);
    }
}
