/*
 * Checks that CuratedPackageAdapter.appendItems returns the number of rows it adds when given a
 * franchise group parsed from JSON, which here holds two status items and a detail section link.
 */
package flipboard.curatedpackage

import android.support.v7.widget.LinearLayoutManager
import flipboard.iterators.Json
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class CuratedPackageAdapterTest {
    @Test
    fun aFranchiseWithASectionLinkCountsEveryRowItAdds() {
        // A dynamic proxy implements the listener interface and answers every call with null, so
        // the adapter can be built without a section screen behind it.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SectionFeedView.SectionActionListener::class.java)) { _, _, _ -> null }
        val adapter = CuratedPackageAdapter(LinearLayoutManager(RuntimeEnvironment.getApplication()), listener as SectionFeedView.SectionActionListener, null)
        val franchise = Json.fromJson("""{"id":"g","type":"group","title":"Picks","items":[{"id":"s1","type":"status","text":"First"},
            {"id":"s2","type":"status","text":"Second"}],"detailSectionLink":{"remoteid":"sid/topic/tech","title":"Technology"}}""", FeedItem::class.java)
        // The header, the two statuses and the link to the section.
        assertEquals(4, adapter.appendItems(adapter.items, franchise.toValidItem()!!))
        // itemCount must equal the returned 4, so the count covers every row appended and none
        // beyond it.
        assertEquals(4, adapter.itemCount)
    }
}
