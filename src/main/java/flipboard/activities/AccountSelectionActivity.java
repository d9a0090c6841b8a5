/*
 * Forwards straight to AccountLoginActivity with the login-only flag (default true) and the
 * navigation source taken from its intent. It then copies the login result code as its own result
 * and finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.functions.Function2;

@Deprecated
public class AccountSelectionActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        boolean loginOnly = intent.getBooleanExtra("extra_login_only", true);
        boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        String nav_from;
        // A launch from the briefing replaces any extra_nav_from value with "briefing".
        if (initializedFromBriefing) {
            nav_from = "briefing";
        } else {
            nav_from = intent.getStringExtra("extra_nav_from");
        }
        final AccountSelectionActivity activity = this;
        AccountLoginActivity.startForLoginResult(this, loginOnly, false, nav_from, 9946, initializedFromBriefing, new Function2() {
            @Override
            public Object invoke(Object resultCode, Object data) {
                // Only the result code is copied back; the callback's data argument is dropped.
                activity.setResult((Integer) resultCode);
                activity.finish();
                return null;
            }
        });
    }

    @Override
    public final String getPageName() {
        return "account_selection";
    }
}
