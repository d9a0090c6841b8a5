/*
 * Builds a bottom-sheet panel for one section: a header with title, avatar, description and an
 * optional overflow menu, above a list whose rows depend on the kind of section. The constructor
 * picks one branch (editable, board, magazine, follower profile, profile or any other section),
 * fetches data on the IO thread, maps it into ListItem rows, and on the main thread replaces the
 * adapter's items wholesale. Extra pages such as add-sources and search are pushed into a
 * ViewFlipper over the guide, and returnToContentGuide pops back to the first page.
 * updateBoardSection adds or removes one source and passes the server's new response to a callback
 * so the list can rebuild. Callers construct the presenter and then call showFastSectionSwitcher
 * to put the flipper into the dialog and show it.
 */
package flipboard.gui.section

import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.bag_board.AddSourcesPresenter
import flipboard.gui.OverflowMenu
import flipboard.gui.TermsDialog
import flipboard.gui.board.BoardActions
import flipboard.gui.board.addBoardMenuItems
import flipboard.gui.board.addMagazineMenuItems
import flipboard.gui.search.SearchPresenter
import flipboard.gui.section.component.SectionMenus
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.HtmlUtil
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.usage.UsageEvents
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ArticleIntents

/**
 * navFrom is only forwarded to updateBoardSection for edit logging; every launch, menu and invite
 * call below passes the fixed string "fast_section_switcher" instead.
 */
