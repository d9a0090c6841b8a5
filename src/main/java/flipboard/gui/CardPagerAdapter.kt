package flipboard.gui

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.ConfigSection
import flipboard.util.ImageManager

/**
 * Pages of section cards: the section's image with its title.
 */
class CardPagerAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {
    override fun getCount() = sections.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val card = LayoutInflater.from(context).inflate(R.layout.section_card, container, false)
        val section = sections[position]
        card.findViewById<TextView>(R.id.section_card_title).text = section.title
        ImageManager.createBuilder(context).load(section.image).into(card.findViewById<FLMediaView>(R.id.section_card_image))
        container.addView(card)
        return card
    }

    override fun destroyItem(container: ViewGroup, position: Int, card: Any) {
        container.removeView(card as View)
    }

    override fun isViewFromObject(view: View, card: Any) = view === card
}
