/*
 * Hosts the main logged-in screens: a bottom navigation bar wired to a nav host, a speed-dial
 * button for team messaging and support, and an in-app notification banner. onCreate sets up the
 * views, the Intercom unread listener, location permission and updates, the PubNub user channel
 * and push token registration; onDestroy removes the listener and location updates. The static
 * instance, isActive and speedDial fields let LaunchActivity and the static helpers reach the
 * latest screen created. PubNub notifications reach this screen only between onResume and onPause,
 * where they are shown in the banner and passed on to pubnubHandlers.
 */
package com.belsatro.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.belsatro.models.InAppNotification;
import com.belsatro.pubnub.IPubnubHandler;
import com.belsatro.pubnub.PubnubHelper;
import com.belsatro.pubnub.PushNotificationService;
import com.belsatro.ui.IBackPressed;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.belsatro.view.InAppNotificationView;
import com.engiollc.belsatro.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends NoFinishAnimationActivity implements IPubnubHandler {
    /**
     * Set true in onCreate and cleared only in onDestroy of the same instance; LaunchActivity
     * reads it to decide whether a main screen is already running.
     */
    public static boolean isActive = false;
    public static MainActivity instance;

    /**
     * Static so the static helpers can reach it. It is null before onCreate finds it and after the
     * owning screen is destroyed, and the helpers that use it check for null first.
     */
    public static SpeedDialView speedDial;
    public NavController navController;
    public Fragment navHostFragment;
    public InAppNotificationView notificationView;

    /**
     * Listeners that get each notification after the banner shows it. This list is separate from
     * PubnubHelper's handlers, which this screen joins in onResume.
     */
    public List<IPubnubHandler> pubnubHandlers = new ArrayList<>();
    public UnreadConversationCountListener unreadCountListener;

    /**
     * Runs on the UI thread through instance, so it can be called from any thread once onCreate
     * has run; once the screen is destroyed it does nothing. The main FAB turns red if either chat
     * has unread messages; each action uses its own flag.
     */
    public static void refreshSpeedDial() {
        if (instance == null) {
            return;
        }

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (speedDial == null) {
                    return;
                }

                // Rocket chat unread comes from the cached user and is false when there is none.
                // Support unread comes from Intercom's count, so a count of 0 leaves that action
                // uncoloured.
                boolean rocketUnread = (InMemoryCache.currentUser != null && InMemoryCache.currentUser.hasUnreadRocketChat());
                boolean supportUnread = (Intercom.client().getUnreadConversationCount() > 0);

                // Example: with rocket chat unread and no support unread, the main FAB and the
                // team messaging action are red and the support action is dark grey-blue.
                int mainColor = getFabColor(supportUnread || rocketUnread);
                int rocketColor = getFabColor(rocketUnread);
                int supportColor = getFabColor(supportUnread);
                int iconColor = ResourcesCompat.getColor(instance.getResources(), R.color.white, instance.getTheme());

                speedDial.setMainFabClosedBackgroundColor(mainColor);
                speedDial.setMainFabOpenedBackgroundColor(mainColor);

                // The label background uses the action's own colour, so the label turns red along
                // with its button.
                speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_support, R.drawable.icon_help)
                        .setLabel("BelsaTro Support")
                        .setFabBackgroundColor(supportColor)
                        .setFabImageTintColor(iconColor)
                        .setLabelColor(Color.WHITE)
                        .setLabelBackgroundColor(supportColor)
                        .setLabelClickable(false)
                        .create());

                speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.fab_team_messaging, R.drawable.comments)
                        .setLabel("Team Messaging")
                        .setFabBackgroundColor(rocketColor)
                        .setFabImageTintColor(iconColor)
                        .setLabelColor(Color.WHITE)
                        .setLabelBackgroundColor(rocketColor)
                        .setLabelClickable(false)
                        .create());
            }
        });
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isActive = true;
        instance = this;

        // Without a logged-in user, this clears the task and opens authentication. finish() does
        // not end this method, so the setup below still runs.
        if (InMemoryCache.currentUser == null) {
            Intent intent = new Intent(this, AuthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons' own colours instead of the default tint.
        navView.setItemIconTintList(null);

        speedDial = findViewById(R.id.speed_dial);
        // Called once speedDial is set; refreshSpeedDial does nothing while it is null.
        refreshSpeedDial();

        // This must follow the speedDial lookup, because setFabVisibility does nothing while
        // speedDial is null.
        updateLauncherVisibility(View.VISIBLE);

        speedDial.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
            @Override public boolean onActionSelected(SpeedDialActionItem actionItem) {
                // Team messaging closes the menu and opens its own screen, and support opens
                // Intercom's composer. Every id returns true, unknown ones included.
                switch (actionItem.getId()) {
                    case R.id.fab_team_messaging:
                        speedDial.close();
                        Intent intent = new Intent(MainActivity.this, RocketTeamChatWebViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        break;
                    case R.id.fab_support:
                        Intercom.client().displayMessageComposer();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        // Any change in the Intercom unread count recolours the speed dial, until onDestroy.
        unreadCountListener = new UnreadConversationCountListener() {
            @Override public void onCountUpdate(int count) {
                refreshSpeedDial();
            }
        };
        Intercom.client().addUnreadConversationCountListener(unreadCountListener);

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        notificationView = findViewById(R.id.in_app_notification_view);

        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_events, R.id.navigation_achievements, R.id.navigation_notifications, R.id.navigation_account)
                .build();
        // The nav host fragment is also kept so that onBackPressed can reach its child fragments.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);
        navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

        // This runs after updateLauncherVisibility above, so the Intercom launcher ends up hidden
        // at the end of onCreate whatever that call chose; the speed dial visibility it set stays.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        // If either location permission is missing, both are requested with code 1 and
        // onRequestPermissionsResult starts updates later. With both granted, updates start at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        }

        PubnubHelper.getInstance().subscribeToUserChannel();

        // A token already stored by PushNotificationService is registered at once. Without one, a
        // new token is fetched from Firebase, stored and then registered; a failed fetch is only
        // logged, so no token is registered on that start.
        String currentToken = PushNotificationService.getPushToken(MainActivity.this);
        if (currentToken != null) {
            Utils.addPushToken(currentToken);
        } else {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(this, new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("ax", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            String newToken = task.getResult();
                            PushNotificationService.saveToken(MainActivity.this, newToken);
                            Utils.addPushToken(newToken);
                        }
                    });
        }
    }

    /**
     * Both are set only after location settings pass and a permission is held. onDestroy uses a
     * non-null locationCallback to know updates were requested.
     */
    public FusedLocationProviderClient locationClient;
    public LocationCallback locationCallback;

    /**
     * Device location settings are checked before updates are requested. Updates arrive about
     * every 60 s (60 * 1000 ms) on the main looper, and the latest fix is cached in
     * InMemoryCache.lastLocation. onDestroy removes them.
     */
    public final void startLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(60 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override public void onSuccess(LocationSettingsResponse ignored) {
                locationClient = LocationServices.getFusedLocationProviderClient(MainActivity.this);

                // Either permission is enough here, while onCreate requests both when one is
                // missing. With neither, the settings check passes but no updates are requested.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    locationCallback = new LocationCallback() {
                        @Override public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                return;
                            }

                            // Only the newest fix of each result batch is kept, and nothing here
                            // clears it.
                            InMemoryCache.lastLocation = locationResult.getLastLocation();
                        }
                    };
                    locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                }
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override public void onFailure(@NonNull Exception e) {
                // Only resolvable settings failures show the system dialog, with request code 1;
                // onActivityResult starts the updates once it turns location on. Other failures
                // leave location updates off.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(MainActivity.this, 1);
                    } catch (IntentSender.SendIntentException sendLocationEx) {
                        // Unable to display request.
                    }
                }
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
        // This screen joins the PubNub handlers only while visible, and onPause removes it again,
        // so notifications that arrive in the background are not shown here.
        PubnubHelper.getInstance().addHandler(MainActivity.this);
        refreshSpeedDial();
        if (speedDial != null) {
            // Any menu left open is closed without animation when the screen comes back.
            speedDial.close(false);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 here is the location settings dialog started in startLocationUpdates; a
        // cancelled dialog leaves updates off.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startLocationUpdates();
        }
    }

    /**
     * Cleared only by the screen that set them, as a newer main screen may already be running.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops later Intercom count changes from calling refreshSpeedDial
        // for this screen.
        Intercom.client().removeUnreadConversationCountListener(unreadCountListener);
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        if (instance == this) {
            isActive = false;
            instance = null;
            speedDial = null;
        }
    }

    @Override public void onPause() {
        super.onPause();
        notificationView.hide(false);
        PubnubHelper.getInstance().handlers.remove(MainActivity.this);
        if (speedDial != null) {
            speedDial.close(false);
        }
    }

    /**
     * Notifications made by the logged-in user are dropped before any UI work. The rest are shown
     * and forwarded on the UI thread, so the banner and pubnubHandlers are only touched there,
     * whichever thread PubNub calls from.
     */
    @Override public void handleNotification(final InAppNotification notification) {
        if (notification.createdByLoggedInUser()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notificationView.showNotification(notification);

                for (IPubnubHandler pubnubHandler : pubnubHandlers) {
                    pubnubHandler.handleNotification(notification);
                }
            }
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // Any denied result stops here without a message. An empty result array, as when
                // the request is interrupted, passes the loop; startLocationUpdates then checks
                // the permission again before requesting updates.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        return;
                    }
                }

                startLocationUpdates();
                break;
            }
        }
    }

    @Override public void onBackPressed() {
        // The first child fragment of the nav host may consume Back through IBackPressed. get(0)
        // requires the host to hold at least one fragment.
        List<Fragment> fragments = navHostFragment.getChildFragmentManager().getFragments();
        Fragment fragment = fragments.get(0);
        if (fragment instanceof IBackPressed && ((IBackPressed)fragment).onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Rocket chat users get the speed dial at mainVisibility and no Intercom launcher. Everyone
     * else gets the launcher, with 150 bottom padding, and the speed dial hidden. Only GONE hides
     * the launcher, so INVISIBLE still shows it.
     */
    public static void updateLauncherVisibility(int mainVisibility) {
        if (InMemoryCache.currentUser != null && InMemoryCache.currentUser.useRocketChat()) {
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
            setFabVisibility(mainVisibility);
        } else {
            Intercom.client().setBottomPadding(150);
            Intercom.client().setLauncherVisibility(mainVisibility == View.GONE ? Intercom.Visibility.GONE : Intercom.Visibility.VISIBLE);
            setFabVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before the speed dial exists. It closes the menu, animating only when the dial
     * is being made visible.
     */
    public static void setFabVisibility(final int visibility) {
        if (speedDial == null) {
            return;
        }

        speedDial.setVisibility(visibility);
        speedDial.close(visibility == View.VISIBLE);
    }

    /**
     * Red marks unread messages and dark grey-blue marks none. Resources are read through
     * instance, so a main screen must exist when this is called.
     */
    public static int getFabColor(boolean isRed) {
        return ResourcesCompat.getColor(instance.getResources(), isRed ? R.color.fabRed : R.color.darkGreyBlue, instance.getTheme());
    }
}
