// Stand-in for the Helpshift SDK's CampaignInboxListener (not served): what the inbox is told by
// its list.
package com.helpshift.campaigns.callbacks;

public interface CampaignInboxListener {
    void campaignSelected(String campaignId);

    void campaignDeleted(String campaignId);
}
