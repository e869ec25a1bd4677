/*
 * Collects an email address or phone number and asks AWSMobileClient to send a password reset to
 * it. The Done key and the reset button both go through requestPasswordReset, which
 * resetInProgress guards against overlapping requests. On success the contact is kept in the
 * static lastResetContact, and a success message is posted on AuthenticationActivity when its
 * instance exists. The screen then finishes. On error the message is shown here and the button
 * stops loading.
 */
package com.belsatro.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belsatro.util.Utils;
import com.belsatro.view.LoadingButtonView;
import com.belsatro.view.StatusMessageView;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.engiollc.belsatro.R;

public class PasswordResetActivity extends NoFinishAnimationActivity {
    /**
     * Static so it outlives this activity; PasswordResetConfirmActivity reads it to prefill the
     * login screen. Set only after a successful request.
     */
    public static String lastResetContact = null;

    public EditText emailField;
    public LoadingButtonView resetButton;
    /**
     * Set before the request and cleared in both callbacks; while true, further Done presses and
     * taps are ignored.
     */
    public boolean resetInProgress = false;
    public StatusMessageView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        this.statusView = findViewById(R.id.status_message);
        this.emailField = findViewById(R.id.password_reset_email);

        // Prefilled from the "username" extra; when that extra is absent the field starts empty.
        String previousUser = getIntent().getStringExtra("username");
        this.emailField.setText(previousUser);

        this.resetButton = findViewById(R.id.password_reset_btn);

        this.emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    requestPasswordReset();
                    return true;
                }

                return false;
            }
        });

        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPasswordReset();
            }
        });

        this.findViewById(R.id.password_reset_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void requestPasswordReset() {
        if (resetInProgress) return;
        // The check uses trimmed text, so input of only spaces is rejected with the message and no
        // request is sent.
        if (this.emailField.getText().toString().trim().isEmpty()) {
            this.statusView.showError("Please enter your email address or phone number.");

            return;
        }

        this.statusView.dismiss(true);
        Utils.hideKeyboard(this);

        this.resetInProgress = true;
        this.resetButton.startLoading();

        // Kept final so the callback can capture it; this value is what gets stored and checked
        // for '@'.
        final String contact = Utils.normalizeContact(this.emailField.getText().toString());
        
        AWSMobileClient.getInstance().forgotPassword(Utils.normalizeContact(contact), new Callback<ForgotPasswordResult>() {
            public void onResult(final ForgotPasswordResult result) {
                // The button is not stopped here because the screen finishes right after.
                PasswordResetActivity.this.resetInProgress = false;
                PasswordResetActivity.lastResetContact = contact;
                if (AuthenticationActivity.instance != null) {
                    String channel = contact.contains("@") ? "email" : "phone";
                    AuthenticationActivity.instance.statusMessage
                            .showSuccess("Please check your " + channel +  " to reset your password!");
                }
                finish();
            }
            
            public void onError(final Exception e) {
                // Only LimitExceededException gets its own message; every other failure gets the
                // generic one.
                String message = e instanceof LimitExceededException ? "Attempt limit exceeded, please try after some time."
                        : "There was an error resetting your password, please check the email or phone number entered and try again.";
                PasswordResetActivity.this.statusView.showError(message);

                PasswordResetActivity.this.resetInProgress = false;
                PasswordResetActivity.this.resetButton.stopLoading();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isFinishing())
            overridePendingTransition(0, 0);
    }
}
