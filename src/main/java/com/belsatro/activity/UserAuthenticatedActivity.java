/*
 * Shared navigation for activities that need the sign-in state. returnToLogin opens
 * AuthenticationActivity. fetchCurrentUser loads /users/me/, registers that user with Intercom,
 * caches it in InMemoryCache.currentUser and opens MainActivity; if loading the user fails, it
 * returns to login. Each path finishes the current activity.
 */
package com.belsatro.activity;

import android.content.Intent;

import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.models.User;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

public class UserAuthenticatedActivity extends NoFinishAnimationActivity {
    public void returnToLogin() {
        startActivity(new Intent(this, AuthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        finish();
    }

    public void fetchCurrentUser() {
        ApiCallback<User> callback = new ApiCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // The user hash is set before registerIdentifiedUser, as Intercom identity
                // verification requires the hash to be in place when the user is registered.
                Intercom.client().setUserHash(user.intercomHash);
                Intercom.client().registerIdentifiedUser(Registration.create().withUserId(user.id));

                UserAttributes attributes = new UserAttributes.Builder()
                        .withUserId(user.id)
                        .withEmail(user.email)
                        .withCustomAttribute("is_user_in_controller_org", user.hasControllerOrg())
                        .withCustomAttribute("is_user_in_vendor_org", user.hasVendorOrg())
                        .withCustomAttribute("user_organizations_list", user.getOrgListString())
                        .withCustomAttribute("user_roles_list", user.getRolesListString())
                        .build();
                Intercom.client().updateUser(attributes);

                // Cached before openMainActivity so the screens that follow, such as the team chat
                // screen, can read currentUser.
                InMemoryCache.currentUser = user;

                openMainActivity();
            }

            @Override
            public void onError() {
                // Any failure to load the user sends the user to login instead of the main screen.
                returnToLogin();
            }
        };

        Api.instance.get("/users/me/", null, User.class, callback);
    }

    public void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        finish();

        // The user attributes thread starts only once a user has been loaded and the main screen is
        // opening.
        new Utils.UserAttributesThread().start();
    }
}
