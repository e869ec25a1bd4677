package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app, with Robolectric as the Android host: the backend
 * stand-in runs on this machine, the launcher intent from the manifest opens the first screen,
 * and each screen the app starts is started in turn. Tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static Backend backend;

    /** Starts the backend stand-in once and points the app at it, before the app reads the settings. */
    public static synchronized Backend backend() throws java.io.IOException {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("belsatro.api.url", backend.url());
            System.setProperty("belsatro.pubnub.origin", "127.0.0.1:" + backend.port());
        }
        return backend;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Starts the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The launcher intent the manifest declares. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        return intent.setClassName(app, info.activityInfo.name);
    }

    /** Waits for the next screen the app starts and starts it. */
    public static Activity next() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (!waitFor(() -> shadowOf(app).peekNextStartedActivity() != null)) {
            return null;
        }
        return start(shadowOf(app).getNextStartedActivity());
    }

    /** Follows the screens from the intent until one starts no other, and returns that one. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity = start(intent);
        for (Activity nextOne = next(); nextOne != null; nextOne = next()) {
            activity = nextOne;
        }
        return activity;
    }

    /** The texts a person sees on the view, in order. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + backend().url());
        Activity screen = follow(launcherIntent());
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.print(visibleTexts(screen.getWindow().getDecorView()));
    }
}
