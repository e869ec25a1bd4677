/*
 * Shows the sign-in form and signs users in through AWSMobileClient. onCreate starts the client's
 * initialization on a new thread and goes straight to fetchCurrentUser if a user is already signed
 * in; it also registers an unidentified Intercom user and drops every PubNub subscription and
 * handler. The login button and the keyboard's Done action both call signIn, which checks the
 * fields, shows the loading state and runs the sign-in task. A DONE result continues to
 * fetchCurrentUser, and openMainActivity ends the loading state. The static instance field points
 * at the screen between onCreate and onDestroy.
 */
package com.belsatro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belsatro.pubnub.PubnubHelper;
import com.belsatro.util.Utils;
import com.belsatro.view.LoadingButtonView;
import com.belsatro.view.StatusMessageView;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSMobileClient$2;
import com.amazonaws.mobile.client.AWSMobileClient$6;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserState;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.client.internal.InternalCallback;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.SignInState;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.engiollc.belsatro.R;

import io.intercom.android.sdk.Intercom;

import java.util.Collections;
import java.util.Map;

public class AuthenticationActivity extends UserAuthenticatedActivity {
    /**
     * Set in onCreate and set back to null in onDestroy.
     */
    public static AuthenticationActivity instance;
    public LoadingButtonView loginButton;
    public TextView forgotPasswordLink;
    public EditText passwordField;
    public StatusMessageView statusMessage;
    public EditText usernameField;

    /**
     * Static and handed the activity, so every step reads that activity's fields; the button and
     * the Done key both call it.
     */
    public static void signIn(final AuthenticationActivity activity) {
        String username = activity.usernameField.getText().toString();
        String password = activity.passwordField.getText().toString();

        // The keyboard is hidden before validation, so it is gone even when an error message
        // appears.
        Utils.hideKeyboard(activity);

        // Whitespace-only input counts as empty, and the username is checked first, so a form with
        // both fields blank reports only the missing username.
        if (username == null || username.trim().isEmpty()) {
            activity.statusMessage.showError("Please enter your email address or phone number.");
            return;
        }

        if (password == null || password.trim().isEmpty()) {
            activity.statusMessage.showError("Please enter a password.");
            return;
        }

        // Clears any earlier error and starts the spinner; both failure paths in the callback stop
        // it again.
        activity.statusMessage.dismiss(true);
        activity.loginButton.startLoading();

        AWSMobileClient awsMobileClient = AWSMobileClient.getInstance();
        // The normalized contact, not the raw field text, is the username sent to sign-in.
        String contact = Utils.normalizeContact(username);

        Callback<SignInResult> callback = new Callback<SignInResult>() {
            @Override
            public void onResult(SignInResult result) {
                // Only DONE goes on to fetch the current user; any other state, a further step that
                // this screen does not offer, signs out again and says so.
                if (result.signInState != SignInState.DONE) {
                    AWSMobileClient.getInstance().signOut();
                    activity.loginButton.stopLoading();
                    activity.statusMessage.showError("This account needs a further sign-in step. Please contact support.");
                    return;
                }

                activity.fetchCurrentUser();
            }

            @Override
            public void onError(Exception e) {
                // The exception message goes only to the log; the user sees one generic text for
                // any failure.
                Log.e("ax", "login error " + e.getMessage(), e);
                activity.loginButton.stopLoading();
                activity.statusMessage.showError("There was an error logging in. Please check your credentials and try again.");
            }
        };

        // Starts the sign-in with empty client metadata and no validation data
        Map<String, String> clientMetadata = Collections.emptyMap();
        // The callback is wrapped once, and the same wrapper is both stored on the client as
        // signInCallback and handed to the task, which reports its result through it.
        InternalCallback<SignInResult> internalCallback = new InternalCallback<>(callback);
        awsMobileClient.signInCallback = internalCallback;
        awsMobileClient.signInState = null;
        awsMobileClient.mStore.set("signInMode", AWSMobileClient.SignInMode.SIGN_IN.encode);
        // The task runs asynchronously, so signIn returns at once and the loading state lasts
        // until one of the callbacks runs.
        internalCallback.async(new AWSMobileClient$6(awsMobileClient, contact, clientMetadata, password, null, internalCallback));
    }

    @Override
    public void openMainActivity() {
        // Stops the spinner after the parent opens the main screen, ending the loading state that
        // a successful signIn started.
        super.openMainActivity();
        loginButton.stopLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        instance = this;

        new Thread() {
            @Override
            public void run() {
                AWSMobileClient awsMobileClient = AWSMobileClient.getInstance();
                Context applicationContext = AuthenticationActivity.this.getApplicationContext();
                AWSConfiguration configuration = new AWSConfiguration(applicationContext);

                // Any other user state leaves the form up for a manual sign-in; an initialization
                // error is only logged.
                InternalCallback<UserStateDetails> internalCallback = new InternalCallback<>(new Callback<UserStateDetails>() {
                    @Override
                    public void onResult(UserStateDetails result) {
                        // Only a signed-in user skips the form and fetches the current user.
                        if (result.userState == UserState.SIGNED_IN) {
                            fetchCurrentUser();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("ax", "Error initializing AWSMobileClient", e);
                    }
                });

                internalCallback.async(new AWSMobileClient$2(awsMobileClient, internalCallback, configuration, applicationContext));
            }
        }.start();

        // Registers an unidentified Intercom user and shows the launcher with a bottom padding of
        // 20.
        Intercom.client().registerUnidentifiedUser();
        Intercom.client().setBottomPadding(20);
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);

        // Unsubscribing every channel and clearing all handlers leaves no PubNub delivery active
        // while this screen is shown.
        PubnubHelper.getInstance().pubNub.unsubscribeAll();
        PubnubHelper.getInstance().handlers.clear();

        statusMessage = findViewById(R.id.status_message);

        usernameField = findViewById(R.id.login_username);

        // A username passed in the intent pre-fills the field.
        if (getIntent().hasExtra("username")) {
            usernameField.setText(getIntent().getStringExtra("username"));
        }

        passwordField = findViewById(R.id.login_password);

        loginButton = findViewById(R.id.login_btn);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(AuthenticationActivity.this);
            }
        });

        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action signs in and returns true to consume it; other actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signIn(AuthenticationActivity.this);
                    return true;
                }

                return false;
            }
        });

        forgotPasswordLink = findViewById(R.id.login_forgot_password);

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AuthenticationActivity.this, PasswordResetActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // The current username text, even when empty, is passed on to the reset screen.
                intent.putExtra("username", usernameField.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        statusMessage.dismiss(false);
    }
}
