/*
 * Builds a RecyclerView of users, then fetches them in one chain: a stream of email batches, one
 * suggested-users request per batch, and all results gathered into a single list. The adapter
 * reads users and showLoading from this fragment, so both are set before notifyDataSetChanged. On
 * failure the list stays as it was and only the loading state ends.
 */
package flipboard.gui.section

import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.LifecycleFragment
import flipboard.model.FeedSectionLink
import flipboard.service.ConfigHolder
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bindTo
import rx.Observable

/**
 * People to follow, a row each with a follow button. Arguments: "uid" (whose list), "listType" (a
 * Flap.FollowListType) and "serviceId": the people the server suggests on that service, or for
 * SUGGESTED_FOLLOWERS_FROM_EMAIL, those among the device's contacts, whose emails go to the server
 * as many at a time as the config allows.
 */
class UserListFragment : LifecycleFragment() {
    /**
     * Replaced as a whole when the fetch succeeds.
     */
    @JvmField
    var users: List<FeedSectionLink> = emptyList()

    @JvmField
    var showLoading = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(inflater.context)
        recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        val adapter = UserListAdapter(this, "user_list")
        recyclerView.adapter = adapter
        // Arguments are required; without them this line throws.
        val arguments = arguments!!
        val listType = arguments.getString("listType")
        // Contact emails are read on the io thread and cut into batches of the config's maximum:
        // 250 emails with a maximum of 100 make three requests, of 100, 100 and 50. Other list
        // types make one request with no emails.
        val emails = if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name) {
            Observable.fromCallable { contactEmails() }.flatMapIterable { it.chunked(ConfigHolder.getConfig().maxNumberEmailsPerLookupRequest) }
        } else {
            Observable.just(emptyList<String>())
        }
        // concatMap sends the requests one after another in batch order. With no contact emails no
        // request is made, and the list comes back empty.
        emails.concatMap { FlipboardManager.instance.flapClient.api.getSuggestedUsers(arguments.getString("uid"), listType, arguments.getString("serviceId"), it) }
                .flatMapIterable { it.items }
                .toList()
                .subscribeOnIo()
                .observeOnMainThread()
                .bindTo(recyclerView)
                .subscribe({
                    users = it
                    showLoading = false
                    adapter.notifyDataSetChanged()
                }, {
                    showLoading = false
                    adapter.notifyDataSetChanged()
                })
        return recyclerView
    }

    private fun contactEmails(): List<String> {
        val cursor = context!!.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS), null, null, null) ?: return emptyList()
        // The cursor is closed after reading; reading stops when the rows run out or at the first
        // row that yields no address.
        return cursor.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
    }
}
