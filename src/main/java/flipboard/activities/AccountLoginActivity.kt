/*
 * Lets the user sign in with email and password or, when the switch is shown, create an account
 * instead. showForm toggles between the two modes and logs a page view each time. submit either
 * sends a create-account request or calls AccountHelper.login, and the login callbacks log the
 * outcome, then close the screen or re-enable the form. Callers go through the Launcher companion,
 * which passes options as intent extras and routes the result through FlipboardActivity's
 * callbacks, kept per request code.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindView
import flipboard.service.FlipboardManager
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.subscribeOnIo
import flipboard.util.AccountHelper
import flipboard.util.CreateAccountHandler
import flipboard.util.FirstLaunchHelper
import flipboard.util.LoginErrorHandler

/**
 * Signs the user in with an email and a password, or creates an account of the app's own; the
 * result is RESULT_OK (with [EXTRA_NEW_USER]) once the user has an account. With login only, the
 * screen offers no account creation.
 */
class AccountLoginActivity : FlipboardActivity(), AccountHelper.LoginListener {
    private val titleView: TextView by bindView(R.id.account_login_title)
    private val promptView: TextView by bindView(R.id.account_login_prompt)
    private val nameField: FLEditText by bindView(R.id.account_login_name)
    private val emailField: FLEditText by bindView(R.id.account_login_email)
    private val passwordField: FLEditText by bindView(R.id.account_login_password)
    private val submitButton: Button by bindView(R.id.account_login_submit)
    private val switchButton: TextView by bindView(R.id.account_login_switch)

    /**
     * True while the form is in create-account mode; it drives pageName, the labels and which
     * request submit sends.
     */
    private var createAccount = false
    private var isContinue = false
    private var fromBriefing = false
    /**
     * Replaced by EXTRA_NAV_FROM when the intent has it, and passed to every usage log call.
     */
    private var navFrom = "account_login"

