/*
 * Fetches the content guide for the current edition's locale once, at construction, off the main
 * thread. It turns the guide into rows: a header for each group, followed by a content row for
 * each of the group's section links. The subscription is bound to this view. Errors end in the
 * empty subscriber, so a failed fetch leaves the list empty.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.section.ContentItem
import flipboard.gui.section.HeaderItem
import flipboard.gui.section.ListItem
import flipboard.gui.section.SectionAdapter
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bindTo

/**
 * The content guide of the user's edition: the sections it offers to follow, in titled groups.
 * A tap opens the section, as coming from where the guide was opened.
 */
class ContentGuideView(context: Context) : RecyclerView(context) {
    private val adapter = SectionAdapter()
    /**
     * One icon size, from resources, serves every row's image.
     */
    private val imageSize = resources.getDimensionPixelSize(R.dimen.list_item_icon_size)
    /**
     * Read when a row is tapped, so a later setNavFrom still reaches the sections it opens.
     */
    private var navFrom = "content_guide"

    init {
        layoutManager = LinearLayoutManager(context)
        setAdapter(adapter)
        FlipboardManager.instance.flapClient.client.getEditionContentGuide(FlipboardManager.instance.currentEdition.locale)
                .subscribeOnIo()
                .observeOnMainThread()
                .bindTo(this)
                .doOnNext { guide ->
                    val rows = ArrayList<ListItem>()
                    for (group in guide.groups) {
                        rows.add(HeaderItem(group.title))
                        // mapTo appends to rows in order, so a group with two links yields its
                        // header and then two content rows; links of feed type "profile" get a
                        // circular image.
                        group.sections.mapTo(rows) { link ->
                            ContentItem(title = link.title, description = link.description, attribution = link.service, image = link.image,
                                    imageSize = imageSize, circular = link.feedType == "profile", openItem = {
                                SectionLauncher.forSectionLink(link).launch(context, navFrom)
                            })
                        }
                    }
                    // The whole list is replaced, and notifyDataSetChanged redraws every row.
                    adapter.items = rows
                    adapter.notifyDataSetChanged()
                }
                .subscribe(SubscriberAdapter())
    }

    /**
     * Where the guide was opened from, passed on to the sections it opens.
     */
    fun setNavFrom(navFrom: String) {
        this.navFrom = navFrom
    }
}
