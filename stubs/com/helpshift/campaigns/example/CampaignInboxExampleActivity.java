// An example host for the campaign inbox (the Helpshift replacement is a library piece): an
// activity whose toolbar is its action bar, showing CampaignInboxFragment.
package com.helpshift.campaigns.example;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.helpshift.R;
import com.helpshift.campaigns.inbox.CampaignInboxFragment;

public class CampaignInboxExampleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        toolbar.setBackgroundColor(0xFF37474F);
        toolbar.setTitleTextColor(Color.WHITE);
        root.addView(toolbar);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.hs__inbox_example_container);
        root.addView(container);
        setContentView(root);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.hs__inbox_example_container, CampaignInboxFragment.newInstance(null))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves a campaign's detail for the list before it leaves the activity.
        CampaignInboxFragment inbox = (CampaignInboxFragment) getSupportFragmentManager().findFragmentById(R.id.hs__inbox_example_container);
        if (inbox == null || inbox.handleBackPress()) super.onBackPressed();
    }
}
