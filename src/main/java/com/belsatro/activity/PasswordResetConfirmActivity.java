/*
 * Takes a new password twice and completes the reset using the code held in pendingResetCode, then
 * returns to the login screen. The Done key on the confirm field and the confirm button both go
 * through submitNewPassword. It checks that the password is non-empty and matches before calling
 * confirmForgotPassword. returnToAuthentication opens AuthenticationActivity in a fresh task,
 * prefilled with PasswordResetActivity.lastResetContact, and finishes this screen. The static
 * instance refers to the live activity from onCreate until onDestroy.
 */
package com.belsatro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsatro.util.Utils;
import com.belsatro.view.LoadingButtonView;
import com.belsatro.view.StatusMessageView;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.engiollc.belsatro.R;

public class PasswordResetConfirmActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and cleared in onDestroy, so it is null whenever no such screen exists.
     */
    public static PasswordResetConfirmActivity instance;
    /**
     * The reset code from the emailed reset link, set by LaunchActivity and passed to
     * confirmForgotPassword as given; nothing in this class assigns it.
     */
    public static String pendingResetCode = null;

    public StatusMessageView statusView;
    public LoadingButtonView confirmButton;

    public EditText newPasswordField;
    public EditText confirmPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset_confirm);
        instance = this;

        this.statusView = findViewById(R.id.status_message);

        this.newPasswordField = findViewById(R.id.new_password);

        this.confirmPasswordField = findViewById(R.id.confrm_new_password);
        this.confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submitNewPassword();
                    return true;
                }

                return false;
            }
        });

        this.confirmButton = findViewById(R.id.password_reset_confirm_btn);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNewPassword();
            }
        });

        this.findViewById(R.id.password_reset_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToAuthentication();
            }
        });
    }

    public void submitNewPassword() {
        String newPassword = this.newPasswordField.getText().toString();
        String confirmPassword = this.confirmPasswordField.getText().toString();
        // Emptiness is checked first, so two blank fields report "Please enter new password."
        // rather than a mismatch. "abc" and "abd" report "Passwords do not match."
        if (newPassword.isEmpty()) {
            this.statusView.showError("Please enter new password.");
            return;
        } else if (!newPassword.equals(confirmPassword)) {
            this.statusView.showError("Passwords do not match.");
            return;
        }

        // The keyboard and any old status are cleared and the button put into loading before the
        // asynchronous request starts.
        Utils.hideKeyboard(this);
        this.statusView.dismiss(true);
        this.confirmButton.startLoading();

        // The request is sent even if pendingResetCode is still null.
        AWSMobileClient.getInstance().confirmForgotPassword(newPassword, PasswordResetConfirmActivity.pendingResetCode, new Callback<ForgotPasswordResult>() {
            public void onResult(final ForgotPasswordResult result) {
                // On success the user goes straight back to login; only on error does this screen
                // stay open for another attempt.
                returnToAuthentication();
                PasswordResetConfirmActivity.this.confirmButton.stopLoading();
            }

            public void onError(final Exception e) {
                Log.e("ax", "error resetting", e);
                PasswordResetConfirmActivity.this.statusView.showError("There was a problem resetting your " +
                        "password. Please confirm your inputs and try again.");
                PasswordResetConfirmActivity.this.confirmButton.stopLoading();
            }
        });
    }

    public void returnToAuthentication() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen does not
        // return to the reset screens. The username extra is null if no reset was requested in
        // this process.
        startActivity(new Intent(this, AuthenticationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("username", PasswordResetActivity.lastResetContact));

        this.statusView.dismiss(false);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the static field does not keep a destroyed activity reachable.
        instance = null;
    }
}
