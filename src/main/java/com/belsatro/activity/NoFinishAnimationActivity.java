/*
 * When any subclass finishes, onPause overrides the exit transition with no animation.
 */
package com.belsatro.activity;

import androidx.appcompat.app.AppCompatActivity;

public class NoFinishAnimationActivity extends AppCompatActivity {
    @Override
    public void onPause() {
        super.onPause();

        if (isFinishing())
            overridePendingTransition(0, 0);
    }
}
