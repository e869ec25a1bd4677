/*
 * Shows three celebration messages for the current user, fetched from "/users/celebrations/".
 * onCreateView binds the views, puts the screen into a loading state, wires four share buttons to
 * one shared listener, and starts the request. The callback later replaces the loading view with
 * the main view. Server messages are padded with defaults, shuffled, and have emoji placeholders
 * converted before they are shown. On error only the loading view is hidden.
 */
package com.belsatro.ui.achievements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.activity.MainActivity;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.models.CelebrationsListApiResponse;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.belsatro.view.StatusMessageView;
import com.engiollc.belsatro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AchievementsFragment extends Fragment {

    public StatusMessageView statusMessage;
    public View loadingView;
    public View mainView;
    public List<TextView> achievementTexts;
    public TextView headerText;
    public TextView achievementText1;
    public TextView achievementText2;
    public TextView achievementText3;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_achievements, container, false);
        // Hides the launcher on this screen, unlike the account screen, which shows it.
        MainActivity.updateLauncherVisibility(View.GONE);

        statusMessage = root.findViewById(R.id.status_message);
        // Clears any status message before loading begins.
        statusMessage.dismiss(false);

        loadingView = root.findViewById(R.id.achievements_list_loading);
        mainView = root.findViewById(R.id.achievements_list_main_view);

        headerText = root.findViewById(R.id.achievements_list_header_text);
        achievementText1 = root.findViewById(R.id.achievement_text_1);
        achievementText2 = root.findViewById(R.id.achievement_text_2);
        achievementText3 = root.findViewById(R.id.achievement_text_3);

        // The order of this list decides which view gets which message, because the loop below
        // uses the same index into both lists.
        achievementTexts = new ArrayList<TextView>();
        achievementTexts.add(achievementText1);
        achievementTexts.add(achievementText2);
        achievementTexts.add(achievementText3);

        // All four share buttons use this one listener. It only shows a notice and logs
        // "achievement_share"; nothing is actually shared.
        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusMessage.showSuccess("Share is coming soon!");
                Utils.logEvent("achievement_share");
            }
        };

        root.findViewById(R.id.share_facebook).setOnClickListener(shareClickListener);
        root.findViewById(R.id.share_instagram).setOnClickListener(shareClickListener);
        root.findViewById(R.id.share_linkedin).setOnClickListener(shareClickListener);
        root.findViewById(R.id.share_twitter).setOnClickListener(shareClickListener);

        // The main view stays hidden until a successful reply fills in the texts.
        loadingView.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);

        // Both branches post their view changes through runOnUiThread, so the changes run on the
        // UI thread whichever thread delivers the reply.
        ApiCallback<CelebrationsListApiResponse> celebrationsCallback = new ApiCallback<CelebrationsListApiResponse>() {
            @Override
            public void onSuccess(CelebrationsListApiResponse celebrationsResponse) {
                // A detached fragment has no activity, so the reply is dropped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The header's first name comes from the cached user, not from the reply.
                        headerText.setText("Great Job " + InMemoryCache.currentUser.getFirstName() + "!");

                        List<String> celebrations = celebrationsResponse.celebrations;
                        // A null list is treated as empty and so gets all three defaults.
                        if (celebrations == null) {
                            celebrations = new ArrayList<String>();
                        }

                        // Pad with default messages so every text view gets one
                        int achievementCount = celebrations.size();
                        // Uses the size from before padding: 0 gets three defaults, 1 gets two,
                        // and 2 gets one. At least three entries therefore always exist for
                        // the loop.
                        if (achievementCount == 0) {
                            celebrations.add("You make safe flight happen, keep it up!");
                        }

                        if (achievementCount <= 1) {
                            celebrations.add("Stay safe, we'll help you keep track of the work you do.");
                        }

                        if (achievementCount <= 2) {
                            celebrations.add("You've got this, we've got your back!");
                        }

                        // With five server messages nothing is added, and after shuffling only the
                        // first three are shown, so a different subset can appear each time. With
                        // one server message, two defaults are added and all three appear in
                        // random order.
                        Collections.shuffle(celebrations);

                        // Replace code point placeholders with the matching emoji
                        for (int i = 0; i < achievementTexts.size(); i++) {
                            // Only these five placeholders are converted; any other "U+" text
                            // stays literal.
                            achievementTexts.get(i).setText(
                                    celebrations.get(i)
                                            .replace("U+1F4AA", new String(Character.toChars(0x1F4AA)))
                                            .replace("U+1F623", new String(Character.toChars(0x1F623)))
                                            .replace("U+1F9E0", new String(Character.toChars(0x1F9E0)))
                                            .replace("U+1F50D", new String(Character.toChars(0x1F50D)))
                                            .replace("U+1F92E", new String(Character.toChars(0x1F92E)))
                            );
                        }

                        loadingView.setVisibility(View.GONE);
                        mainView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onError() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The main view stays GONE and no status message is shown, so the screen
                        // is left empty.
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        };

        // Sends no parameters. The request repeats each time the view is created, because nothing
        // caches the reply.
        Api.instance.get("/users/celebrations/", null, CelebrationsListApiResponse.class, celebrationsCallback);
        return root;
    }

}
