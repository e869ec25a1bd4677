package com.belsatro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.models.MobileVersionApiResponse;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.engiollc.belsatro.R;

public class SplashActivity extends UserAuthenticatedActivity {
    /**
     * Static, so the version check runs once per process. It is cleared before the request, so a
     * recreated splash goes straight to initializeAws.
     */
    public static boolean firstLaunch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (SplashActivity.firstLaunch) {
            SplashActivity.firstLaunch = false;

            ApiCallback<MobileVersionApiResponse> callback = new ApiCallback<MobileVersionApiResponse>() {

                @Override
                public void onSuccess(MobileVersionApiResponse response) {
                    // The required check runs first, so when both conditions hold, only the
                    // blocking panel is shown.
                    if (response.requiredUpgrade("3.14.0.0")) {
                        // All view changes are posted with runOnUiThread since the API callback
                        // may not run on the main thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                final View upgradeView = findViewById(R.id.required_update_wrapper);
                                findViewById(R.id.black_overlay).setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slide_from_bottom);
                                upgradeView.startAnimation(animation);
                                upgradeView.setVisibility(View.VISIBLE);

                                findViewById(R.id.required_update_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The required panel has no path to initializeAws; it can
                                        // only be left through the store.
                                        openPlayStore();

                                    }
                                });
                            }
                        });
                    } else if (response.needsUpdate("3.14.0.0")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                final View overlayView = findViewById(R.id.black_overlay);
                                final View updateView = findViewById(R.id.suggested_update_wrapper);
                                overlayView.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slide_from_bottom);
                                updateView.startAnimation(animation);
                                updateView.setVisibility(View.VISIBLE);

                                findViewById(R.id.suggested_update_no).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // initializeAws waits until the slide-down animation ends,
                                        // and the overlay is hidden at that point.
                                        Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slide_down_to_bottom);
                                        animation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {}
                                            @Override
                                            public void onAnimationRepeat(Animation animation) {}
                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                overlayView.setVisibility(View.GONE);
                                                initializeAws();
                                            }
                                        });

                                        updateView.startAnimation(animation);
                                    }
                                });

                                findViewById(R.id.suggested_update_yes).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openPlayStore();
                                    }
                                });
                            }
                        });
                    } else
                        initializeAws();
                }

                @Override
                public void onError() {
                    initializeAws();
                }
            };

            Api.instance.getWithAuthFlag("/mobile_version/latest/", null, MobileVersionApiResponse.class, callback, true);
        } else
            initializeAws();
    }

    public void openPlayStore() { 
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.engiollc.belsatro"));
        intent.setPackage("com.android.vending");
        startActivity(intent);
        // The splash finishes after handing off to the store, so returning to the app starts over.
        finish(); 
    }

    public void initializeAws() {
        // initialize runs on a separate thread, and its callback drives the navigation.
        new Thread() {
            public void run() {
                AWSMobileClient.getInstance().initialize(SplashActivity.this.getApplicationContext(), new Callback<UserStateDetails>() {
                    @Override
                    public void onResult(UserStateDetails userStateDetails) {
                        // Signed out goes to login, and signed in loads the user. Any other state,
                        // such as an expired token, is signed out first and then sent to login.
                        switch (userStateDetails.getUserState()) {
                            case SIGNED_OUT:
                                returnToLogin();
                                break;
                            case SIGNED_IN:
                                fetchCurrentUser();
                                break;
                            default:
                                Log.d("ax", "User state was " + userStateDetails.getUserState());
                                AWSMobileClient.getInstance().signOut();
                                returnToLogin();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed initialize is only logged; no navigation follows, so the splash
                        // stays up.
                        Log.e("ax", "Error initializing AWSMobileClient", e);
                    }
                });
            }
        }.start();
    }
}
