package com.belsatro.activity;

import android.Manifest;
import android.os.Build;
import android.view.View;

import com.belsatro.util.Utils;

public class AddPhotoClickListener implements View.OnClickListener {

    private final EventActivity activity;

    public AddPhotoClickListener(EventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Android 13 and later need READ_MEDIA_IMAGES, earlier versions need
        // READ_EXTERNAL_STORAGE. When it is missing, it is requested under code 3 and the picker
        // stays closed.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Utils.requestMissingPermissions(activity, 3, permission)) {
            activity.pickPhotos();
        }
    }
}
