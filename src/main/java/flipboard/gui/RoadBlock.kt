/*
 * Fills the roadblock's child views, which must come from the layout it is inflated with.
 * setService sets the message and logo from the service's config, and the click setters wire the
 * logo, subscribe and sign-in views to callbacks. setExitPath records an item exit usage event
 * carrying this view's type and the path taken.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.MeteringHelper
import flipboard.util.MeteringView

/**
 * Stands in for a metered article once the user has read the service's free articles: the
 * service's logo, and buttons to subscribe or sign in to the service.
 */
class RoadBlock(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), MeteringView {
    override val viewType = MeteringView.ViewType.roadblock

    /** Shows the service's name and logo. */
    fun setService(service: String?) {
        val config = FlipboardManager.instance.getConfigService(service)
        findViewById<TextView>(R.id.roadblock_message).text =
                Format.format(context.getString(R.string.roadblock_message_format), config.displayName() ?: service)
        ImageManager.createBuilder(context).load(config.meteringPartnerLogo).into(findViewById<ImageView>(R.id.roadblock_logo))
    }

    fun setLogoClickListener(listener: () -> Unit) = onClick(R.id.roadblock_logo, listener)

    fun setSubscribeClickListener(listener: () -> Unit) = onClick(R.id.roadblock_subscribe, listener)

    fun setSignInClickListener(listener: () -> Unit) = onClick(R.id.roadblock_sign_in, listener)

    /**
     * Each call replaces that view's earlier listener. The id must be present in the layout, or
     * the call fails on null.
     */
    private fun onClick(id: Int, listener: () -> Unit) = findViewById<View>(id).setOnClickListener { listener() }

    override fun setExitPath(exitPath: MeteringHelper.ExitPath) {
        // The event's type is the view type's name and its method the exit path's name, for
        // example roadblock.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, viewType.name)
                .set(UsageEvent.CommonEventData.method, exitPath.name)
                .submit()
    }
}
