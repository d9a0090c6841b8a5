/*
 * Shows a header that asks the user to confirm their email address. The field is prefilled with
 * the account's current email. Tapping the button validates the text and sends it to the Flap API
 * off the main thread, and success brings up a dialog offering to open a mail app. The title and
 * message are stacked from the top, and the email field and confirm button share one row at the
 * bottom. Every dialog needs an activity set through setActivity, and without one both error and
 * success dialogs are skipped.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginAwareFrameLayout;
import flipboard.gui.dialog.ActionDialog;
import flipboard.gui.dialog.DialogBuilder;
import flipboard.model.FlapObjectResult;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.MapUtils;
import flipboard.toolbox.usage.UsageEvent;

import rx.Observable;
import rx.Subscriber;

public class ConfirmEmailHeaderView extends MarginAwareFrameLayout {
    private FLTextView titleView;
    private FLTextView messageView;
    FLEditText emailField;
    private FLButton confirmButton;

    /**
     * This is the host used to show dialogs; while it is null, every dialog from this view is
     * suppressed.
     */
    FlipboardActivity activity;

    public ConfirmEmailHeaderView(Context context) {
        super(context);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain these four ids, because measuring and layout use the
        // children without null checks.
        titleView = (FLTextView) findViewById(R.id.confirm_email_title);
        messageView = (FLTextView) findViewById(R.id.confirm_email_message);
        emailField = (FLEditText) findViewById(R.id.confirm_email_user_email);
        confirmButton = (FLButton) findViewById(R.id.confirm_email_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed so that surrounding spaces are neither validated nor sent.
                final String email = emailField.getText().toString().trim();
                // An invalid address shows an error and sends no request.
                if (MapUtils.isInvalidEmail(email)) {
                    showError(getResources().getString(R.string.fl_account_reason_invalid_email));
                } else {
                    // The request runs on the io scheduler, and its callbacks arrive on the main
                    // thread, where dialogs and views may be touched.
                    Observable observable = FlipboardManager.getInstance().getFlapClient().getApi().updateEmail(email)
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                    observable.subscribe(new Subscriber<FlapObjectResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure shows the same generic try-again message.
                            if (activity != null) {
                                showError(activity.getString(R.string.please_try_again_later));
                            }
                        }

                        @Override
                        public void onNext(FlapObjectResult result) {
                            if (activity != null) {
                                // When success is false, the server's displaymessage is shown
                                // instead of the prompt.
                                if (result.success) {
                                    DialogBuilder dialog = new DialogBuilder();
                                    dialog.setTitle(R.string.confirm_email_follow_up_prompt_alert_title);
                                    // The message format receives the submitted email as its
                                    // argument.
                                    dialog.setMessage(String.format(getResources().getString(R.string.confirm_email_follow_up_prompt_alert_message), email));
                                    dialog.setNegativeButton(R.string.not_now_button);
                                    dialog.setPositiveButton(R.string.open_mail_button);
                                    dialog.setListener(new ActionDialog() {
                                        @Override
                                        public void onPositiveClick(DialogFragment dialogFragment) {
                                            UsageEvent eventMail = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                            eventMail.set("type", "confirm_email_prompt");
                                            eventMail.set("method", "open_mail");
                                            eventMail.submit();
                                            // This builds a selector intent for the device's email
                                            // app category.
                                            Intent emailIntent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_EMAIL");
                                            if (ConfirmEmailHeaderView.this.getContext() != null && emailIntent != null)
                                                ConfirmEmailHeaderView.this.getContext().startActivity(emailIntent);
                                        }

                                        @Override
                                        public void onNegativeClick(DialogFragment dialogFragment) {
                                            UsageEvent eventLater = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                            eventLater.set("type", "confirm_email_prompt");
                                            eventLater.set("method", "not_now");
                                            eventLater.submit();
                                        }
                                    });
                                    dialog.show(activity, "confirm_success_dialog");

                                    // An enter event is logged each time the prompt is shown; the
                                    // dialog buttons above log matching exit events.
                                    UsageEvent eventAlert = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                                    eventAlert.set("type", "confirm_email_prompt");
                                    eventAlert.submit();

                                    // If the submitted address differs from the account's current
                                    // one, user info is refreshed so the stored account can
                                    // update. No callback is given, so the result is not observed.
                                    String userConfirmedEmail = FlipboardManager.getInstance().getUser().getAccount("flipboard").getEmail();
                                    if (!email.equals(userConfirmedEmail)) {
                                        FlipboardManager.getInstance().getUser().refreshUserInfo((Flap.FlapCallback) null);
                                    }
                                } else {
                                    showError(result.displaymessage);
                                }
                            }
                        }
                    });
                }
            }
        });
        // The field is prefilled with the email of the account fetched under "flipboard"; this
        // assumes that account exists.
        String confirmedEmail = FlipboardManager.getInstance().getUser().getAccount("flipboard").getEmail();
        emailField.setText(confirmedEmail);
        UsageEvent eventDisplay = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        eventDisplay.set("type", "confirm_email");
        eventDisplay.submit();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Title, message and button are measured at full width. The field is then measured with
        // the button's width and margins counted as used. For example, with a width of 400 and a
        // button taking 120, the field gets at most 280.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(emailField, widthMeasureSpec, Measurements.widthWithMargins(confirmButton), heightMeasureSpec, 0);

        // The bottom row is as tall as the taller of field and button. The total height adds the
        // title and message, and the width always takes the size from the spec.
        int fieldHeight = Math.max(Measurements.heightWithMargins(emailField), Measurements.heightWithMargins(confirmButton));
        int headerHeight = Measurements.heightWithMargins(titleView) + Measurements.heightWithMargins(messageView) + fieldHeight;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(headerHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // These bounds are relative to this view's own origin and are inset by padding.
        int bottomBoundary = bottom - top - getPaddingBottom();
        int leftBoundary = getPaddingLeft();
        int rightBoundary = right - left - getPaddingRight();
        int topBoundary = getPaddingTop();
        // The button occupies the space from rightMargined to the right bound, and the field fills
        // the space to its left.
        int rightMargined = rightBoundary - Measurements.widthWithMargins(confirmButton);

        int currentTop = topBoundary;

        // The height returned for the title is added to currentTop, so the message is placed
        // directly below it.
        currentTop += layoutChildFromTop(titleView, currentTop, leftBoundary, rightBoundary, Gravity.CENTER);
        layoutChildFromTop(messageView, currentTop, leftBoundary, rightBoundary, Gravity.CENTER);
        // The button and the field are both anchored to the bottom bound, forming one row.
        layoutChildFromBottom(confirmButton, bottomBoundary, rightMargined, rightBoundary, Gravity.CENTER);
        layoutChildFromBottom(emailField, bottomBoundary, leftBoundary, rightMargined, Gravity.CENTER);
    }

    final void showError(String message) {
        if (activity != null) {
            DialogBuilder dialog = new DialogBuilder();
            dialog.setTitle(R.string.compose_upload_failed_title);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.ok_button);
            dialog.show(activity, "error_dialog");
        }
    }

    public void setActivity(FlipboardActivity activity) {
        this.activity = activity;
    }

    /**
     * apply updates the in-memory preferences at once, so the refresh that follows already sees
     * the bypass flag.
     */
    public static void bypassConfirmEmailPrompt() {
        SharedPreferences.Editor editor = FlipboardManager.getInstance().getSharedPreferences().edit();
        editor.putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getInstance().refreshConfirmEmailPrompt();
    }
}
