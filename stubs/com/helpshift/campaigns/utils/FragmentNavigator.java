// Stand-in for the Helpshift SDK's FragmentNavigator (not served): finds the inbox above a
// fragment and shows a fragment in a container.
package com.helpshift.campaigns.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.helpshift.campaigns.inbox.CampaignInboxFragment;

public final class FragmentNavigator {
    public static CampaignInboxFragment findInboxFragment(Fragment fragment) {
        Fragment parent = fragment.getParentFragment();
        while (parent != null && !(parent instanceof CampaignInboxFragment)) {
            parent = parent.getParentFragment();
        }
        return (CampaignInboxFragment) parent;
    }

    public static void showFragment(FragmentManager manager, int containerId, Fragment fragment, String tag, String backStackName) {
        FragmentTransaction transaction = manager.beginTransaction().replace(containerId, fragment, tag);
        if (backStackName != null) {
            transaction.addToBackStack(backStackName);
        }
        transaction.commit();
    }
}
