/*
 * Shows an AlertDialog around a RecyclerView of the favourite sections, which show() loads from
 * FavoritesRepository. show() must run first: it attaches the adapter and the touch helper and
 * assigns the dialog. A local list mirrors the rows; each removal or drag updates it and the
 * adapter at once, then goes to FavoritesRepository without waiting for the result. A drag can
 * span many onMove calls, so its start and end are tracked across them and sent as one move when
 * the drag ends.
 */
package flipboard.gui.board

import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.bindTo

/**
 * Edit Home: the favourite sections in their carousel order, to drag into another order by their
 * handle or to remove; a tap on one opens its menu. Each change goes to the server at once.
 */
class HomeEditDialog(private val activity: FlipboardActivity, private val methodEventData: UsageEvent.MethodEventData) {
    /**
     * Starts empty and is replaced when the load returns, so the dialog shows no rows until then.
     */
    private var sections: MutableList<Section> = mutableListOf()
    private val list = RecyclerView(activity)
    private lateinit var dialog: AlertDialog
    /**
     * -1 means no drag is in progress; clearView resets both values to it.
     */
    private var dragFrom = -1
    private var dragTo = -1

    private class FavoriteHolder(val row: ReorderItemView) : RecyclerView.ViewHolder(row)

    /**
     * Only up and down drags are allowed; swipe directions are 0, so swiping does nothing.
     */
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
            // Only the first onMove of a drag sets dragFrom. Dragging row 1 to row 3 calls onMove
            // for 1→2, then 2→3, giving dragFrom 1 and dragTo 3, and one move 1→3 is sent.
            if (dragFrom < 0) dragFrom = from.adapterPosition
            dragTo = to.adapterPosition
            // Removing and then inserting keeps the local list in the order shown on screen.
            sections.add(dragTo, sections.removeAt(from.adapterPosition))
            list.adapter?.notifyItemMoved(from.adapterPosition, dragTo)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        /** The drag has ended: the section moves on the server from where it was to where it was dropped. */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Nothing is sent when no move happened or when the row was dropped where it started.
            if (dragFrom >= 0 && dragFrom != dragTo) {
                FavoritesRepository.moveFavorite(dragFrom, dragTo).subscribe(SubscriberAdapter())
            }
            dragFrom = -1
            dragTo = -1
        }
    })

    private val adapter = object : RecyclerView.Adapter<FavoriteHolder>() {
        override fun getItemCount() = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteHolder {
            val row = ReorderItemView(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return FavoriteHolder(row)
        }

        override fun onBindViewHolder(holder: FavoriteHolder, position: Int) {
            val section = sections[position]
            holder.row.titleTextView.text = section.feedTitle
            ImageManager.createBuilder(activity).load(section.info.imageUrl).into(holder.row.itemImageView)
            // The tap opens the section's menu, whose first argument dismisses this dialog.
            holder.row.setOnClickListener(InvokeClickListener {
                ShowSectionMenuCallback({ dialog.dismiss() }, activity, section, methodEventData, "edit_home").invoke()
            })
            holder.row.removeButton.setOnClickListener {
                // The index is looked up at click time, because drags and removals shift positions
                // after binding; a section already gone gives -1 and nothing happens.
                val index = sections.indexOf(section)
                if (index >= 0) {
                    sections.removeAt(index)
                    notifyItemRemoved(index)
                    FavoritesRepository.removeFavorites(listOf(section), "edit_home").subscribe(SubscriberAdapter())
                }
            }
            // A press on the handle starts the drag; returning false leaves the event unconsumed.
            holder.row.reorderHandleView.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) touchHelper.startDrag(holder)
                false
            }
        }
    }

    fun show() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "edit_home")
                .set(UsageEvent.CommonEventData.method, methodEventData)
                .submit()
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        touchHelper.attachToRecyclerView(list)
        // The dialog is assigned here, and the row tap's dismiss reads it, so rows rely on show()
        // having run.
        dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.edit_home)
                .setView(list)
                .setPositiveButton(R.string.ok_button, null)
                .show()
        // The load is bound to the list, and errors are ignored, which leaves the dialog empty.
        FavoritesRepository.loadFavorites()
                .subscribeOnIo()
                .observeOnMainThread()
                .bindTo(list)
                .subscribe({
                    // toMutableList makes a new list, so local edits never change the emitted one.
                    sections = it.toMutableList()
                    adapter.notifyDataSetChanged()
                }, {})
    }
}
