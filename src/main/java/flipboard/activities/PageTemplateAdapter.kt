/*
 * Lists every page template in an AdapterView, building each row in code with its name,
 * description and one or two PageTemplatePreview views. Templates that do not fit the host's
 * bottom sheet are flagged with a warning and previewed without numbered colors. Tapping a row
 * adds a TemplateDetailFragment over the activity content, which finds the same template again by
 * its position.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.PageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.toolbox.MapUtils

internal class PageTemplateAdapter(private val activity: FlipboardActivity) : BaseAdapter(), AdapterView.OnItemClickListener {
    private val templates = PageTemplates.templates
    /**
     * Computed once, when the first row is drawn, from the bottom sheet's size in dp, e.g. 1080 by
     * 1920 px at density 3 gives 360 by 640; later size changes are not picked up.
     */
    private val availableTemplates by lazy {
        val density = activity.resources.displayMetrics.density
        PageTemplates.getAvailableTemplates((activity.bottomSheetLayout.width / density).toInt(), (activity.bottomSheetLayout.height / density).toInt())
    }

    private val itemSpacing = activity.resources.getDimensionPixelSize(R.dimen.item_space)

    override fun getCount(): Int {
        // Counts all templates, not only the available ones, so unavailable ones still get rows.
        return templates.size
    }

    override fun getItem(position: Int): Any {
        return getTemplate(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun getTemplate(position: Int): SectionPageTemplate {
        return templates[position]
    }

    @Suppress("DEPRECATION")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getTemplate(position)
        // Each call builds a fresh row; convertView is not reused.
        val rootView = LinearLayout(activity)
        rootView.orientation = LinearLayout.VERTICAL
        val padding = rootView.resources.getDimensionPixelSize(R.dimen.item_space_extra)
        rootView.setPadding(padding, padding, padding, padding)

        val nameView = FLStaticTextView(activity)
        nameView.text = "Name: " + template.name
        rootView.addView(nameView)

        val descriptionView = FLStaticTextView(activity)
        descriptionView.text = "Description: " + template.description
        rootView.addView(descriptionView)

        if (template !in availableTemplates) {
            val unavailableWarning = FLStaticTextView(activity)
            unavailableWarning.text = "Unavailable for pagination on this device"
            rootView.addView(unavailableWarning)
        }

        val previewsView = LinearLayout(activity)
        previewsView.orientation = LinearLayout.HORIZONTAL
        previewsView.gravity = Gravity.CENTER_VERTICAL

        // With weights 10 and 15 on tablets, the landscape preview gets 40% and the portrait one
        // 60% of the width left after the margin; on phones the landscape preview alone fills the
        // row.
        val leftParams = LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT, 10f)
        previewsView.addView(PageTemplatePreview(activity, template, true, template in availableTemplates), leftParams)

        if (FlipboardManager.instance.isTablet) {
            val rightParams = LinearLayout.LayoutParams(0, WindowManager.LayoutParams.WRAP_CONTENT, 15f)
            rightParams.leftMargin = itemSpacing
            previewsView.addView(PageTemplatePreview(activity, template, false, template in availableTemplates), rightParams)
        }

        rootView.addView(previewsView)

        return rootView
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val fragment = TemplateDetailFragment()
        // Only the position is passed; the fragment looks the template up in
        // PageTemplates.templates, the same list this adapter shows, so positions agree.
        fragment.arguments = Bundle().apply { putInt("position", position) }
        // The detail view is added on top of android.R.id.content without a back stack entry.
        activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .commit()
    }

    /**
     * The template's position in the list comes in the arguments bundle, so the fragment is made
     * again after recreation.
     */
    class TemplateDetailFragment : LifecycleFragment() {
        /**
         * A getter rather than an initializer, because the fragment is constructed before its
         * arguments are set in onItemClick.
         */
        private val template get() = PageTemplates.templates[arguments!!.getInt("position")]

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val tv = FLStaticTextView(inflater.context)
            tv.setBackgroundResource(R.color.background_light)
            tv.text = MapUtils.describe(template)
            return tv
        }
    }
}
