package flipboard.service

import flipboard.model.FeedSection
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/**
 * The community groups the user is a member of, as the server lists them, each with the target
 * that joins it.
 */
fun getUserCommunities(): Observable<List<FeedSection>> =
        FlipboardManager.instance.flapClient.api.getUserCommunities().subscribeOnIo().map { it.communities }
