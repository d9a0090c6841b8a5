/*
 * Hosts the campaign inbox: a list pane in inbox_fragment_container and, in dual-pane mode, a
 * detail pane in detail_fragment_container; in single-pane mode the detail replaces the list in
 * the same container. The child list reports selections and deletions through
 * CampaignInboxListener. detailOpen and campaignId hold the current selection, and they drive both
 * showDetail and the "select campaign" placeholder. The "launch_source" argument decides whether
 * the inbox opens on the list or straight on one campaign. Titles and elevation go to the
 * activity's toolbar when one is found, otherwise to the support action bar.
 */
package com.helpshift.campaigns.inbox;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.helpshift.R;
import com.helpshift.util.ActivityCleanup;
import com.helpshift.campaigns.callbacks.CampaignInboxListener;
import com.helpshift.campaigns.utils.FragmentNavigator;
import com.helpshift.settings.SettingsFactory;

public class CampaignInboxFragment extends BaseFragment implements CampaignInboxListener {

	private Toolbar hostToolbar;

	public static CampaignInboxFragment newInstance(Bundle args) {
		CampaignInboxFragment fragment = new CampaignInboxFragment();
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hs__campaign_inbox_fragment, container, false);
	}

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null when the outermost activity has no R.id.toolbar view; setToolbarTitle then
        // uses the action bar.
        hostToolbar = (Toolbar) getHostActivity(this).findViewById(R.id.toolbar);

        int source = 0;

        Bundle args = getArguments();
        if (args != null) {
            source = args.getInt("launch_source", 0);
        }
        // Launch sources 1 and 3 open a given campaign directly
        if (source != 1 && source != 3) {
            // detailOpen keeps its value while this instance lives, so a recreated view shows the
            // open detail again, with a back-stack entry.
            ensureCampaignList();
            if (detailOpen) {
                showDetail(true);
            }
        } else {
            if (isDualPane()) {
                ensureCampaignList();
            }
            // args is known to be non-null here, because source can only be 1 or 3 if it was read
            // from args. Passing false adds no back-stack entry, so in single pane Back does not
            // return to a list.
            campaignId = args.getString("campaignId");
            detailOpen = true;
            showDetail(false);
        }

        // Runs after both branches so the placeholder matches the final detailOpen.
        updateSelectCampaignView();

        Boolean hideLogo = SettingsFactory.LazyHolder.INSTANCE.appSettings.hideLogo;
        // A null setting counts as showing the logo.
        if (hideLogo != null && hideLogo) {
            ImageView v = (ImageView) view.findViewById(R.id.hs_logo);
            v.setVisibility(View.GONE);
        }
	}

	/**
	 * An empty container gets a new list. On large screens, if the container holds something else
	 * (such as a detail left by single-pane mode), one back-stack entry is popped and a list is
	 * shown.
	 */
	private void ensureCampaignList() {
		FragmentManager manager = getFragmentManagerCompat();
		Fragment fragment = manager.findFragmentById(R.id.inbox_fragment_container);
		if (fragment == null) {
			showCampaignList();
			return;
		}

		if (isScreenLarge() && !(fragment instanceof CampaignListFragment)) {
			handleBackPress();
			showCampaignList();
		}
	}

	private void showCampaignList() {
		String tag = CampaignListFragment.class.getName();
		CampaignListFragment fragment = CampaignListFragment.newInstance();
		// Tagged with the class name and given no back-stack name.
		FragmentNavigator.showFragment(getFragmentManagerCompat(), R.id.inbox_fragment_container, fragment,
				tag, null
        );
	}

	/**
	 * Package-visible because CampaignListFragment reads it to decide whether to initialise its
	 * presenter.
	 */
	boolean detailOpen;
	private String campaignId;

	private void showDetail(boolean backstack) {
		Bundle args = new Bundle();
		args.putString("campaignId", campaignId);
		String tag = CampaignDetailFragment.class.getName();
		FragmentManager manager = getFragmentManagerCompat();
		Fragment fragment = manager.findFragmentByTag(tag);
		// On small screens an existing tagged detail is kept and nothing is shown. On large
		// screens a new detail is always created for the current campaignId.
		if (fragment == null || isScreenLarge()) {
			CampaignDetailFragment detailFragment = CampaignDetailFragment.newInstance(args);
			if (isDualPane()) {
				FragmentNavigator.showFragment(getFragmentManagerCompat(), R.id.detail_fragment_container, detailFragment,
						tag, null
                );
			} else {
				// Only this single-pane path can add a back-stack entry, named after this class,
				// and only when backstack is true.
				FragmentNavigator.showFragment(getFragmentManagerCompat(), R.id.inbox_fragment_container, detailFragment,
						tag, backstack ? CampaignInboxFragment.class.getName() : null);
			}
		}
	}

    @Override
    public final void onResume() {
        super.onResume();
        // Elevation setters need Lollipop; 4 dp is converted to pixels for the current density.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		// The toolbar field is set only when BaseFragment inflated the menu into a toolbar given
		// by id.
		if (toolbar != null) {
			toolbar.setElevation(ActivityCleanup.dpToPx(getContext(), 4.0F));
		} else {
			AppCompatActivity activity = (AppCompatActivity) getHostActivity(this);
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setElevation(ActivityCleanup.dpToPx(getContext(), 4.0F));
			}
		}
	}

	private void updateSelectCampaignView() {
		View selectCampaignView = null;
        if (getView() != null) {
			selectCampaignView = getView().findViewById(R.id.select_campaign_view);
		}
		// The placeholder is only managed in dual pane. It shows while no detail is open and hides
		// once a campaign is open.
		if (!isDualPane()) {
			return;
		}
		if (selectCampaignView == null) {
			return;
		}
		if (detailOpen) {
			setViewVisible(false, selectCampaignView);
		} else {
			setViewVisible(true, selectCampaignView);
		}
	}

	private static void setViewVisible(boolean visible, View view) {
		if (view != null) {
			if (visible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

    public final void setToolbarTitle(String title) {
        if (hostToolbar != null) {
			hostToolbar.setTitle(title);
		} else {
			// Assumes the outermost activity is an AppCompatActivity.
			AppCompatActivity activity = (AppCompatActivity) getHostActivity(this);
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}

    /**
     * Returns false after asking for one entry to be popped (popBackStack is asynchronous), and
     * true when there was nothing to pop.
     */
    public final boolean handleBackPress() {
        FragmentManager manager = getFragmentManagerCompat();
        if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
			return false;
		}
		return true;
	}

    @Override
	public void campaignSelected(String campaignId) {
		// Called from the list's item click listener with the id taken from the clicked row.
		detailOpen = true;
		this.campaignId = campaignId;
		showDetail(true);
		updateSelectCampaignView();
	}

	@Override
	public void campaignDeleted(String campaignId) {
		// Acts only in dual pane and only when the deleted id is the one being shown; an empty or
		// null id is ignored.
		if (!isDualPane() || TextUtils.isEmpty(campaignId) || !campaignId.equals(this.campaignId)) {
			return;
		}

		CampaignDetailFragment detailFragment = (CampaignDetailFragment) getFragmentManagerCompat().findFragmentById(R.id.detail_fragment_container);
		if (detailFragment != null) {
			// The removal is committed without a back-stack entry, and detailOpen is cleared so
			// the placeholder reappears.
			FragmentTransaction transaction = getFragmentManagerCompat().beginTransaction();
			transaction.remove(detailFragment);
			transaction.commit();
			detailOpen = false;
			updateSelectCampaignView();
		}
	}
}
