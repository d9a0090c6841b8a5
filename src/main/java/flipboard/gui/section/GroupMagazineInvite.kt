/*
 * Drives the acceptance of magazine contributor invites and a one-time follow-up prompt.
 * showAcceptInvite is the entry point: logged-out users are sent to the launch screen, group
 * magazines get a message dialog, and other sections get a bottom sheet. The dialog path calls
 * acceptContributorInvite through acceptInviteInDialog, which reports the outcome through a
 * callback; on success the caller records the section's remote id in a JSON list kept in shared
 * preferences. showGroupMagazinePrompt later consumes that entry to show a snackbar once.
 * associateBoardWithMagazine is separate: it links a magazine to a board and emits 1 or 0 as its
 * result.
 */
package flipboard.gui.section

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.InviteBottomSheetView
import flipboard.gui.MessageDialog
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardSheetListener
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.io.FavoritesRepository
import flipboard.iterators.Json
import flipboard.iterators.TypeReference
import flipboard.model.Invite
import flipboard.service.ConfigHolder
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountErrorHelper
import flipboard.util.AccountHelper
import flipboard.util.ActivityUtil
import flipboard.util.ImageManager
import flipboard.util.getActivity
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Read-modify-write of the stored list with no duplicate check, so an id added twice stays twice
 * and prompts twice, because showGroupMagazinePrompt removes one occurrence per call.
 */
fun addToPromptList(remoteId: String) {
	val list = getPromptList()
	list.add(remoteId)
	savePromptList(list)
}

/**
 * Returns a mutable list the caller may change and pass to savePromptList; an absent or empty
 * preference yields a new empty list.
 */
fun getPromptList(): MutableList<String> {
	val promptJson = FlipboardManager.instance.sharedPreferences.getString("group_magazine_prompt_list", "")
	val promptList: MutableList<String>
	if (promptJson.isNotEmpty()) {
		// The TypeReference keeps the element type for the JSON list parse.
		promptList = Json.fromJsonList<String>(promptJson, object : TypeReference<List<String>>() {})
	} else {
		promptList = ArrayList<String>()
	}
	return promptList
}

/**
 * Overwrites the whole stored list with its JSON form; apply() commits the write asynchronously.
 */
fun savePromptList(promptList: MutableList<String>) {
	val json = Json.toJson(promptList)
	FlipboardManager.instance.sharedPreferences.edit().putString("group_magazine_prompt_list", json).apply()
}

/**
 * Acts only when this section's remote id is pending, and removes it as soon as the snackbar is
 * shown, whether or not the user taps View.
 */
fun showGroupMagazinePrompt(activity: FlipboardActivity, section: Section) {
	val promptList = getPromptList()
	if (section.sectionInfo.remoteid in promptList) {
		AccountErrorHelper.showSnackbar(activity.bottomSheetLayout, activity, R.string.group_magazine_prompt_message, R.string.view) {
			// Tapping View opens the board and marks it as joined.
			BoardActions.openBoard(activity, section)
			BoardActions.markJoined(section)
		}
		promptList.remove(section.sectionInfo.remoteid)
		savePromptList(promptList)
	}
}

/**
 * Calls the accept API on the IO scheduler and handles the result on the main thread. onDismissed
 * gets true after success and false only once the error dialog is dismissed; a null callback is
 * simply skipped.
 */
fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite, onDismissed: ((Boolean) -> Unit)?) {
	UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
			.set(UsageEvent.CommonEventData.section_id, section.sectionInfo.remoteid)
			.set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
			.submit()
	FlipboardManager.instance.flapClient.api.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnNext {
				// Refreshes the user so later reads reflect the new contributor membership.
				FlipboardManager.instance.user.refresh()
				// Without loaded items, report success only once the section has finished refreshing
				if (!section.hasItemsExcludingCover()) {
					// Subscribes before refreshSection below so the load event cannot be missed; a
					// failed load still reports true, because only the invite acceptance counts.
					section.itemEventBus.events().first { it is Section.ItemEvent.LoadFinished || it is Section.ItemEvent.LoadFailed }
							.subscribe {
								FlipboardManager.instance.whenReady {
									onDismissed?.invoke(true)
								}
							}
					// Starts the refresh whose LoadFinished or LoadFailed event releases the
					// callback above.
					FeedUpdater.refreshSection(section, true)
				} else {
					onDismissed?.invoke(true)
				}
			}
			.doOnNext { response ->
				val remoteSection = response.results?.firstOrNull() ?: return@doOnNext
				// Only when the server reports a newly created section is it added to favorites
				// under "toc" and opened.
				if (response.created) {
					val addedSection = Section(remoteSection)
					BoardActions.openAfterInvite(
							FavoritesRepository.addFavorite(addedSection, "toc"),
							activity,
							addedSection,
							UsageEvent.EventDataType.group_magazine_invite_accept,
							UsageEvent.MethodEventData.group_magazine_invite_accept,
							"group_magazine_invite_accept",
							false)

				}
			}
			.doOnError {
				// The error goes on to SubscriberAdapter after this dialog is shown, and the
				// stream ends there.
				DialogBuilder().apply {
					setTitle(R.string.accept_invite_alert_title)
					setMessage(R.string.accept_invite_alert_message)
					setPositiveButton(R.string.ok_button)
					setListener(object : ActionDialog() {
						override fun onDismiss(dialog: DialogFragment) {
							onDismissed?.invoke(false)
						}
					})
					show(activity.supportFragmentManager, "accept_invite")
				}
			}
			.subscribe(SubscriberAdapter())
}

