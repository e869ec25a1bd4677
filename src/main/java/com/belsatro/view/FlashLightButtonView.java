/*
 * Toggles the device torch from an image button. The constructor checks for a flash feature and
 * takes a camera id from CameraManager. It then installs a click listener that flips the torch and
 * swaps the background drawable. torchOn is static, so every instance reads and writes the same
 * on/off state, and a newly built button shows the icon that matches the last toggle.
 */
package com.belsatro.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.AttributeSet;
import android.view.View;

import com.engiollc.belsatro.R;

public class FlashLightButtonView extends ImageTouchEffectView {

    /**
     * All instances share this field. It is set only after setTorchMode returns without throwing,
     * so it follows the last accepted request.
     */
    public static boolean torchOn = false;

    public Context context;
    public CameraManager cameraManager;
    public String cameraId;
    public boolean hasFlash;

    public FlashLightButtonView(Context context) {
        this(context, null);
    }

    public FlashLightButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlashLightButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Without a flash the constructor returns before any listener or background is set.
        // cameraManager and cameraId then stay null and clicks do nothing.
        hasFlash = context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            return; // Don't initialize if the device doesn't have a flash
        }

        cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first listed camera id is used. If listing throws, cameraId stays null.
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasFlash) {
                    return;
                }

                if (torchOn) {
                    try {
                        cameraManager.setTorchMode(cameraId,false);
                        torchOn = false;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else {
                    try {
                        cameraManager.setTorchMode(cameraId, true);
                        torchOn = true;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                // This runs after either branch, so a failed toggle redraws the unchanged state.
                setBackgroundResource(torchOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
            }
        });

        setBackgroundResource(torchOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
    }
}
