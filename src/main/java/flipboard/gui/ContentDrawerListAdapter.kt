package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemBase
import flipboard.model.ContentDrawerListItemHeader
import flipboard.util.ImageManager

/**
 * The rows of a drawer list: headings, and items with their icon, name and description. Headings
 * can't be tapped.
 */
class ContentDrawerListAdapter(private val context: Context) : BaseAdapter() {
    private val items = ArrayList<ContentDrawerListItem>()

    fun setItems(items: List<ContentDrawerListItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun addItem(item: ContentDrawerListItem) {
        items.add(item)
        notifyDataSetChanged()
    }

    fun getListItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = items.size

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (items[position] is ContentDrawerListItemHeader) 0 else 1

    override fun areAllItemsEnabled() = false

    override fun isEnabled(position: Int) = items[position] !is ContentDrawerListItemHeader

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        if (item is ContentDrawerListItemHeader) {
            val header = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_header, parent, false)
            header.findViewById<TextView>(R.id.list_header_title).text = item.title
            return header
        }
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item, parent, false)
        row.findViewById<TextView>(R.id.list_item_title).text = item.name
        val description = row.findViewById<TextView>(R.id.list_item_description)
        description.text = (item as? ContentDrawerListItemBase)?.description
        description.visibility = if (description.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val icon = row.findViewById<ImageView>(R.id.list_item_icon)
        icon.setImageDrawable(null)
        if (item.icon != null) {
            val request = ImageManager.createBuilder(context).load(item.icon)
            (if ((item as? ContentDrawerListItemBase)?.clipRound == true) request.circleCrop() else request).into(icon)
        }
        return row
    }
}