    override val pageName: String
        get() = if (createAccount) "signup" else "signin"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login)
        isContinue = intent.getBooleanExtra(EXTRA_IS_CONTINUE, false)
        fromBriefing = intent.getBooleanExtra(EXTRA_FROM_BRIEFING, false)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: navFrom
        promptView.setTextOrHide(intent.getStringExtra(EXTRA_NAV_TITLE))
        // Login-only launches hide the switch, so createAccount stays false for the whole life of
        // the screen.
        if (intent.getBooleanExtra(EXTRA_LOGIN_ONLY, false)) {
            switchButton.visibility = View.GONE
        }
        switchButton.setOnClickListener { showForm(!createAccount) }
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                // Submit is enabled only when the email has a non-blank character and the password
                // is non-empty; the password is not trimmed, so one made only of spaces still
                // counts.
                submitButton.isEnabled = emailField.text.toString().isNotBlank() && passwordField.text.toString().isNotEmpty()
            }
        }
        emailField.addTextChangedListener(watcher)
        passwordField.addTextChangedListener(watcher)
        submitButton.setOnClickListener { submit() }
        // Starts in sign-in mode, which also sets the first enabled state of submit and logs the
        // first page view.
        showForm(false)
    }

    private fun showForm(create: Boolean) {
        createAccount = create
        titleView.setText(if (create) R.string.account_login_create_title else R.string.account_login_title)
        submitButton.setText(if (create) R.string.account_login_create_button else R.string.account_login_button)
        switchButton.setText(if (create) R.string.account_login_have_account else R.string.account_login_create_prompt)
        nameField.visibility = if (create) View.VISIBLE else View.GONE
        // Checked again here because switching modes changes no text, so the watcher does not
        // fire.
        submitButton.isEnabled = emailField.text.toString().isNotBlank() && passwordField.text.toString().isNotEmpty()
        // Runs on every switch, so opening the screen and toggling twice logs three page views,
        // each with the pageName of that moment.
        FirstLaunchHelper.logPageEnter(isContinue, pageName, navFrom)
    }

    private fun submit() {
        val email = emailField.text.toString().trim()
        val password = passwordField.text.toString()
        // Disabled until a result arrives so a second tap cannot send a duplicate request;
        // onLoginError turns it back on.
        submitButton.isEnabled = false
        FirstLaunchHelper.logSignInTap(isContinue, navFrom, AccountHelper.SignInMethod.flipboard)
        if (createAccount) {
            // A blank name is sent as null, not as an empty string.
            val name = nameField.text.toString().trim().ifEmpty { null }
            // The create request is wrapped by syncStateThen and run on the IO scheduler; success
            // goes to CreateAccountHandler with the email and password, and failure goes to
            // LoginErrorHandler.
            val reply = AccountHelper.syncStateThen(FlipboardManager.instance.flapClient.api.createAccount(email, password, name))
            reply.subscribeOnIo().subscribe(CreateAccountHandler(this, email, password, null)) { error ->
                LoginErrorHandler(this, AccountHelper.SignInMethod.flipboard, false).call(error)
            }
        } else {
            // AccountHelper reports back through onLoginResult or onLoginError on this listener.
            AccountHelper.login(AccountHelper.UserCredential(email, null, password, null, false, false), this)
        }
    }

    override fun onLoginResult(method: AccountHelper.SignInMethod, newUser: Boolean, userCredential: AccountHelper.UserCredential?) {
        // The flag passed as !newUser marks an existing account; the last argument is 1 here and 0
        // in onLoginError.
        FirstLaunchHelper.logSignInExit(isContinue, fromBriefing, pageName, navFrom, method, !newUser, userCredential, 1)
        // A new account starts with the first-run sections; an existing one only ends its setup.
        AccountHelper.finishOnboarding(!newUser, navFrom)
        // Launchers read EXTRA_NEW_USER from this result; startForBriefingResult checks only for
        // RESULT_OK.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_NEW_USER, newUser))
        finish()
    }

    override fun onLoginError(errorMessage: String?) {
        // In create mode the failed attempt is logged with the existing-account flag false,
        // because it is !createAccount.
        FirstLaunchHelper.logSignInExit(isContinue, fromBriefing, pageName, navFrom, AccountHelper.SignInMethod.flipboard, !createAccount, null, 0)
        submitButton.isEnabled = true
        // With a null message the failure shows nothing; only submit is re-enabled.
        if (errorMessage != null) {
            getNotifier().showError(errorMessage)
        }
    }

    companion object Launcher {
        const val EXTRA_LOGIN_ONLY = "extra_login_only"
        const val EXTRA_IS_CONTINUE = "extra_is_continue"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_FROM_BRIEFING = "extra_initialized_from_briefing"
        const val EXTRA_NAV_TITLE = "extra_nav_title"
        const val EXTRA_NEW_USER = "extra_new_user"
        /**
         * One fixed request code for all briefing launches, so a second launch while one is
         * pending replaces the pending callback.
         */
        private const val BRIEFING_REQUEST = 9947

        /** This launcher, for callers that keep hold of it. */
        val launcher: Launcher
            get() = this

        /**
         * Opens the login screen from activity; callback hears its result code and data.
         */
        @JvmStatic
        fun startForLoginResult(activity: FlipboardActivity, loginOnly: Boolean, isContinue: Boolean, navFrom: String?, requestCode: Int,
                                fromBriefing: Boolean, callback: (Int, Intent?) -> Unit) {
            // EXTRA_NAV_TITLE is not put here, so the prompt view receives null.
            val intent = Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_LOGIN_ONLY, loginOnly)
                    .putExtra(EXTRA_IS_CONTINUE, isContinue)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
                    .putExtra(EXTRA_FROM_BRIEFING, fromBriefing)
            // FlipboardActivity keeps the callback under requestCode and removes it when the
            // result comes back; reusing a code while one is pending replaces the earlier
            // callback.
            activity.startActivityForResult(intent, requestCode, object : FlipboardActivity.ResultCallback {
                override fun onActivityResult(resultCode: Int, intent: Intent?) {
                    callback(resultCode, intent)
                }
            })
        }

        /**
         * Passes every argument unchanged to startForLoginResult.
         */
        @JvmStatic
        fun startForResult(activity: FlipboardActivity, loginOnly: Boolean, isContinue: Boolean, navFrom: String?, requestCode: Int,
                           fromBriefing: Boolean, callback: (Int, Intent?) -> Unit) =
                startForLoginResult(activity, loginOnly, isContinue, navFrom, requestCode, fromBriefing, callback)

        /**
         * Opens the login screen for what navItem names; callback hears whether the user now has
         * an account.
         */
        @JvmStatic
        fun startForBriefingResult(activity: FlipboardActivity, navFrom: String?, navItem: NavItem, callback: (Boolean) -> Unit) {
            // No EXTRA_LOGIN_ONLY is put, so the switch to account creation stays visible, and
            // navItem's title becomes the prompt text.
            val intent = Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
                    .putExtra(EXTRA_FROM_BRIEFING, true)
                    .putExtra(EXTRA_NAV_TITLE, navItem.title)
            activity.startActivityForResult(intent, BRIEFING_REQUEST, object : FlipboardActivity.ResultCallback {
                override fun onActivityResult(resultCode: Int, intent: Intent?) {
                    // A cancelled or closed screen gives false; the new-user extra is ignored
                    // here.
                    callback(resultCode == Activity.RESULT_OK)
                }
            })
        }
    }
}
