// Stand-in for the Helpshift SDK's campaigns module (not served): the one campaign store.
package com.helpshift.campaigns.managers;

public final class CampaignsModule {
    public final CampaignStore campaignStore = new CampaignStore();

    public static final class LazyHolder {
        public static final CampaignsModule INSTANCE = new CampaignsModule();
    }
}