/**
 * Returns a cold Observable: nothing is sent until the caller subscribes. Each API response maps
 * to 1, and any error is replaced by 0, so the stream never errors. For example, a network failure
 * emits 0 and logs the usage event with success 0. The board's current version is sent along with
 * the magazine's remote id.
 */
fun associateBoardWithMagazine(
		smartMagazine: Section,
		magazineSection: Section,
		rootTopicId: String
): rx.Observable<Int>
		= FlipboardManager.instance.flapClient.api.updateBoardAddMagazines(smartMagazine.id, listOf(magazineSection.sectionInfo.remoteid), smartMagazine.sectionInfo.version)
		.subscribeOnIo()
		.map(ConstantOneMapper)
		.onErrorReturn(ConstantZeroMapper)
		.doOnNext { success ->
			UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine).apply {
				set(UsageEvent.CommonEventData.type, if (magazineSection.sectionInfo._private) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
				set(UsageEvent.CommonEventData.magazine_id, magazineSection.sectionInfo.remoteid)
				set(UsageEvent.CommonEventData.target_id, rootTopicId)
				set(UsageEvent.CommonEventData.section_id, smartMagazine.sectionInfo.remoteid)
				set(UsageEvent.CommonEventData.success, success)
				submit()
			}
		}

fun showAcceptInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
	// A dead activity gets no dialog, sheet or relaunch.
	if (!activity.isAlive) {
		return
	}

	// Logged-out path: clears the first-launch smartlink flag, relaunches with a flag asking for
	// the invite dialog, and finishes this activity.
	if (!FlipboardManager.instance.user.isLoggedIn) {
		FlipboardManager.instance.sharedPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
		val intent = ActivityUtil.createLaunchIntent(activity)
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
		intent.putExtra("extra_show_invite_dialog", true)
		activity.startActivity(intent)
		activity.finish()
		return
	}
	if (section.isGroupMagazine) {
		val title = activity.getString(R.string.group_magazine_accept_invite_dialog_title)
		val message = Format.format(activity.getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
		val dialog = MessageDialog.create(activity, title, message)
		dialog.setPositiveButton(R.string.accept_button) {
			// When account setup is needed, acceptance waits until a login returns RESULT_OK.
			if (AccountHelper.needsAccountSetup()) {
				showFlipboardAccountRequiredDialog(activity, section, invite) {
					acceptInviteInDialog(activity, section, invite, dialog)
				}
			} else {
				acceptInviteInDialog(activity, section, invite, dialog)
			}
		}
		// Not now has an empty action, so it only closes the dialog.
		dialog.setNegativeButton(R.string.not_now_button) {}

		dialog.show()
	} else {

		// Shared by the onDismissed lambda and the sheet-dismiss listener; it must be set before
		// dismissSheet() so the listener sees it.
		var inviteAccepted = false
		val inviteBottomSheetView = InviteBottomSheetView(activity)
		val onDismissed: (Boolean) -> Unit = { accepted ->
			inviteAccepted = accepted
			activity.bottomSheetLayout.dismissSheet()
			if (accepted) {
				// On acceptance, records the id for the later prompt and schedules the join
				// snackbar.
				addToPromptList(section.sectionInfo.remoteid)
				showJoinSuccessAfterDelay(activity)
			}
		}
		inviteBottomSheetView.titleTextView.text = invite.title
		// The background always uses the configured default magazine image; the avatar loads,
		// circle-cropped, only when the invite has an author image.
		ImageManager.createBuilder(inviteBottomSheetView.context)
				.load(ConfigHolder.getConfig().defaultMagazineImageURLString)
				.into(inviteBottomSheetView.backgroundImageView)
		if (invite.authorImage != null) {
			ImageManager.createBuilder(inviteBottomSheetView.getActivity())
					.circleCrop()
					.load(invite.authorImage)
					.into(inviteBottomSheetView.avatarImageView)
		}
		inviteBottomSheetView.authorTextView.text = inviteBottomSheetView.getActivity().getString(R.string.toc_magazine_byline, invite.authorDisplayName)
		inviteBottomSheetView.actionDialog.titleTextView.setText(R.string.group_magazine_accept_invite_dialog_title)
		inviteBottomSheetView.actionDialog.descriptionTextView.text = Format.format(inviteBottomSheetView.getActivity().getString(R.string.group_magazine_accept_invite_dialog_message), invite.authorDisplayName, invite.title)
		inviteBottomSheetView.actionDialog.actionButtonPrimary.setText(R.string.accept_button)
		inviteBottomSheetView.actionDialog.actionButtonPrimary.visibility = View.VISIBLE
		// The accept listener gets the section, the invite and onDismissed, while the Not now
		// listener gets only onDismissed.
		inviteBottomSheetView.actionDialog.actionButtonPrimary.setOnClickListener(InviteBottomSheetView.InviteAcceptClickListener(inviteBottomSheetView, section, invite, onDismissed))
		inviteBottomSheetView.actionDialog.actionButtonSecondary.visibility = View.VISIBLE
		inviteBottomSheetView.actionDialog.actionButtonSecondary.setText(R.string.not_now_button)
		inviteBottomSheetView.actionDialog.actionButtonSecondary.setOnClickListener(InviteBottomSheetView.InviteNotNowClickListener(onDismissed))
		inviteBottomSheetView.addView(inviteBottomSheetView.actionDialog)

		// Peek translation is set before the sheet is shown.
		activity.bottomSheetLayout.peekSheetTranslation = ActivityUtils.getPeekSheetTranslation()
		activity.bottomSheetLayout.showWithSheetView(inviteBottomSheetView, BoardSheetListener())
		// Registered after the sheet is shown, and removed on its first call, so it runs once per
		// sheet.
		activity.bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
			override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
				// Leaving the sheet without accepting sends the user back to the launch screen
				if (!inviteAccepted) {
					// Any dismissal without acceptance, including Not now, opens the launch screen
					// in a new task and clears the existing back stack.
					val homeIntent = LaunchActivity.createIntent(activity.bottomSheetLayout.context, "group_magazine_not_now")
					homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
					activity.startActivity(homeIntent)
				}
				bottomSheetLayout.removeOnSheetDismissedListener(this)
			}

		})
	}


}

