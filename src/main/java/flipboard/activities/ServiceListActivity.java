/*
 * Hosts a ServiceMenuFragment inside the fragment_container view. The fragment is built from four
 * string extras of the launching intent: account id, page key, title and section list item id.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.core.R;
import flipboard.gui.personal.ServiceMenuFragment;

public class ServiceListActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        View fragmentView = findViewById(R.id.fragment_container);
        Intent inputIntent = getIntent();
        String accountId = inputIntent.getStringExtra("key_account_id");
        String title = inputIntent.getStringExtra("key_title");
        String sectionListItemId = inputIntent.getStringExtra("key_section_list_item");
        String pageKey = inputIntent.getStringExtra("key_pagekey");
        ServiceMenuFragment serviceMenuFragment = ServiceMenuFragment.newInstance(accountId, pageKey, title,
                sectionListItemId);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the earlier one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(fragmentView.getId(), serviceMenuFragment, "SERVICE_LIST")
                    .commit();
        }
    }

    @Override
    public final String getPageName() {
        return "service_list";
    }
}
