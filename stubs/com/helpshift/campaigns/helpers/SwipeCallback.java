// Stand-in for the Helpshift SDK's swipe helper (not served): a row swiped sideways is deleted
// with undo.
package com.helpshift.campaigns.helpers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.helpshift.campaigns.inbox.CampaignListFragment;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final CampaignListFragment fragment;

    public SwipeCallback(Context context, CampaignListFragment fragment) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.fragment = fragment;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        fragment.deleteCampaign(viewHolder.getAdapterPosition(), true);
    }
}