/**
 * The positive button starts login for a result, and performActionAfterLogin runs only on
 * RESULT_OK; any other result does nothing. The negative button finishes the activity unless the
 * section has been removed.
 */
fun showFlipboardAccountRequiredDialog(activity: FlipboardActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
	var headerMessage = activity.getString(R.string.first_launch_required_to_accept_invite_message)
	headerMessage = Format.format(headerMessage, invite.title)
	DialogBuilder().apply {
		setTitle(R.string.accept_invite_flipboard_account_required_alert_title)
		setMessage(headerMessage)
		setPositiveButton(R.string.fl_account_create_button_title)
		setNegativeButton(R.string.cancel_button)
		setListener(object : ActionDialog() {
			override fun onPositiveClick(dialog: DialogFragment) {
				AccountLoginActivity.launcher.startForResult(activity, false, false, "invite", 10026, false) { resultCode, result ->
					if (resultCode == Activity.RESULT_OK) {
						performActionAfterLogin()
					}
				}
			}

			override fun onNegativeClick(dialog: DialogFragment) {
				if (!section.isRemoved) {
					activity.finish()
				}
			}
		})
		show(activity.supportFragmentManager, "create_for_invite")
	}
}

fun acceptInviteInDialog(activity: FlipboardActivity, section: Section, invite: Invite, dialog: MessageDialog) {
	val originalText = activity.getResources().getString(R.string.accepting_contributor_invite)
	// An indeterminate progress dialog stays up until acceptContributorInvite's callback fires; on
	// failure that happens only after the error dialog is dismissed.
	val progress = ProgressDialog.show(activity, null, originalText, true)
	acceptContributorInvite(activity, section, invite) { acceptSuccess ->
		progress.dismiss()
		if (acceptSuccess) {
			addToPromptList(section.sectionInfo.remoteid)
			showJoinSuccessAfterDelay(activity)
		}
	}
}

/**
 * Shows the join snackbar after a 1000 ms delay, with separate tablet and phone text.
 */
fun showJoinSuccessAfterDelay(activity: FlipboardActivity) {
	FlipboardManager.instance.postDelayed(1000, {
		val message = if (FlipboardManager.instance.isTablet) {
			R.string.group_magazine_join_success_message_tablet
		} else {
			R.string.group_magazine_join_success_message
		}
		AccountErrorHelper.showSnackbar(activity.bottomSheetLayout, activity, message, 0)
	})
}
