// Stand-in for the Helpshift SDK's CampaignsController (not served): its analytics controller
// keeps the campaign events; nothing is sent anywhere.
package com.helpshift.campaigns.controllers;

import com.helpshift.campaigns.models.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public final class CampaignsController {
    public final AnalyticsController analyticsController = new AnalyticsController();

    public static final class AnalyticsController {
        public final List<AnalyticsEvent> events = new ArrayList<>();

        public synchronized void addEvent(AnalyticsEvent.Type type, String campaignId, boolean sync) {
            events.add(new AnalyticsEvent(type, campaignId, sync));
        }
    }

    public static final class LazyHolder {
        public static final CampaignsController INSTANCE = new CampaignsController();
    }
}
