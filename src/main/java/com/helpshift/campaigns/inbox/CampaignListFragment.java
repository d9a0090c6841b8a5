/*
 * Shows the inbox list in a RecyclerView, using a CampaignListAdapter over a
 * CampaignListController presenter. The presenter's CampaignListState holds all campaigns, the
 * displayed (possibly filtered) campaigns, the search flag and any pending deletion. The presenter
 * is created in onCreateView and initialised there or in onResume. onPause detaches it from store
 * notifications and listeners, and viewCreated records whether initialisation already happened
 * since the last pause. Rows are deleted by swipe through SwipeCallback or from the context menu,
 * and the parent inbox is told each time; the undo snackbar is dismissed when the store changes or
 * the fragment pauses. The search-open flag and query live statically in CampaignListController,
 * so they survive recreation: onStop and the click listener set the flag, and setupMenu restores
 * the search and clears it.
 */
package com.helpshift.campaigns.inbox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.util.ActivityCleanup;
import com.helpshift.util.HSLogger;
import com.helpshift.campaigns.adapters.CampaignListAdapter;
import com.helpshift.campaigns.helpers.SwipeCallback;
import com.helpshift.campaigns.controllers.CampaignsController;
import com.helpshift.campaigns.states.CampaignListState;
import com.helpshift.campaigns.callbacks.CampaignInboxListener;
import com.helpshift.campaigns.listeners.CampaignEventListener;
import com.helpshift.campaigns.presenters.CampaignListController;
import com.helpshift.campaigns.managers.CampaignStore;
import com.helpshift.campaigns.managers.CampaignsModule;
import com.helpshift.campaigns.models.AnalyticsEvent;
import com.helpshift.campaigns.models.Campaign;
import com.helpshift.campaigns.utils.FragmentNavigator;
import com.helpshift.views.MenuItemUtils;
import com.helpshift.views.SnackbarFactory;

import java.util.ArrayList;

public class CampaignListFragment extends BaseFragment implements CampaignEventListener {
	public CampaignListAdapter adapter;
	CampaignListController presenter;

	/**
	 * True from onCreateView until onPause; onResume initialises the presenter only while it is
	 * false.
	 */
	private boolean viewCreated = false;

	private TextView noCampaignsView;

	private View.OnClickListener itemClickListener;

	MenuItem searchMenuItem;
	private SearchView searchView;

	private Snackbar undoSnackbar;

