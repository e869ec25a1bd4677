/*
 * Account screen where the signed-in user can change their password through the AWS mobile client,
 * turn notifications on or off, and sign out. onCreateView binds the views and the checkbox
 * listener. onActivityCreated runs after it, fills in the logged-in text and notification label,
 * and wires the password and logout actions, so it relies on the view fields already being bound.
 * The checkbox and the label both read and write InMemoryCache.currentUser, which must be non-null
 * while this screen is shown. Logging out first asks the server to remove the push token, then
 * clears local state and restarts at the authentication screen.
 */
package com.belsatro.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.belsatro.activity.AuthenticationActivity;
import com.belsatro.activity.MainActivity;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.EmptyResponse;
import com.belsatro.models.User;
import com.belsatro.pubnub.PushNotificationService;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.belsatro.view.StatusMessageView;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.SignOutOptions;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.engiollc.belsatro.R;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;

public class AccountFragment extends Fragment {

    /**
     * View references are assigned in onCreateView and stay null until it has run.
     */
    public EditText currentPassword;
    public EditText newPassword;
    public EditText confirmNewPassword;
    public Button updatePasswordButton;
    public Button logoutButton;
    public StatusMessageView statusMessage;
    public TextView loggedInAsText;
    public TextView notificationSettingLabel;
    public CheckBox notificationSettingCheckbox;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // The launcher is shown on this screen, while the achievements screen sets it to GONE.
        MainActivity.updateLauncherVisibility(View.VISIBLE);
        View root = inflater.inflate(R.layout.fragment_account, container, false);

        currentPassword = root.findViewById(R.id.current_password);
        newPassword = root.findViewById(R.id.new_password);
        confirmNewPassword = root.findViewById(R.id.confrm_new_password);
        updatePasswordButton = root.findViewById(R.id.update_password_btn);
        logoutButton = root.findViewById(R.id.logout_btn);
        statusMessage = root.findViewById(R.id.status_message);
        loggedInAsText = root.findViewById(R.id.logged_in_as_text);
        notificationSettingLabel = root.findViewById(R.id.notification_setting_label);
        notificationSettingCheckbox = root.findViewById(R.id.notification_setting_checkbox);

        // Changes the cached user first, then sends the PATCH with no callback, so the outcome of
        // the request is not handled here.
        notificationSettingCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean notificationsOn) {
                // The checkbox means "on" but the field stores "silenced". Unchecking sets
                // silenceNotifications to true and sends silence_notifications=true.
                InMemoryCache.currentUser.silenceNotifications = !notificationsOn;

                HashMap<String, Object> params = new HashMap<>();
                params.put("silence_notifications", !notificationsOn);
                
                Api.instance.sendJson(Api.PostType.PATCH, "/users/me/", params, EmptyResponse.class, null);
                updateNotificationLabel();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewModelProviders.of(this).get(AccountViewModel.class);

        User user = InMemoryCache.currentUser;
        // Email wins whenever it is non-null, even if it is empty. Phone is used only when email
        // is null.
        String emailOrPhone = user.email == null ? user.phone : user.email;

        // Appends to the text the layout already holds for this view, with one space between them.
        loggedInAsText.setText(loggedInAsText.getText() + " " + emailOrPhone);
        updateNotificationLabel();

        // Pressing Done on the last field submits the form the same way the update button does.
        confirmNewPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmNewPassword.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Other editor actions return false so the system still handles them.
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            updatePassword();
                            handled = true;
                        }
                        return handled;
                    }
                }
        );

        updatePasswordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updatePassword();
                    }
                }
        );

        logoutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sign out whether or not the push token could be removed
                        Utils.removePushToken(PushNotificationService.getPushToken(getContext()), new ApiCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                signOut();
                            }

                            @Override
                            public void onError() {
                                signOut();
                            }
                        });
                    }
                }
        );
    }

    /**
     * Clears the local push token and ends the Intercom session before the AWS sign-out. The cache
     * is wiped only when the AWS sign-out succeeds. On error the user stays signed in and sees a
     * message.
     */
    public void signOut() {
        PushNotificationService.clearToken(getContext());
        Intercom.client().logout();
        AWSMobileClient.getInstance().signOut(SignOutOptions.builder().build(), new Callback<Void>() {
            @Override
            public void onResult(Void result) {
                // Drop all cached session data before returning to authentication
                InMemoryCache.events.clear();
                // Resets scroll positions and next-page URLs so the lists load from their first
                // page for whoever signs in next.
                InMemoryCache.eventScrollPosition = 0;
                InMemoryCache.eventsNextPageUrl = null;
                InMemoryCache.notifications.clear();
                InMemoryCache.notificationScrollPosition = 0;
                InMemoryCache.notificationsNextPageUrl = null;
                InMemoryCache.currentUser = null;
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot
                // return to signed-in screens.
                startActivity(new Intent(getActivity(), AuthenticationActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                ));
                getActivity().finish();
            }

            @Override
            public void onError(Exception e) {
                statusMessage.showError("There was an error signing out. Please try again.");
            }
        });
    }

    /**
     * Derives both the label and the checkbox from the cached user. With silenceNotifications true
     * the label reads "Notifications: OFF" and the box is unchecked.
     */
    public void updateNotificationLabel() {
        User currentUser = InMemoryCache.currentUser;
        notificationSettingLabel.setText("Notifications: " + (currentUser.silenceNotifications ? "OFF" : "ON"));
        notificationSettingCheckbox.setChecked(!currentUser.silenceNotifications);
    }

    /**
     * Checks run in order and only the first failure is shown. For example, current "x", new "abc"
     * and confirm "" gives "Passwords do not match.". The current password is not checked locally;
     * the AWS call decides whether it is right.
     */
    public void updatePassword() {
        Utils.hideKeyboard(getActivity());

        String currentPasswordString = currentPassword.getText().toString();
        String newPasswordString = newPassword.getText().toString();
        String confirmNewPasswordString = confirmNewPassword.getText().toString();

        if (currentPasswordString.isEmpty()) {
            statusMessage.showError("Please enter current password.");
            return;
        }

        if (newPasswordString.isEmpty()) {
            statusMessage.showError("Please enter new password.");
            return;
        }

        if (!newPasswordString.equals(confirmNewPasswordString)) {
            statusMessage.showError("Passwords do not match.");
            return;
        }

        // Hides the previous message before the request so an old error isn't shown beside the new
        // result.
        statusMessage.dismiss(true);
        AWSMobileClient.getInstance().changePassword(
                currentPasswordString,
                newPasswordString,
                new Callback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // Clears all three fields only after success; on error the entered values
                        // stay so the user can correct them.
                        currentPassword.setText("");
                        newPassword.setText("");
                        confirmNewPassword.setText("");

                        statusMessage.showSuccess("Password updated.");
                    }

                   @Override
                    public void onError(Exception e) {
                        String errorMessage;
                        // Maps the Cognito exception types to messages: a wrong current password,
                        // a password the service rejects, or too many attempts. Any other
                        // exception gets the generic message.
                        if (e instanceof NotAuthorizedException) {
                            errorMessage = "Invalid current password.";
                        } else if (e instanceof InvalidParameterException) {
                            errorMessage = "Invalid password.";
                        } else if (e instanceof LimitExceededException) {
                            errorMessage = "Attempt limit exceeded, please try after some time.";
                        } else {
                            errorMessage = "There was an error updating your password. Please confirm your inputs and try again.";
                        }

                        statusMessage.showError(errorMessage);
                    }
                }
        );
    }
}
