package com.belsatro;

import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.belsatro.activity.AuthenticationActivity;
import com.belsatro.activity.MainActivity;
import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void rightPasswordOpensMainScreen() throws Exception {
        backend();
        Activity login = follow(launcherIntent());
        assertTrue(login instanceof AuthenticationActivity);
        ((EditText) login.findViewById(R.id.login_username)).setText("sam@skyline.example");
        ((EditText) login.findViewById(R.id.login_password)).setText("Vendor#2");
        ((com.belsatro.view.LoadingButtonView) login.findViewById(R.id.login_btn)).button.performClick();
        Activity main = next();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("sam@skyline.example", InMemoryCache.currentUser.email);
    }
}
