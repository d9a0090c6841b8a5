// Stand-in for the Helpshift SDK's campaign list adapter (not served): one row per displayed
// campaign (unread in bold), tagged with its id, with a context menu to mark it read or delete it.
package com.helpshift.campaigns.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.campaigns.models.Campaign;
import com.helpshift.campaigns.presenters.CampaignListController;

public class CampaignListAdapter extends RecyclerView.Adapter<CampaignListAdapter.Holder> {
    public final CampaignListController presenter;
    private final View.OnClickListener clickListener;
    public int selectedPosition = -1;

    public CampaignListAdapter(CampaignListController presenter, View.OnClickListener clickListener) {
        this.presenter = presenter;
        this.clickListener = clickListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hs__campaign_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        Campaign campaign = presenter.state.campaignAt(position);
        holder.title.setText(campaign.title);
        holder.title.setTypeface(null, campaign.read ? Typeface.NORMAL : Typeface.BOLD);
        holder.body.setText(campaign.body);
        holder.itemView.setTag(campaign.identifier);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                selectedPosition = holder.getAdapterPosition();
                menu.add(0, R.id.mark_campaign_as_read, 0, R.string.hs__cam_mark_read);
                menu.add(0, R.id.delete_campaign, 1, R.string.hs__cam_delete);
            }
        });
    }

    @Override
    public int getItemCount() {
        return presenter.getCount();
    }

    public void removeItem(int position, boolean undoable) {
        presenter.state.delete(position, undoable);
        notifyItemRemoved(position);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView body;

        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.hs__campaign_title);
            body = (TextView) view.findViewById(R.id.hs__campaign_body);
        }
    }
}
