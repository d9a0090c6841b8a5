package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import flipboard.core.R;
import flipboard.gui.FLWebViewNoScale;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.ActionDialog;
import flipboard.gui.section.SectionLauncher;
import flipboard.iterators.Json;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.ConfigHolder;
import flipboard.service.Flap;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.LoginDialogHelper;
import flipboard.service.ServiceAlerts;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.service.external.GoogleApiHelper;
import flipboard.service.external.GoogleLoginCallback;
import flipboard.toolbox.ActivityUtils;
import flipboard.toolbox.Format;
import flipboard.toolbox.IOUtils;
import flipboard.toolbox.MessageListener;
import flipboard.toolbox.events.ResultSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountErrorHelper;
import flipboard.util.AccountHelper;
import flipboard.util.HelpLauncher;
import flipboard.util.Log;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.Set;

public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher {
    public static Log log = Log.get("servicelogin");
    /**
     * Set only on the Google route; onActivityResult forwards results to it only when it is
     * non-null.
     */
    private GoogleApiHelper googleApiHelper;
    String serviceName;
    private FLWebViewNoScale webView;
    /**
     * When true, the login URL gets an extra subscribe=true parameter.
     */
    private boolean subscribe;
    /**
     * Defaults to true; finishLogin then opens the section in place of this activity.
     */
    boolean viewSectionAfterSuccess;
    private ConfigService serviceConfig;
    /**
     * When present, it is appended to the login URL as a token query parameter.
     */
    private String queryToken;
    /**
     * Reported as nav_from in the login usage event.
     */
    private String loginOpenedFrom;

    /**
     * Uptime in milliseconds of the last back press that passed the 400 ms throttle in
     * onBackPressed.
     */
    private long lastBackPressTime;

    /**
     * Filled from the account sync result just before finishLogin launches it.
     */
    Section section;
    /**
     * The button and both fields exist only in the native form layout, the only layout that
     * registers this activity as their text watcher.
     */
    private Button loginButton;
    EditText usernameField;
    EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class's onCreate already finished the activity, nothing else is set up.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        serviceName = intent.getStringExtra("service");
        subscribe = intent.getBooleanExtra("subscribe", false);
        viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        loginOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        queryToken = intent.getStringExtra("extra_query_parameter_token");

        // Without a service name no config can be looked up, so the activity closes at once.
        if (serviceName == null) {
            Log.mainLog.error("missing service for LoginActivity");
            finish();
            return;
        }

        serviceConfig = flipboardManager.getConfigService(String.valueOf(serviceName));
        if (serviceConfig == null) {
            Log.mainLog.error("No service config in LoginActivity for service=%s", serviceName);
            finish();
            return;
        }

        // If the Facebook app is missing, the fragment stays null and control falls through to the
        // config-based login below.
        if ("facebook".equals(serviceName)) {
            Fragment fragment = null;
            // Native Facebook sign-in, only if the Facebook app is installed
            if (serviceName.equals("facebook")
                    && ActivityUtils.isPackageInstalled(this, "com.facebook.katana")) {
                fragment = new FacebookAuthenticateFragment();
                Bundle args = new Bundle();
                // The arguments tell the fragment to add to the existing account, to open a
                // session when created, and whether to start the section afterwards.
                args.putSerializable(
                        "fragmentAction",
                        FacebookAuthenticateFragment.FragmentAction.ADD_TO_EXISTING_ACCOUNT);
                args.putBoolean("openNewSessionOnCreate", true);
                args.putBoolean("startSectionAfterSuccess",
                        viewSectionAfterSuccess);
                fragment.setArguments(args);
            }

            if (fragment != null) {
                // The fragment covers the whole content view, and returning skips every other
                // login route.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
                return;
            }
        } else if ("googleplus".equals(serviceName) || "youtube".equals(serviceName)) {
            // Google sign-in is used only when Play services reports SUCCESS; any other status
            // falls through to the config-based login.
            boolean googlePlayServicesIsAvailable =
                    com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == com.google.android.gms.common.ConnectionResult.SUCCESS;
            if (googlePlayServicesIsAvailable) {
                GoogleApiHelper.AuthScope scope;
                if (serviceName.equals("googleplus")) {
                    scope = GoogleApiHelper.AuthScope.GooglePlus;
                } else {
                    scope = GoogleApiHelper.AuthScope.YouTube;
                }
                googleApiHelper = new GoogleApiHelper(this, scope, 3242,
                        new GoogleLoginCallback() {
                            @Override
                            public void onFailure(String serverMessage, String userDisplayMessage, String viewAction) {
                                // The alert is shown only while the activity is active, so no
                                // dialog is attached to a closing activity.
                                if (isActive()) {
                                    LoginDialogHelper.showAlert(ServiceLoginActivity.this, getString(R.string.generic_login_err_title),
                                            userDisplayMessage, true);
                                }
                            }

                            @Override
                            public void onSignInCancelled(AccountHelper.SignInMethod signInMethod) {
                                // A cancelled sign-in shows a short message and closes the login
                                // screen.
                                getNotifier().showMessage(getResources().getString(
                                        R.string.google_sign_in_error_aborted));
                                finish();
                            }

                            @Override
                            public void onAuthorized(String accountName, String serverAuthCode, String idToken, String yoyoKey) {
                                // Exchanges the server auth code and ID token for a UserInfo on
                                // the IO scheduler, with the result delivered on the main thread.
                                Observable<UserInfo> observable = FlipboardManager.getInstance().getFlapClient()
                                        .getApi()
                                        .loginServiceWithToken(serviceName, serverAuthCode, idToken)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread());

                                observable.subscribe(new ResultSubscriber<UserInfo>() {
                                    @Override
                                    public void onNext(UserInfo userInfoResult) {
                                        if (!userInfoResult.success) {
                                            // Throwing turns a failed result into the onError path
                                            // below, so the user sees the generic login error
                                            // rather than the server's message.
                                            throw new RuntimeException(userInfoResult.errormessage);
                                        } else {
                                            handleLoginSuccess(userInfoResult);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        if (isActive()) {
                                            LoginDialogHelper.showAlert(ServiceLoginActivity.this, getString(R.string.generic_login_err_title),
                                                    getString(R.string.generic_login_err_msg), true);
                                        }
                                    }
                                });
                            }
                        });
                // The sign-in result comes back through onActivityResult to the helper, which then
                // calls this callback; returning skips the web setup.
                googleApiHelper.signIn(this);
                return;
            }
        }

        // A null or non-"native" authentication mode selects the web login.
        boolean displayInternally = serviceConfig.authenticationMode != null && serviceConfig.authenticationMode.equals("native");
        if (displayInternally) {
            // A final copy is kept so the click listener below can read it.
            final ConfigService config = serviceConfig;
            setContentView(R.layout.service_login_native);

            FLToolbar flToolbar = (FLToolbar) findViewById(R.id.toolbar);
            flToolbar.setTitle(config.getName());

            setSupportActionBar(flToolbar);

            usernameField = (EditText) findViewById(R.id.username);
            usernameField.addTextChangedListener(this);
            passwordField = (EditText) findViewById(R.id.password);
            passwordField.addTextChangedListener(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            loginButton = (Button) findViewById(R.id.login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ServiceLoginActivity activity = ServiceLoginActivity.this;
                    ActivityUtils.hideKeyboard(activity);
                    String username = activity.usernameField.getText().toString();
                    String password = activity.passwordField.getText().toString();
                    // The authenticating dialog is posted to the main thread and shown only if one
                    // is not already up.
                    if (activity != null && !LoginDialogHelper.isDialogShowing(activity, "authenticating")) {
                        FlipboardManager.getInstance().postOnMainThread(new LoginDialogHelper.ShowAuthenticatingDialog(activity));
                    }
                    Flap flap = activity.flipboardManager.getFlap();
                    User user = activity.flipboardManager.currentUser();
                    // Both outcomes post their work to the main thread before touching the dialog
                    // or the notifier.
                    Flap.ResultCallback callback = new Flap.ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            final UserInfo userInfo = (UserInfo) result;
                            flipboardManager.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginDialogHelper.dismissDialog(ServiceLoginActivity.this, "authenticating");
                                    getNotifier().showMessage(getString(R.string.native_sign_in_progress_login_succeeded));
                                    handleLoginSuccess(userInfo.get());
                                    log.info("native login, service: %s", serviceName);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, int subCode, String message) {
                            flipboardManager.postOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginDialogHelper.dismissDialog(ServiceLoginActivity.this, "authenticating");
                                    getNotifier().showError(getString(R.string.native_sign_in_progress_login_failed));
                                }
                            });
                        }
                    };
                    // The request is an inner instance of this Flap; username, password and
                    // callback must be set before execute.
                    Flap.NativeLoginRequest request = flap.new NativeLoginRequest(user, config);
                    request.callback = callback;
                    request.username = username;
                    request.password = password;
                    request.execute();
                }
            });

            findViewById(R.id.service_login_native_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpLauncher.contactSupport(ServiceLoginActivity.this, "service_login");
                }
            });
            // The form handles login itself, so the web view setup below is skipped.
            return;
        } else {
            // Compact layouts use a full-screen web page; other layouts use a dialog sized by
            // applyTabletLayout.
            if (FlipboardManager.getInstance().isCompactLayout()) {
                setContentView(R.layout.service_login_web);

                // For phone, full screen dialog
                this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                setContentView(R.layout.service_login_web_dialog);

                // For tablet, specified size of dialog
                this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                applyTabletLayout();
            }
        }

        loginWebActive = false;
        User user = flipboardManager.currentUser();

        String url;
        if (subscribe) {
            url = flipboardManager.getFlap().getServiceUrl("/v1/users/services", user, "loginService", serviceName, "subscribe", true);
        } else {
            url = flipboardManager.getFlap().getServiceUrl("/v1/users/services", user, "loginService", serviceName);
        }

        // For example, ".../v1/users/services?loginService=x" already has a "?", so it gets
        // "&token=abc"; a URL without one gets "?token=abc".
        if (queryToken != null) {
            String pattern = url.contains("?") ? "%s&token=%s" : "%s?token=%s";
            url = Format.format(pattern, url, queryToken);
        }
        log.info("login: %s -> %s", serviceName, url);

        webView = (FLWebViewNoScale) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();

        // Disable saving passwords
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // Always reload from network
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        // The negative lookbehind rewrites "Safari/537.36" to "Mobile Safari/537.36" but leaves an
        // existing "Mobile Safari" alone, so the word is never doubled.
        if (ConfigHolder.getConfig().getModifyUserAgentForTabletServiceLogin()) {
            String userAgent = webSettings.getUserAgentString();
            if (userAgent != null) {
                // Make the embedded browser identify itself as Mobile Safari
                webSettings.setUserAgentString(userAgent.replaceAll("(?<!Mobile )Safari", "Mobile Safari"));
            }
        }
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // All cookies are removed, so the login page starts with no session left from an earlier
        // load.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not load the URL. The checks run in order:
                // result callback, openUrl, nytimes, market, mailto; anything left loads normally.
                if (!isActive()) {
                    return true;
                }

                log.info("loading: %s", url);

                // Every navigation clears open login dialogs, including the "loading" one.
                LoginDialogHelper.dismissAllDialogs(ServiceLoginActivity.this);
                String callbackString = "flipboard://yoyo?json=";
                if (url.startsWith(callbackString)) {
                    // The text after "json=" is URL-decoded and parsed as JSON into a UserInfo.
                    UserInfo userInfoResult = Json.fromJson(IOUtils.urlDecode(url.substring(callbackString.length())), UserInfo.class);
                    if (userInfoResult.success) {
                        handleLoginSuccess(userInfoResult.get());
                    } else {
                        if (userInfoResult.errorcode == 1103) { // login was canceled
                            log.info("%s: login was canceled: %s", serviceName, userInfoResult);
                            finish();
                        } else {
                            // Failures other than a cancel show the server's display message, or
                            // the generic error text when it has none.
                            String msg;
                            if (userInfoResult.displaymessage != null) {
                                msg = userInfoResult.displaymessage;
                            } else {
                                msg = getResources().getString(R.string.generic_login_err_msg);
                            }
                            String title = getString(R.string.generic_login_err_title);
                            LoginDialogHelper.showAlert(ServiceLoginActivity.this, title, msg, true);
                        }
                    }

                    return true;
                }

                String openUrlString = "flipboard://openUrl?url=";
                if (url.startsWith(openUrlString)) {
                    // The real target is read from the "url" query parameter and handed to another
                    // app; the login page stays where it is.
                    Uri uri = Uri.parse(url);
                    String realUrl = uri.getQueryParameter("url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                    startActivity(intent);
                    return true;
                }

                // For this service, every URL that reaches this point is decided by
                // handleNytimesCallback, so the market and mailto handling below never applies.
                if ("nytimes".equals(serviceName)) {
                    return handleNytimesCallback(url, user);
                }

                if (url.startsWith("market:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                if (url.startsWith("mailto:")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("text/html");
                    emailIntent.setData(Uri.parse(url));
                    // The mail intent is started only if some app can resolve it; otherwise this
                    // falls through to false and the WebView tries the URL itself.
                    if (ActivityUtils.canResolve(ServiceLoginActivity.this, emailIntent)) {
                        finish();
                        startActivity(emailIntent);
                        return true;
                    }
                }

                return false;
            }


            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                log.info("page start: %s", url);
                // Page starts are recorded by the usage tracker only while the activity is active.
                if (isActive()) {
                    FlipboardManager.getInstance().getUsageTracker().trackPageStart(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("page end: %s", url);
                if (isActive()) {
                    // The "loading" dialog is closed when a page finishes, and only while the
                    // activity is active.
                    LoginDialogHelper.dismissDialog(ServiceLoginActivity.this, "loading");
                }
            }
        });

        // Dialogs are cleared before the first load so none are left over from the earlier setup.
        LoginDialogHelper.dismissAllDialogs(this);

        log.info("load url %s", url);
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            // Kill the activity if the screen is off
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so an edit in either one re-checks that both are
        // non-empty before enabling the login button.
        Editable username = usernameField.getText();
        Editable password = passwordField.getText();
        loginButton.setEnabled(username != null && username.length() > 0 && password != null && password.length() > 0);
    }

    @Override
    public final String getPageName() {
        return "service_login";
    }

    /**
     * Custom sizes apply only when a portrait width or height above 0 is configured, and only then
     * are the landscape values used too. For example, a portrait width of 600 at density 2.0
     * becomes 1200 px, while a size of 0 becomes WRAP_CONTENT.
     */
    private void applyTabletLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (serviceConfig.loginPageTabletPortraitWidth > 0 || serviceConfig.loginPageTabletPortraitHeight > 0) {
            int width = 0, height = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //portrait
                width = serviceConfig.loginPageTabletPortraitWidth;
                height = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                //landscape
                width = serviceConfig.loginPageTabletLandscapeWidth;
                height = serviceConfig.loginPageTabletLandscapeHeight;
            }

            // The new size is written into the layout params of the content root's first child,
            // the view inflated by setContentView.
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
            if (rootView != null) {
                View view = rootView.getChildAt(0);
                if (view != null) {
                    ViewGroup.LayoutParams currentViewLayoutParams = view.getLayoutParams();
                    if (width == 0) {
                        currentViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        currentViewLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics);
                    }
                    if (height == 0) {
                        currentViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        currentViewLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, displayMetrics);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Compact layouts stay full screen, so only the dialog layout is resized for the new
        // orientation.
        if (!FlipboardManager.getInstance().isCompactLayout()) {
            applyTabletLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are forwarded to the Google helper, which completes the sign-in started in
        // onCreate.
        if (googleApiHelper != null) {
            googleApiHelper.handleActivityResult(this, requestCode, resultCode, intent);
        }
    }

    /**
     * Returns true only for an http(s) URL whose path ends in success.html and that has an NYT-S
     * query parameter. In that case it loads the Flap nytimesCallback URL with the whole page URL
     * as "url". A null or unparseable URL, or any other URL, returns false, so the WebView loads
     * it normally.
     */
    protected final boolean handleNytimesCallback(String url, User user) {
        if (url == null) {
            return false;
        }
        final okhttp3.HttpUrl uri = okhttp3.HttpUrl.parse(url);
        if (uri != null) {
            if (uri.encodedPath().endsWith("success.html")) {
                Set<String> parameterNames = uri.queryParameterNames();
                if (parameterNames.contains("NYT-S")) {
                    final String resultUrl = flipboardManager.getFlap().getServiceUrl("/v1/users/nytimesCallback", user, "url", uri.toString());
                    webView.loadUrl(resultUrl);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records the login event, marks the result OK, logs the login and refreshes the user's
     * sections for this service. It then updates the account; the sync callback decides whether to
     * launch the resulting section or just close.
     */
    protected final void handleLoginSuccess(final UserInfo userInfo) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceName)
                .set(UsageEvent.CommonEventData.nav_from, loginOpenedFrom)
                .submit();
        setResult(RESULT_OK);
        AccountErrorHelper.logLogin(flipboardManager.currentUser(), flipboardManager.getSocialAccounts(), serviceName, false);
        // Each of the user's sections whose content service matches this service is refreshed.
        for (Section section : flipboardManager.getUser().getSections()) {
            if (section.contentService().equals(serviceName)) {
                FeedUpdater.refreshSection(section, false);
            }
        }
        flipboardManager.updateAccount(serviceName, userInfo, "social_login", new MessageListener() {
            @Override
            public void onSyncResult(Object sender, Object sectionObject, Object extra) {
                // The sync callback's arguments are cast to the manager and the resulting section,
                // and the rest runs on the main thread.
                final FlipboardManager flipboardManager = (FlipboardManager) sender;
                final Section sectionParam = (Section) sectionObject;
                flipboardManager.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed before the sync returned, and then nothing
                        // more is done.
                        if (!isActive()) {
                            return;
                        }
                        if (sectionParam != null) {
                            ServiceLoginActivity.this.section = sectionParam;
                            // If a limited-access alert is shown, the login finishes when it is
                            // dismissed; if none is shown, it finishes at once.
                            if (!ServiceAlerts.showLimitedAccessAlert(ServiceLoginActivity.this, serviceName, new ActionDialog() {
                                @Override
                                public void onDismiss(android.support.v4.app.DialogFragment dialog) {
                                    finishLogin();
                                }
                            })) {
                                finishLogin();
                            }
                        } else {
                            // With no resulting section, the activity simply closes.
                            finish();
                        }

                    }

                    void finishLogin() {
                        // When asked, the section is opened in place of this activity before it
                        // finishes.
                        if (viewSectionAfterSuccess) {
                            SectionLauncher.forSection(ServiceLoginActivity.this.section).launchReplacing(ServiceLoginActivity.this, "social_login");
                        }
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            // Back walks the web history unless a login is in progress or the last handled press
            // was under 400 ms ago. For example, presses at 1000 and 1300 ms: the first goes back
            // a page, and the second, only 300 ms later, falls through and closes the activity.
            // When there is no page history, the press also falls through to the default behavior.
            long now = SystemClock.uptimeMillis();
            if (!flipboardManager.isLoginInProgress() && now - lastBackPressTime >= 400) {
                lastBackPressTime = now;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }

        super.onBackPressed();
    }
}
