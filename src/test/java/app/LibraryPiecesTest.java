/*
 * Checks small helper classes under Robolectric, then a flashlight button against a simulated
 * camera. The first test checks three things: the no-op listener factory returns the image
 * library's shared NONE listener, the global lifecycle is always resumed, and a posted frame
 * callback runs its Runnable once. The second test builds buttons with and without the flash
 * feature and follows the static torch flag and the camera's torch mode through clicks.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.Choreographer;

import androidx.lifecycle.Lifecycle;

import app.events.NoOpEventListenerFactory;
import app.events.lifecycle.GlobalLifecycleOwner;
import app.frame.RunnableFrameCallback;

import com.belsatro.view.FlashLightButtonView;

import coil.EventListener;
import coil.request.GlobalLifecycle;
import coil.request.ImageRequest;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void piecesDoWhatTheySay() {
        assertSame(EventListener.NONE, NoOpEventListenerFactory.INSTANCE.create(new ImageRequest()));

        Lifecycle lifecycle = GlobalLifecycleOwner.INSTANCE.getLifecycle();
        assertSame(GlobalLifecycle.INSTANCE, lifecycle);
        assertEquals(Lifecycle.State.RESUMED, lifecycle.getCurrentState());

        AtomicInteger runs = new AtomicInteger();
        Choreographer.getInstance().postFrameCallback(new RunnableFrameCallback(runs::incrementAndGet));
        // Running the main looper's clock 100 ms forward lets the choreographer deliver the posted
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, runs.get());
    }

    @Test
    public void flashLightButtonTogglesTorch() {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // torchOn is static, so it is reset here to keep state from an earlier test out of this
        // one.
        FlashLightButtonView.torchOn = false;

        FlashLightButtonView noFlash = new FlashLightButtonView(app);
        // performClick returns false when no click listener ran, so a button built without the
        // flash feature does not react.
        assertFalse(noFlash.performClick());
        assertFalse(FlashLightButtonView.torchOn);

        // The feature is set before the second button is built; the first button, built without
        // it, stays inert.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        FlashLightButtonView button = new FlashLightButtonView(app);
        button.performClick();
        assertTrue(FlashLightButtonView.torchOn);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        button.performClick();
        assertFalse(FlashLightButtonView.torchOn);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }
}
