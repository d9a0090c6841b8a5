/*
 * Base class for the campaign inbox fragments: it supplies a child fragment manager that can be
 * cached and put back into the fragment on re-attach, a context that falls back to the app-wide
 * one, and the menu wiring. Subclasses return a non-zero menu resource from getMenuResource. With
 * no "toolbarId" argument the menu goes through the options menu; with one, it is inflated into
 * that activity toolbar in onViewCreated; both paths end in setupMenu. onStop records in
 * configChanging whether the outermost activity is being recreated, for subclasses to read, and
 * setTitle routes titles to the enclosing CampaignInboxFragment.
 */
package com.helpshift.campaigns.inbox;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.helpshift.R;
import com.helpshift.util.ContextUtils;
import com.helpshift.util.HSLogger;
import com.helpshift.util.SdkContext;
import com.helpshift.campaigns.utils.FragmentNavigator;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
	/**
	 * Written in onStop and only on API 11 and above; on older devices it keeps its initial false.
	 */
	boolean configChanging = false;

	/**
	 * Static, so once any instance turns it on, every BaseFragment uses the cached manager for the
	 * rest of the process.
	 */
	private static boolean fragmentManagerFallback = false;

	private FragmentManager fallbackFragmentManager;

	private boolean dualPane;
	private int toolbarId = 0;

	Toolbar toolbar = null;

	protected boolean shouldApplyFieldHack() {
		return true;
	}

    /**
     * In fallback mode the first call caches getChildFragmentManager() and later calls return that
     * same object, which onAttach can then put back after a re-attach.
     */
    public final FragmentManager getFragmentManagerCompat() {
        if (fragmentManagerFallback) {
            if (fallbackFragmentManager == null) {
                fallbackFragmentManager = getChildFragmentManager();
            }
            return fallbackFragmentManager;
        }
        return getChildFragmentManager();
    }

	@Override
	public final Context getContext() {
		Context context = super.getContext();
		if (context != null) {
			return context;
		}
		return SdkContext.getAppContext();
	}

	@Override
	public void onAttach(Context context) {
		// The superclass gets the wrapped context, while SdkContext is initialised from the raw
		// context's application context.
		super.onAttach(ContextUtils.wrap(context));
		if (shouldApplyFieldHack()) {
			// Fall back to a cached fragment manager if the field can't be set
			try {
				// If this call throws, the static fallback flag is switched on instead of failing
				// the attach.
				setRetainInstance(true);
			} catch (Exception e) {
				fragmentManagerFallback = true;
			}
		}
		if (SdkContext.getAppContext() == null) {
			SdkContext.init(context.getApplicationContext());
		}
		// Read on every attach so it follows the current resource configuration; isDualPane also
		// requires a large screen.
		dualPane = getResources().getBoolean(R.bool.is_dual_pane);
		// Only true on a re-attach after the cache was filled; reflection failures are just logged
		// and the fragment keeps the manager it already has.
		if (fragmentManagerFallback && fallbackFragmentManager != null) {
			// Put the cached fragment manager back into the fragment
			try {
				Field fragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
				fragmentManagerField.setAccessible(true);
				fragmentManagerField.set(this, fallbackFragmentManager);
			} catch (NoSuchFieldException nsfe) {
                HSLogger.d("MainFragment", "NoSuchFieldException", nsfe, null);
			} catch (IllegalAccessException iae) {
                HSLogger.d("MainFragment", "IllegalAccessException", iae, null);
			}
		}
	}

	protected final boolean isScreenLarge() {
		return getResources().getBoolean(R.bool.is_screen_large);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			toolbarId = args.getInt("toolbarId");
		}
		// Example: toolbarId 0 with a non-zero menu uses the options menu; a non-zero toolbarId
		// leaves the menu to onViewCreated instead.
		if (toolbarId == 0 && getMenuResource() != 0) {
			setHasOptionsMenu(true);
		}
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs only when both toolbarId and the menu resource are non-zero; the id must resolve to
        // a Toolbar in the fragment's activity.
        if (!(toolbarId == 0 || getMenuResource() == 0)) {
            toolbar = (Toolbar) getActivity().findViewById(toolbarId);
            toolbar.inflateMenu(getMenuResource());
            setupMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Asks the outermost activity, so nested fragments see the same answer as their
            // top-level parent.
            configChanging = getHostActivity(this).isChangingConfigurations();
        }
    }

    @Override
	public void onDetach() {
		// Releases what ContextUtils holds before the superclass finishes detaching.
		ContextUtils.release();
		super.onDetach();
	}

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only reached after onCreate called setHasOptionsMenu(true), so the menu resource is
		// non-zero here.
		inflater.inflate(getMenuResource(), menu);
		setupMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	protected int getMenuResource() {
		return 0;
	}
	protected void setupMenu(Menu menu) {

	}

    public static Activity getHostActivity(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        // Climbs to the outermost fragment and returns its activity; a null fragment gives null.
        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        return fragment.getActivity();
    }

    public final boolean isDualPane() {
        // Both the is_dual_pane and is_screen_large resource flags must be true.
        return dualPane && isScreenLarge();
    }

    public final void setTitle(String title) {
        // The inbox sets its own title; other fragments look up an enclosing inbox, and if there
        // is none the title is left unchanged.
        if (this instanceof CampaignInboxFragment) {
            ((CampaignInboxFragment) this).setToolbarTitle(title);
            return;
        }
        CampaignInboxFragment parent = FragmentNavigator.findInboxFragment(this);
        if (parent != null) {
            parent.setToolbarTitle(title);
        }
    }
}
