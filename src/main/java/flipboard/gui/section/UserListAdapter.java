/*
 * Feeds a RecyclerView from the owning UserListFragment's users list and showLoading flag. There
 * is one row per user, plus a trailing loading row while showLoading is true. View type 0 is a
 * user row and type 1 the loading row, chosen by whether the position falls inside the users list.
 * User rows show the title, verification, description and avatar, bind a follow button, and open
 * the user's section when tapped, passing navFrom along. The adapter keeps no copy of the data, so
 * RecyclerView sees changes to users or showLoading only after the adapter is notified.
 */
package flipboard.gui.section;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ToolboxExtensionsKt;
import flipboard.util.ImageManager;

/** List of user sections. */
final class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private UserListFragment owner;
    /**
     * Handed to each follow button and to the section launch on row taps.
     */
    String navFrom;

    public UserListAdapter(UserListFragment owner, String navFrom) {
        this.owner = owner;
        this.navFrom = navFrom;
    }

    @Override
    public final int getItemCount() {
        // Example: 3 users while loading gives 4 items, with the loading row at position 3.
        return owner.users.size() + (owner.showLoading ? 1 : 0);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder v = null;
        // The cases match the types returned by getItemViewType.
        switch (viewType) {
            case 0:
                v = new UserViewHolder(LayoutInflater.from(owner.getContext()).inflate(R.layout.user_row, parent, false));
                break;
            case 1:
                // Loading view holder
                v = new LoadingViewHolder(LayoutInflater.from(owner.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false));
                break;
        }
        return v;
    }

    @Override
    public final int getItemViewType(int position) {
        return position < owner.users.size() ? 0 : 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                FeedSectionLink user = null;
                // Type 0 is only returned for positions inside the users list, so user is set
                // here.
                if (position < owner.users.size()) {
                    user = owner.users.get(position);
                }
                UserViewHolder userHolder = (UserViewHolder) holder;
                // Stored on the holder so that a tap opens the user currently bound to this reused
                // row.
                userHolder.section = user;
                userHolder.usernameView.setText(user.title);
                userHolder.usernameView.setVerifiedType(user.verifiedType);
                ToolboxExtensionsKt.setTextOrHide(userHolder.descriptionView, user.description);

                ImageManager.createBuilder(userHolder.avatarView.getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(user.image).into(userHolder.avatarView);

                // The follow button is bound to the current user's section for this link, found or
                // created by findOrCreateSection.
                userHolder.followButton.setSection(FlipboardManager.getInstance().getUser().findOrCreateSection(user));
                userHolder.followButton.setFrom(navFrom);
                break;
        }
    }

    @Override
    public final long getItemId(int position) {
        // Ids are row positions, so an id follows the position rather than the user when the list
        // changes.
        return position;
    }

    final class UserViewHolder extends RecyclerView.ViewHolder {
        FeedSectionLink section;
        UsernameTextView usernameView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;

        public UserViewHolder(final View itemView) {
            super(itemView);
            usernameView = (UsernameTextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_image);
            followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
            followButton.setInverted(false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Open the user's section when the user row is clicked
                    if (section != null) {
                        // The null check covers a row that has been created but not yet bound.
                        SectionLauncher.forSectionLink(section).launchReplacing(itemView.getContext(), navFrom);
                    }
                }
            });
        }
    }

    final class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
