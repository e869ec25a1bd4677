/*
 * Tests the achievements tab. open signs in, selects the tab and waits for the main view, and
 * shown collects the text of every achievement view. A user with a single celebration must see
 * three distinct non-empty lines, including a fixed encouraging line, and the LinkedIn button only
 * shows a coming-soon message. A user with three celebrations must see all of them.
 */
package com.belsatro.ui.achievements;

import static com.belsatro.EventListSteps.*;
import static com.belsatro.SignInSteps.signIn;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.engiollc.belsatro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementsFragmentTest {
    static AchievementsFragment open(String email, String password) throws Exception {
        AchievementsFragment f = tab(signIn(email, password).get(), R.id.navigation_achievements, AchievementsFragment.class);
        // The texts are read only after mainView becomes visible.
        assertTrue(waitFor(() -> f.mainView.getVisibility() == View.VISIBLE));
        return f;
    }

    static List<String> shown(AchievementsFragment f) {
        List<String> out = new ArrayList<>();
        for (TextView t : f.achievementTexts) out.add(t.getText().toString());
        return out;
    }

    @Test
    public void oneCelebrationIsPaddedToThreeWithEmojiAndShareAnswers() throws Exception {
        AchievementsFragment f = open("dana@northwind.example", "Controller#1");
        assertEquals("Great Job Dana!", f.headerText.getText().toString());
        List<String> shown = shown(f);
        assertTrue(shown.toString(), shown.contains("Your fleet had zero delays last week \uD83D\uDCAA"));
        assertTrue(shown.contains("Stay safe, we'll help you keep track of the work you do."));
        // Counting distinct non-empty lines means padding with repeats or blanks would not reach
        // three.
        assertEquals(3, shown.stream().distinct().filter(s -> !s.isEmpty()).count());

        f.getView().findViewById(R.id.share_linkedin).performClick();
        assertTrue(waitFor(() -> f.statusMessage.getVisibility() == View.VISIBLE));
        assertEquals("Share is coming soon!", f.statusMessage.getText().toString());
    }

    @Test
    public void threeCelebrationsAreAllShown() throws Exception {
        List<String> shown = shown(open("sam@skyline.example", "Vendor#2"));
        assertTrue(shown.toString(), shown.contains("You closed 3 events ahead of the estimated return to service \uD83E\uDDE0"));
        assertTrue(shown.contains("Nobody checks a wire harness like you \uD83D\uDD0D"));
        // The regex accepts "event" or "events" and any count, since the number depends on how
        // many events the backend holds.
        assertTrue(shown.stream().anyMatch(s -> s.matches("You have completed \\d+ events? with us \uD83D\uDCAA")));
    }
}
