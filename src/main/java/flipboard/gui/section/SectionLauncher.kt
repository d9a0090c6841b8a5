/*
 * Starts a Section's SectionActivity, or the service login screen when that section's service
 * needs a login the user has not done. The companion factories turn different inputs into a
 * Section: section links, drawer items, TOC sections and remote ids. Most of them reuse the user's
 * section found by remote id, or else create and register a new one. Factories taking an ad copy
 * its referral data onto the section through applyAd before returning. launch reads only the
 * wrapped section's remote id.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.usage.UsageEvents

/**
 * The constructor is private, so instances come only from the companion factories.
 */
class SectionLauncher private constructor(private val section: Section) {

    companion object Factory {
        @JvmStatic
        fun forSectionLink(link: FeedSectionLink): SectionLauncher {
            // No ad and no source section are passed, so applyAd leaves the section unchanged.
            return forSectionLinkWithAd(link, null, null)
        }

        @JvmStatic
        fun forDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
            val user: User = FlipboardManager.instance.user
            // Looking the section up by remote id first means repeated launches reuse the user's
            // section instead of registering duplicates.
            var section: Section? = user.findSectionByRemoteId(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addSection(section)
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        fun forSectionLinkWithAd(sectionLink: FeedSectionLink, ad: Ad?, sourceSection: Section?): SectionLauncher {
            // The !! throws NullPointerException when the link cannot be converted to a
            // ValidSectionLink.
            val validLink: ValidSectionLink = sectionLink.toValidSectionLink()!!
            return forValidSectionLink(validLink, ad, sourceSection)
        }

        @JvmStatic
        fun forSection(section: Section): SectionLauncher {
            val user: User = FlipboardManager.instance.user
            // The given section is registered only if no section with its remote id exists; the
            // launcher still wraps the passed instance even when a different one is already
            // registered.
            if (user.findSectionByRemoteId(section.feed.remoteid) == null) {
                user.addSection(section)
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        fun forRemoteId(remoteId: String): SectionLauncher = forSectionId(remoteId, null, "flipboard", null, null, null, null)

        @JvmStatic
        fun forRemoteIdWithAd(remoteId: String, title: String?, service: String?, feedType: String?, sectionImageUrl: String?, ad: Ad? = null, sourceSection: Section? = null): SectionLauncher = forSectionId(remoteId, title, service, feedType, sectionImageUrl, ad, sourceSection)

        @JvmStatic
        fun forSectionDetails(remoteId: String, sectionTitle: String?, serviceName: String?, feedType: String?, sectionImageURI: String?) = forSectionId(remoteId, sectionTitle, serviceName, feedType, sectionImageURI, null, null)

        fun forValidSectionLink(sectionLink: ValidSectionLink, ad: Ad?, sourceSection: Section?): SectionLauncher {
            val user: User = FlipboardManager.instance.user
            var section: Section? = user.findSectionByRemoteId(sectionLink.remoteId)
            if (section == null) {
                section = Section(sectionLink.remoteId, sectionLink.feedType, sectionLink.title,
                        sectionLink.service, null, sectionLink.isPrivate)
                user.addSection(section)
            }
            applyAd(section, ad, sourceSection)
            return SectionLauncher(section)
        }

        fun forTocSection(tocSection: TocSection): SectionLauncher {
            val user: User = FlipboardManager.instance.user
            var section: Section? = user.findSectionByRemoteId(tocSection.remoteid)
            if (section == null) {
                section = Section(tocSection)
                user.addSection(section)
            }
            return SectionLauncher(section)
        }

        fun forSectionId(
                sectionId: String,
                sectionTitle: String?,
                serviceName: String?,
                feedType: String?,
                sectionURI: String?,
                ad: Ad?,
                sourceSection: Section?
        ): SectionLauncher {
            // Lookup and creation are left to getOrCreateSection here, unlike the other factories,
            // which search and add themselves.
            val section: Section = FlipboardManager.instance.user.getOrCreateSection(sectionId, sectionTitle, serviceName, feedType, sectionURI)
            applyAd(section, ad, sourceSection)
            return SectionLauncher(section)
        }

        /**
         * This does nothing without an ad. referringSectionId is overwritten only when a source
         * section is given, so any previous value otherwise stays.
         */
        private fun applyAd(section: Section, ad: Ad?, sourceSection: Section?) {
            if (ad != null) {
                // An ad_id that is null or not an integer, such as "abc", is stored as 0; an id of
                // "42" is stored as 42.
                section.referringAdId = ad.ad_id?.toIntOrNull() ?: 0
                section.referringAdType = UsageEvents.getAdType(ad)
                if (sourceSection != null) {
                    section.referringSectionId = sourceSection.feed.remoteid
                }
                section.adMetricValues = ad.metricValues
            }
        }
    }

    @JvmOverloads
    fun launch(context: Context, navFrom: String, initialPageIndex: Int = -1, intentCustomizer: ((Intent) -> Unit)? = null) {
        val remoteId = section.feed.remoteid
        // The login screen is shown only when the remote id needs login and the user is not logged
        // into it, so an already logged-in service opens the section directly.
        val needsLogin: Boolean = FlipboardManager.instance.isLoginRequired(remoteId) && !FlipboardManager.instance.user.isServiceLoggedIn(remoteId)
        if (needsLogin) {
            val serviceLoginIntent = Intent(context, ServiceLoginActivity::class.java)
            serviceLoginIntent.putExtra("service", remoteId)
            serviceLoginIntent.putExtra("extra_usage_login_opened_from", navFrom)
            context.startActivity(serviceLoginIntent)
        } else {
            val sectionIntent = Intent(context, SectionActivity::class.java)
            sectionIntent.putExtra("extra_section_id", remoteId)
            sectionIntent.putExtra("extra_nav_from", navFrom)
            // -1 is the default and means the extra is omitted entirely.
            if (initialPageIndex != -1) {
                sectionIntent.putExtra("extra_initial_page_index", initialPageIndex)
            }
            sectionIntent.putExtra("should_finish_other_section_activities", false)

            // The customizer runs after all standard extras are set, so it can overwrite any of
            // them before the activity starts.
            intentCustomizer?.let { it(sectionIntent) }

            context.startActivity(sectionIntent)
        }
    }

    fun launchFromNav(context: Context, navFrom: String) {
        // Passes 1 as the initial page index, so extra_initial_page_index is always set.
        launch(context, navFrom, 1)
    }

    fun launchReplacing(context: Context, navFrom: String) {
        // Passes 0 as the initial page index, which differs from the -1 default and is therefore
        // put on the intent.
        launch(context, navFrom, 0)
    }
}