class SectionContentGuidePresenter (
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navFrom: String
) {
    private val viewFlipper = ViewFlipper(activity)
    /**
     * Because a root is given, the inflated layout is attached as the flipper's first child and
     * the returned view is the flipper itself, so the findViewById calls in init search the
     * flipper's tree and child 0 is always the guide page.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, viewFlipper)
    private val contentGuideHeader: SectionContentGuideHeaderView
    private val contentRecyclerView: RecyclerView
    private val bottomSheetDialog: TermsDialog
    /**
     * Shared by every branch; each data path assigns a complete new items list and then calls
     * notifyDataSetChanged, so rows are never merged with an earlier load.
     */
    private val adapter = SectionAdapter()
    /**
     * Read once and passed as imageSize to every ContentItem built here, so all row images use the
     * same list icon dimension.
     */
    private val imageSize = activity.resources.getDimensionPixelSize(R.dimen.list_item_icon_size)
    companion object {
        // Sends one add or remove request for itemId against the board behind section, passing
        // version so the server sees which state of the board the edit was made against. On
        // success block receives the new BoardsResponse before the edit is logged and a "done"
        // toast is shown; on error the edit is logged as failed and an error toast is shown.
        // Either way the progress dialog is closed at the end.
        fun updateBoardSection(activity: FlipboardActivity, addSection: Boolean, itemId: String, section: Section, version: Int, navFrom: String?, block: (BoardsResponse) -> Unit):Unit {
            // Opened before the request starts; the doOnTerminate step below is what closes it, so
            // any new exit path must also end in finishProgress.
            activity.progressDialog.setMessage(R.string.editing_magazine_progress_text).show()
            val observable = if (addSection) {
                FlipboardManager.instance.service.client.updateBoardAddSection(section.remoteid, itemId, version)
            } else {
                FlipboardManager.instance.service.client.updateBoardRemoveSection(section.remoteid, itemId, version)
            }
            // The request runs on the IO scheduler while the callbacks run on the main thread,
            // because block typically rebuilds the adapter and the toasts touch the UI.
            observable.subscribeOnIo().observeOnMainThread()
                    .doOnNext {
                        block(it)
                        // The final argument is 1 on success here and 0 in the error path below,
                        // so the two outcomes are told apart in the same edit log.
                        BoardActions.logEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                        activity.toaster.showMessage(activity.getString(R.string.done_button))
                    }.doOnError {
                        BoardActions.logEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                        activity.toaster.showError(activity.getString(R.string.edit_magazine_error_message))
                    }.doOnTerminate {
                        // doOnTerminate runs after completion and after an error alike, so the
                        // progress dialog never stays open after a finished request.
                        activity.finishProgress()
                    }.subscribe(SubscriberAdapter())
        }
    }

    /**
     * Shortcut constructor for callers that have no origin of their own; navFrom becomes
     * "fast_section_switcher".
     */
    constructor(activity: FlipboardActivity, section: Section): this(activity, section, "fast_section_switcher") {
    }

    init {
        // Created before the header's click handler and the menu callbacks are wired up, since
        // those lambdas capture it to dismiss the sheet.
        bottomSheetDialog = TermsDialog(activity)
        contentGuideHeader = contentView.findViewById(R.id.section_content_guide_header)
        contentRecyclerView = contentView.findViewById(R.id.section_content_guide_content)
        contentRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        contentRecyclerView.adapter = adapter
        contentGuideHeader.setTitle(section.title)

        val user = FlipboardManager.instance.user
        // Ownership only applies to magazines: the user owns one when the magazine found through
        // magazineTarget is in the user's own list and its author's userid equals the user's id;
        // every other section counts as not owned.
        val isOwner = if (section.isMagazine) {
            val magazine = user.getMagazine(section.feed.magazineTarget)
            magazine != null && user.userId == magazine.author.userid
        } else {
            false
        }
        // Dynamic feeds never show the menu. Otherwise it shows for boards, for owners, or when
        // the section is not yet a favorite; for example a magazine the user does not own and has
        // already favorited gets no menu.
        val showOverflowMenu = !section.feed.dynamicFeed && (section.isBoard || isOwner || !FavoritesRepository.containsSection(section))

        contentGuideHeader.setOptionsButtonVisibility(showOverflowMenu)
        // On each tap a fresh menu is anchored to the tapped view: board or magazine entries come
        // first, then the shared section entries, and every entry's callback dismisses the sheet.
        contentGuideHeader.setOnOptionsClick {
            val menu = OverflowMenu(activity, it)

            if (section.isBoard) {
                menu.addBoardMenuItems(activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") {
                    bottomSheetDialog.dismiss()
                }
            } else if (section.isMagazine) {
                menu.addMagazineMenuItems(activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") {
                    bottomSheetDialog.dismiss()
                }
            }

            SectionMenus.showSectionMenu(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false) {
                bottomSheetDialog.dismiss()
            }
            menu.menu.show()
        }

        // The account may be missing, so its name and avatar are read with safe calls and may
        // reach the header as null.
        val account = user.getAccount("flipboard")

        // Editable sections load their sources through boards() and get an add-sources row plus a
        // removable row for each source.
        if (section.isEditable) {
            val avatarImageText = Format.format(activity.getString(R.string.toc_magazine_byline), account?.name)
            contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.avatar, avatarImageText)

            // Rebuilds the list of the board's sources; called again after every add or remove
            fun populateList(boardsResponse: BoardsResponse) {
                // Only the first result is used. With no results the list is still replaced, but
                // with an empty list, so old rows disappear.
                val tocSection = boardsResponse.results.firstOrNull()
                val itemList = ArrayList<ListItem>()
                if (tocSection != null) {
                    val subsections = tocSection.subsections
                    // The add-sources row always comes first whenever a board result exists, even
                    // when it has no subsections yet.
                    itemList.add(IconItem(
                            R.drawable.ic_add_source,
                            activity.getString(R.string.add_sources_row_title),
                            activity.getString(R.string.add_sources_row_description),
                            {
                                // The first lambda handles a selection by going back to the guide
                                // and adding only the first selected item; the second reports
                                // whether a candidate (the lambda's receiver) is already a source;
                                // the third opens search in a further page.
                                val addSourcesPresenter = AddSourcesPresenter(activity,
                                        { selectedItems ->
                                            returnToContentGuide()
                                            // tocSection.version is the version captured when this
                                            // list was built; because the callback rebuilds the
                                            // list from the new response, the next edit closes
                                            // over the updated version.
                                            updateBoardSection(activity, true, selectedItems.first().remoteid, section, tocSection.version, navFrom) {
                                                populateList(it)
                                            }
                                        },
                                        {
                                            // Matches the candidate's link remoteid against the
                                            // subsections captured when this list was last built,
                                            // not against a fresh server copy.
                                            subsections.find { it.remoteid == this.link.remoteid } != null
                                        },
                                        {
                                            val searchViewPresenter = SearchPresenter(activity, null, true) { selectedSection ->
                                                returnToContentGuide()
                                                updateBoardSection(activity, true, selectedSection.link.remoteid, section, tocSection.version, navFrom) {
                                                    populateList(it)
                                                }
                                            }
                                            // The search page is pushed without changing the sheet
                                            // state. The add-sources page also expands the sheet.
                                            addContentView(searchViewPresenter.view, false)
                                        })
                                // The add-sources page is pushed with showInFlipper set to true,
                                // so the sheet is also expanded to full height.
                                addContentView(addSourcesPresenter.view, true)
                            })
                    )
                    // The sources header and rows are added only when the board has at least one
                    // subsection; an empty board shows just the add row.
                    if (subsections.isNotEmpty()) {
                        itemList.add(HeaderItem(activity.getString(R.string.source_magazines_title)))
                        itemList.addAll(subsections.map { subsection ->
                            val isProfile = subsection.feedType == "profile"
                            // Each subsection is resolved to a Section through the user, and that
                            // Section supplies the author name, the image and the launch target
                            // for the row.
                            val subsectionSection = FlipboardManager.instance.user.getSection(subsection.remoteid, subsection.feedType, subsection.title, subsection.service, null)
                            // The image falls back in order: the feed's topic image, then the
                            // link's image, then the cover item's available image. The dismiss
                            // icon's onDetail removes this source from the board.
                            ContentItem(
                                    title = subsection.title,
                                    description = subsectionSection.authorDisplayName,
                                    image = subsectionSection.feed.topicImage ?: subsectionSection.link.image ?: subsectionSection.coverItem?.availableImage,
                                    imageSize = imageSize,
                                    circular = isProfile,
                                    openItem = {
                                        SectionLauncher.Factory.forSection(subsectionSection).launch(activity, "fast_section_switcher")
                                    },
                                    iconResId = R.drawable.dismiss,
                                    iconTint = R.color.gray,
                                    onDetail = {
                                        updateBoardSection(activity, false, subsection.remoteid, section, tocSection.version, navFrom) {
                                            // After a removal the server's response replaces the
                                            // whole list, so the removed row and any other
                                            // server-side changes show up together.
                                            populateList(it)
                                        }
                                    }
                            )
                        })
                    }
                }
                // Also reached when tocSection is null, which leaves the list empty.
                adapter.items = itemList
                adapter.notifyDataSetChanged()
            }

            // Initial load for editable sections: the header description comes from the first
            // result, or null when there is none, before the list is built.
            FlipboardManager.instance.service.boards(section)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext {
                        contentGuideHeader.setDescription(it.results.firstOrNull()?.description)
                        populateList(it)
                    }.subscribe(SubscriberAdapter())
        } else if (section.isBoard) {
            // Read-only boards hide the avatar; the header text and the list come from two
            // separate requests that may finish in either order.
            contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

            FlipboardManager.instance.service.boards(section)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext {
                        // Up to three topic titles pick the wording. For subsections [A, B, C, D],
                        // take(3) gives A, B, C and the three-topic format is used; two give the
                        // two-topic format; zero or one fall back to a format using the board's
                        // own title.
                        val topics = it.results.first().subsections.take(3)
                        val description = when (topics.count()) {
                            2 -> Format.format(activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format), topics[0].title, topics[1].title)
                            3 -> Format.format(activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format), topics[0].title, topics[1].title, topics[2].title)
                            else -> Format.format(activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format), section.title)
                        }
                        // The chosen format string holds HTML, so it is parsed and flattened to
                        // plain text before the header shows it.
                        contentGuideHeader.setDescription(HtmlUtil.fromHtml(description).toString())
                    }.subscribe(SubscriberAdapter())

            // The content guide is mapped to rows on the computation thread: each group
            // contributes a header followed by its sections, with profile feeds shown as circular
            // images.
            FlipboardManager.instance.service.client.getContentGuide(section.link.remoteid).subscribeOnIo()
                    .observeOnComputation().map ({
                val guideItems = ArrayList<ListItem>()
                for (group in it.groups) {
                    guideItems.add(HeaderItem(group.title))
                    val items = group.sections.map {
                        val isProfile = it.feedType == "profile"
                        ContentItem(
                                title = it.title,
                                description = it.description,
                                attribution = it.service,
                                image = it.image,
                                imageSize = imageSize,
                                circular = isProfile,
                                openItem = {
                                    val sectionInfoRemoteId = it.remoteid
                                    if (sectionInfoRemoteId != null) {
                                        // Reached only when the section info has a remoteid; rows
                                        // without one do nothing when tapped.
                                        SectionLauncher.Factory.forSectionDetails(
                                                remoteId = sectionInfoRemoteId,
                                                feedType = it.feedType,
                                                sectionTitle = it.title,
                                                serviceName = it.service,
                                                sectionImageURI = it.image?.smallURL
                                        ).launch(activity, "fast_section_switcher")
                                    }
                                }
                        )
                    }
                    guideItems.addAll(items)
                }
                guideItems
            }).observeOnMainThread()
                    .doOnNext ({
                        adapter.items = it
                        adapter.notifyDataSetChanged()
                    }).subscribe(SubscriberAdapter())
        } else if (section.isMagazine) {
            // Magazines the user can edit show the user's own account in the byline; others show
            // the author's name with the profile link's image, which may be null.
            if (section.isEditableBy(user)) {
                val avatarImageText = Format.format(activity.getString(R.string.toc_magazine_byline), account?.name)
                contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.avatar, avatarImageText)
            } else {
                val profileSectionLink = section.feed.profileSectionLink
                val avatarImageText = Format.format(activity.getString(R.string.toc_magazine_byline), section.authorDisplayName)
                contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, profileSectionLink?.image, avatarImageText)
            }

            val description = section.link.description
            val itemActivityId = section.metaItem?.itemActivityId
            if (itemActivityId != null) {
                // Prefix the description with the follower count once the commentary arrives
                FlipboardManager.instance.getCommentary(listOf(itemActivityId)) { result ->
                    val followerMetric = result.profileMetrics?.firstOrNull { it.type == "follower" }
                    // Only the metric of type "follower" is used; when it is absent
                    // formattedMetric stays null and the plain description is shown.
                    val formattedMetric = if (followerMetric != null) LeadItemPicker.formatMetric(activity, followerMetric) else null
                    // Three outcomes: no metric gives the description alone; a metric with a null
                    // or blank description gives the metric alone; otherwise the result is metric,
                    // separator, description.
                    val headerDescription = if (formattedMetric == null) {
                        description
                    } else if (description.isNullOrBlank()) {
                        formattedMetric
                    } else {
                        formattedMetric + activity.getString(R.string.attribution_inline_activity_separator) + description
                    }
                    // Posted to the header view so the text is applied on the UI thread, whatever
                    // thread the commentary callback runs on.
                    contentGuideHeader.post {
                        contentGuideHeader.setDescription(headerDescription)
                    }
                }
            } else {
                contentGuideHeader.setDescription(description)
            }

            // The contributor rows are built on the computation thread; the edit permission is
            // read again inside the map rather than reused from the header check above.
            FlipboardManager.instance.service.client.magazineContributors(section.link.remoteid)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map {
                        val items = ArrayList<ListItem>()
                        val isMagazineOwner = section.isEditableBy(FlipboardManager.instance.user)

                        if (it.contributors.isNotEmpty()) {
                            if (isMagazineOwner) {
                                // Owners get an Edit action on the contributors header; everyone
                                // else gets a plain header, and neither appears when the list of
                                // contributors is empty.
                                items.add(HeaderItem(activity.getString(R.string.contributors_header), activity.getString(R.string.edit_button)) {
                                    ArticleIntents.editContributors(activity, section.link.remoteid, "fast_section_switcher")
                                })
                            } else {
                                items.add(HeaderItem(activity.getString(R.string.contributors_header)))
                            }
                        }

                        // The invite row appears for owners, or for others when the magazine has a
                        // target, the user may invite to it, and the magazine lets contributors
                        // invite others. A non-owner lacking any one of these three gets no row.
                        if (isMagazineOwner || (section.feed.magazineTarget != null && FlipboardManager.instance.user.canInvite(section.feed.magazineTarget) && section.feed.magazineContributorsCanInviteOthers)) {
                            items.add(IconItem(
                                    R.drawable.ic_add_source,
                                    activity.getString(R.string.add_contributors_title),
                                    activity.getString(R.string.add_contributors_row_description),
                                    {
                                        BoardActions.inviteContributors(activity, section, null, "fast_section_switcher")
                                    })
                            )
                        }

                        val contributors = it.contributors.map {
                            val profileImage = it.authorImage
                            // The avatar URL is derived from the author image and the
                            // contributor's service before being wrapped as an Image.
                            val image = Image(LeadItemPicker.serviceAvatarUrl(profileImage, it.service))
                            ContentItem(
                                    title = it.authorDisplayName,
                                    description = it.authorDescription ?: it.authorUsername,
                                    image = image,
                                    imageSize = imageSize,
                                    circular = true,
                                    openItem = {
                                        val sectionLink: FeedSectionLink? = when (it.type) {
                                            "owner" -> section.feed.profileSectionLink
                                            else -> it.sectionLinks.firstOrNull()
                                        }
                                        if (sectionLink != null) {
                                            // An "owner" contributor opens the magazine's profile
                                            // link; anyone else opens their first section link,
                                            // and a contributor with neither opens nothing.
                                            SectionLauncher.Factory.forSectionLinkWithAd(sectionLink, null, null).launch(activity, "fast_section_switcher")
                                        }
                                    }
                            )
                        }
                        items.addAll(contributors)
                        items
                    }
                    .flatMap { itemList ->
                        section.observeSidebarGroups().observeOnComputation().map { sidebarGroups ->
                            populateSidebarGroups(itemList, sidebarGroups)
                            // The same list built from contributors is returned with the sidebar
                            // groups appended, so sidebar sections always follow the contributor
                            // rows.
                            itemList
                        }
                    }
                    .observeOnMainThread()
                    .doOnNext({
                        adapter.items = it
                        adapter.notifyDataSetChanged()
                    }).subscribe(SubscriberAdapter())
        } else if (section.isFollowerProfile) {
            contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            // Follower profiles only set the header text from the follower metric; a null metric
            // clears the description, and the list is never filled.
            section.getMetric("follower")
                    .map { if (it != null) LeadItemPicker.formatMetric(activity, it) else null }
                    .observeOnMainThread()
                    .doOnNext {
                        contentGuideHeader.setDescription(it)
                    }.subscribe(SubscriberAdapter())
        } else if (section.isProfile) {
            val profileSectionLink = section.feed.profileSectionLink
            val avatarImage = profileSectionLink?.image
            contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, avatarImage)

            // Same combining rule as for magazines: metric, separator and profile description when
            // both exist, the metric alone when the description is null or blank, and the
            // description alone, possibly null, without a metric.
            section.getMetric("follower").map {
                val formattedMetric = if (it != null) LeadItemPicker.formatMetric(activity, it) else null
                val description = profileSectionLink?.description
                if (formattedMetric != null) {
                    if (description != null && !description.isBlank()) {
                        formattedMetric + activity.getString(R.string.attribution_inline_activity_separator) + description
                    } else {
                        formattedMetric
                    }
                } else {
                    description
                }
            }.observeOnMainThread()
                    .doOnNext({
                        contentGuideHeader.setDescription(it)
                    }).subscribe(SubscriberAdapter())

            // Profiles fill the list only from sidebar groups, mapped off the main thread and then
            // assigned as a whole.
            section.observeSidebarGroups()
                    .observeOnComputation()
                    .map{
                        val items = ArrayList<ListItem>()
                        populateSidebarGroups(items, it)
                        items
                    }.observeOnMainThread()
                    .doOnNext ({
                        adapter.items = it
                        adapter.notifyDataSetChanged()
                    }).subscribe(SubscriberAdapter())
        } else {
            // Other sections show a byline with the profile link's title and image when a profile
            // link exists; otherwise the avatar is hidden.
            val profileSectionLink = section.feed.profileSectionLink
            if (profileSectionLink != null) {
                val avatarImageText = Format.format(activity.getString(R.string.toc_magazine_byline), profileSectionLink.title)
                contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, profileSectionLink.image, avatarImageText)
            } else {
                contentGuideHeader.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            }

            contentGuideHeader.setDescription(section.link.description)

            section.observeSidebarGroups()
                    .observeOnComputation()
                    .map{
                        val items = ArrayList<ListItem>()
                        populateSidebarGroups(items, it)
                        items
                    }.observeOnMainThread()
                .doOnNext ({
                    adapter.items = it
                    adapter.notifyDataSetChanged()
                }).subscribe(SubscriberAdapter())
        }
    }

    /**
     * Appends to items rather than replacing them, so callers can put rows before the sidebar
     * sections. Entries that are null or have a null remoteid are dropped, and a group with
     * nothing left adds neither header nor rows; for example a group holding [null, an entry
     * without remoteid, one valid entry] yields one header and one row.
     */
    private fun populateSidebarGroups(items: ArrayList<ListItem>, sidebarGroups: List<SidebarGroup>) {
        sidebarGroups.forEach {
            val itemsWithId = it.items.filter {
                it?.remoteid != null
            }

            if (itemsWithId.isNotEmpty()) {
                // Groups of usage type "magazines" are relabeled with the "magazines by" format
                // only when viewing a magazine the user cannot edit; all other titles are used as
                // they are.
                val itemTitle = if (section.isMagazine && !section.isEditableBy(FlipboardManager.instance.user) && it.usageType == "magazines") {
                    Format.format(activity.getString(R.string.magazines_by_format), it.title)
                } else {
                    it.title
                }
                items.add(HeaderItem(itemTitle))
                val contentItems = itemsWithId.map {
                    ContentItem(
                            title = it.title,
                            description = it.description,
                            image = it.image,
                            imageSize = imageSize,
                            circular = false,
                            openItem = {
                                val sectionInfoRemoteId = it.remoteid
                                if (sectionInfoRemoteId != null) {
                                    SectionLauncher.Factory.forSectionDetails(
                                            remoteId = sectionInfoRemoteId,
                                            feedType = it.feedType,
                                            sectionTitle = it.title,
                                            serviceName = it.service,
                                            sectionImageURI = it.image?.smallURL
                                    ).launch(activity, "fast_section_switcher")
                                }
                            }
                    )
                }
                items.addAll(contentItems)
            }
        }
    }

    /**
     * Pushes a page onto the flipper with forward slide animations; showInFlipper also expands the
     * bottom sheet.
     */
    private fun addContentView(child: View, showInFlipper: Boolean) {
        viewFlipper.addView(child)
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        // Moves forward by one from the shown page, which lands on the new child only while the
        // last child is the one being shown, as it is when pages are pushed from the top page.
        viewFlipper.displayedChild += 1

        if (showInFlipper) {
            val behavior = bottomSheetDialog.bottomSheetBehavior
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    // Slides back to the first page and drops every page pushed after it
    private fun returnToContentGuide() {
        // The reverse animations must be set before the jump so that going back slides the
        // opposite way to pushing.
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_start)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        // Jumping to the first page before removing the later children means the page on screen is
        // never the one being removed; removing from the end keeps child 0, the guide, in place.
        viewFlipper.displayedChild = 0
        while (viewFlipper.childCount > 1) {
            viewFlipper.removeViewAt(viewFlipper.childCount - 1)
        }
    }

    /**
     * Puts the flipper, with whichever page it shows, into the dialog, asks for the sheet to open
     * expanded and to close on an outside touch, shows it, then records one usage event for this
     * section.
     */
    fun showFastSectionSwitcher() {
        bottomSheetDialog.setContentView(viewFlipper)
        bottomSheetDialog.setExpandedOnShow(true)
        bottomSheetDialog.setCanceledOnTouchOutside(true)
        bottomSheetDialog.show()

        UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
    }
}
