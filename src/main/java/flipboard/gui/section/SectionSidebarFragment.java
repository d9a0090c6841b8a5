/*
 * Lists the magazines from a section's sidebar in a RecyclerView and opens a magazine when it is
 * tapped. newInstance packs the section id and navFrom into the fragment arguments. onCreate
 * resolves the Section from the current user, and onCreateView builds the list and subscribes to
 * the section's sidebar groups. The first group with items and a magazine usage type fills the
 * adapter. onCreateView dereferences section, so the fragment must be created with arguments, as
 * newInstance does.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.gui.section.component.SectionItem;
import flipboard.gui.section.component.SectionItemListComponent;
import flipboard.model.Magazine;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ArticleIntents;

import rx.functions.Action1;

import java.util.List;

public final class SectionSidebarFragment extends LifecycleFragment {

    /**
     * navFrom is passed on unchanged when a magazine is opened.
     */
    String navFrom;

    private Section section;

    /**
     * The section id and navFrom are stored in a Bundle under "argument_section_id" and
     * "argument_nav_from". They are read back under the same keys in onCreate(Bundle), so both places
     * must change together.
     */
    public static SectionSidebarFragment newInstance(String sectionId, String navFrom) {
        SectionSidebarFragment fragment = new SectionSidebarFragment();
        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            // The section is looked up on the current user by id, and the other four arguments are
            // passed as null.
            section = FlipboardManager.getInstance().getUser().getSection(sectionId, null, null, null, null);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        SectionItemListComponent sidebarAdapter = new SectionItemListComponent(recyclerView, false, false, null);
        sidebarAdapter.onItemClickListener = new SectionItemListComponent.OnItemClickListener() {
            @Override
            public void onItemClick(SectionItem item) {
                // The cast holds because the subscription below adds only MagazineItem entries to
                // the adapter.
                ArticleIntents.openMagazine(getActivity(), ((SectionItem.MagazineItem) item).getMagazine(), navFrom);
            }
        };
        // Groups arrive typed as Object and are cast to a list of SidebarGroup. A null emission
        // leaves the adapter as it was.
        section.observeSidebarGroups().subscribe(new Action1<Object>() {
            @Override
            public void call(Object sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup sidebarGroup : (List<SidebarGroup>) sidebarGroups) {
                        // Only the first group that has items and a magazine usage type is used;
                        // the break below ignores any later groups.
                        if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                            List<Magazine> magazines = ConversionHelper.feedItemListToMagazineList(sidebarGroup.items);
                            sidebarAdapter.loading = false;
                            // Each matching emission replaces the previous contents rather than
                            // adding to them.
                            sidebarAdapter.items.clear();
                            // A null conversion result still clears the list and turns off
                            // loading, so the list shows empty.
                            if (magazines != null) {
                                for (Magazine magazine : magazines) {
                                    sidebarAdapter.items.add(new SectionItem.MagazineItem(magazine));
                                }
                            }
                            sidebarAdapter.adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        });
        return recyclerView;
    }
}
