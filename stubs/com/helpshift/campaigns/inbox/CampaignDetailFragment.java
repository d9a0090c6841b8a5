// Stand-in for the Helpshift SDK's campaign detail screen (not served): shows the campaign's title
// and body and marks it read; the inbox hears when it closes.
package com.helpshift.campaigns.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.campaigns.managers.CampaignStore;
import com.helpshift.campaigns.managers.CampaignsModule;
import com.helpshift.campaigns.models.Campaign;
import com.helpshift.campaigns.utils.FragmentNavigator;

public class CampaignDetailFragment extends BaseFragment {
    public static CampaignDetailFragment newInstance(Bundle args) {
        CampaignDetailFragment fragment = new CampaignDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hs__campaign_list_item, container, false);
        CampaignStore store = CampaignsModule.LazyHolder.INSTANCE.campaignStore;
        Campaign campaign = store.find(getArguments().getString("campaignId"));
        if (campaign != null) {
            store.markAsRead(campaign.identifier);
            ((TextView) view.findViewById(R.id.hs__campaign_title)).setText(campaign.title);
            ((TextView) view.findViewById(R.id.hs__campaign_body)).setText(campaign.body);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a single-pane detail closes this way; in dual pane a new detail replaces it.
        if (!isDualPane()) FragmentNavigator.findInboxFragment(this).detailOpen = false;
    }
}