	public static CampaignListFragment newInstance() {
		return new CampaignListFragment();
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final CampaignStore campaignStore = CampaignsModule.LazyHolder.INSTANCE.campaignStore;
		// A fresh state and presenter are built every time the view is created.
		CampaignListState state = new CampaignListState(campaignStore);
		presenter = new CampaignListController(state);
		CampaignInboxFragment parentFragment = FragmentNavigator.findInboxFragment(CampaignListFragment.this);
		// Initialises only in dual pane or when the parent inbox has no detail open. Otherwise the
		// presenter is left uninitialised here, and because viewCreated is still set below,
		// onResume skips init until a pause resets the flag.
		if (isDualPane() || (parentFragment != null && !parentFragment.detailOpen)) {
			presenter.init();
			presenter.addListener(this);
		}
		viewCreated = true;

		itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The campaign id is read from the clicked row's tag. If search is expanded, the
				// query is cleared and the search-open flag set so setupMenu re-expands search
				// when the menu is rebuilt.
				String id = (String) view.getTag();
				if (MenuItemUtils.isExpanded(searchMenuItem)) {
					CampaignListController.clearSearchQuery();
					CampaignListController.setSearchOpen(true);
				}
				((CampaignInboxListener) getParentFragment()).campaignSelected(id);
			}
		};
		return inflater.inflate(R.layout.hs__campaign_list_fragment, container, false);
	}

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RecyclerView campaignsList = (RecyclerView) view.findViewById(R.id.inbox_list);
        campaignsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter and the click listener both need onCreateView to have run first.
        adapter = new CampaignListAdapter(presenter, itemClickListener);
        campaignsList.setAdapter(adapter);

        // Swipe gestures on rows are handled by SwipeCallback, which is given this fragment.
        SwipeCallback swipeCallback = new SwipeCallback(getContext(), this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(campaignsList);

        noCampaignsView = (TextView) view.findViewById(R.id.view_no_campaigns);
        // Shows the empty view as soon as the adapter is attached, based on the presenter's
        // current count.
        updateEmptyView();
        HSLogger.d("Helpshift_CampaignList", "Showing Campaigns list fragment", null, null);
    }

	@Override
	public final void onResume() {
		super.onResume();
		setTitle(getString(R.string.hs__cam_inbox));
		// Covers resumes after a pause with no new view, where onCreateView did not run and so did
		// not initialise.
		if (!viewCreated) {
			presenter.init();
			presenter.addListener(this);
		}
		CampaignListState state = presenter.state;
		// Refetches on every resume; while searching, the filtered displayedCampaigns is kept
		// instead of being reset to all campaigns.
		state.allCampaigns = state.fetchCampaigns();
		if (!state.searching) {
			state.displayedCampaigns = state.allCampaigns;
		}
		refreshList();
	}

	@Override
	public final void onPause() {
		super.onPause();

		// Dismissing a shown undo snackbar triggers its callback, which commits the pending
		// delete.
		dismissUndoSnackbar();

		CampaignListState state = presenter.state;
		// Stops store notifications and unlinks this fragment; resetting viewCreated makes the
		// next onResume initialise again.
		state.campaignStore.removeObserver(state);
		presenter.state.listener = null;
		presenter.listeners.remove(this);
		viewCreated = false;
	}

	final void updateEmptyView() {
		// The empty view shows exactly when the presenter reports zero items.
		if (presenter.getCount() == 0) {
			noCampaignsView.setVisibility(View.VISIBLE);
		} else {
			noCampaignsView.setVisibility(View.GONE);
		}
	}

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	}

	/**
	 * dismiss is true for the undo path (snackbar shown) and false for the context-menu path
	 * (immediate, no undo). The id is read before adapter.removeItem changes the positions, so the
	 * parent is told the right campaign.
	 */
	public final void deleteCampaign(final int position, boolean dismiss) {
		((CampaignInboxListener) getParentFragment()).campaignDeleted(presenter.campaignIdAt(position));

        if (dismiss) {
            Snackbar snackbar = SnackbarFactory.make(getView(), R.string.hs__cam_message_deleted, Snackbar.LENGTH_LONG).setAction(R.string.hs__cam_undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CampaignListState state = presenter.state;
                    if (state.deletedCampaign != null) {
                        // Undo puts the campaign back at its saved position and clears the pending
                        // deletion, so the dismissal callback that follows has nothing to commit.
                        state.displayedCampaigns.add(state.deletedPosition, state.deletedCampaign);
                        state.deletedCampaign = null;
                    }
                    adapter.notifyItemInserted(position);
                    updateEmptyView();
                }
            });
            Snackbar.Callback callback = new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // No commit when dismissed by the undo action (1) or by another snackbar (4)
                    if (event != DISMISS_EVENT_ACTION && event != DISMISS_EVENT_CONSECUTIVE) {
                        // Any other dismissal, such as a timeout, a swipe or a manual dismiss,
                        // makes the deletion final.
                        presenter.state.commitDelete();
                    }
                }
            };
            // Replace the snackbar's current callback with the new one
            snackbar.setCallback(callback);
            // Kept so that dismissUndoSnackbar can close it on pause or when the store changes.
            undoSnackbar = snackbar;
            undoSnackbar.show();
        }

        adapter.removeItem(position, dismiss);
        updateEmptyView();
    }

    @Override
    protected final int getMenuResource() {
        return R.menu.hs__campaign_list_menu;
    }

    @Override
    protected final void setupMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.hs__search);
        searchView = (SearchView) MenuItemUtils.getSearchView(searchMenuItem);
        // The presenter receives both query text changes and expand/collapse events.
        searchView.setOnQueryTextListener(presenter);
        MenuItemUtils.setExpandListener(searchMenuItem, presenter);
        ActivityCleanup.tintIcon(getContext(), searchMenuItem.getIcon());
        // Restores a search that was open before recreation: it expands the item, sets the query
        // without submitting it, then clears the flag so the restore happens only once.
        if (CampaignListController.isSearchOpen()) {
            String query = CampaignListController.getSearchQuery();
            if (!MenuItemUtils.isExpanded(searchMenuItem)) {
                MenuItemUtils.expand(searchMenuItem);
            }
            if (!TextUtils.isEmpty(query)) {
                searchView.setQuery(query, false);
            }
            CampaignListController.setSearchOpen(false);
        }
    }

	@Override
	public final void onStop() {
		super.onStop();
		// A configuration change with search expanded remembers it as open; a real stop in dual
		// pane forgets it. Other cases leave the flag as it was.
		if (configChanging && searchMenuItem != null && MenuItemUtils.isExpanded(searchMenuItem)) {
			CampaignListController.setSearchOpen(true);
		} else if (isDualPane() && !configChanging) {
			CampaignListController.setSearchOpen(false);
		}
	}

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int position;
        try {
            // The position is the row the adapter recorded when the context menu was opened; if
            // reading it fails, the superclass handles the item.
            position = adapter.selectedPosition;
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }
        int id = item.getItemId();
        if (id == R.id.delete_campaign) {
            deleteCampaign(position, false);
        } else if (id == R.id.mark_campaign_as_read) {
            CampaignListController listController = adapter.presenter;
            // The campaign is marked read in the store, then the first displayed copy with the
            // same id is flagged read and a READ analytics event is added for it.
            Campaign campaign = listController.state.campaignAt(position);
            if (campaign != null) {
                CampaignListState state = listController.state;
                String campaignId = campaign.identifier;
                if (!TextUtils.isEmpty(campaignId)) {
                    state.campaignStore.markAsRead(campaignId);
                    if (state.displayedCampaigns != null) {
                        for (Campaign displayed : state.displayedCampaigns) {
                            if (displayed.identifier.equals(campaignId)) {
                                displayed.read = true;
                                CampaignsController.LazyHolder.INSTANCE.analyticsController.addEvent(AnalyticsEvent.Type.READ, displayed.identifier, false);
                                break;
                            }
                        }
                    }
                }
            }
            adapter.notifyItemChanged(position);
        }
        // Cleared after every handled item so a later menu cannot act on a stale row.
        adapter.selectedPosition = -1;
        return super.onContextItemSelected(item);
    }

	@Override
    public final void onDetach() {
        super.onDetach();
    }

	@Override
	public final void refreshList() {
		// Posted to the main looper, so callers on any thread only touch the adapter and empty
		// view on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Tell the adapter that its data changed
				adapter.notifyDataSetChanged();
				updateEmptyView();
			}
		});
	}

	@Override
	public final void onCampaignAdded() {
		// Any store change dismisses a pending undo; the manual dismissal commits that deletion
		// before the list changes under it.
		dismissUndoSnackbar();
	}

	@Override
	public final void onCampaignRemoved() {
		dismissUndoSnackbar();
	}

	@Override
	public final void onCampaignsCleared() {
		dismissUndoSnackbar();
	}

	private void dismissUndoSnackbar() {
		if (undoSnackbar != null && undoSnackbar.isShown()) {
			// 3: dismissed manually
			undoSnackbar.dismiss();
		}
	}
}
