// Stand-in for the Helpshift SDK's CampaignEventListener (not served): changes of the campaign list.
package com.helpshift.campaigns.listeners;

public interface CampaignEventListener {
    void refreshList();

    void onCampaignAdded();

    void onCampaignRemoved();

    void onCampaignsCleared();
}
