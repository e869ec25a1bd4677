/*
 * Base screen for picking or capturing photos and videos. Subclasses supply the pickers, the
 * result callbacks and an anchor view for messages, while this class runs camera capture and
 * handles permission results. launchCapture makes a file, stores its path in mediaPath and starts
 * the camera with that file as output; onActivityResult then passes the path to onMediaCaptured or
 * deletes the file. onRequestPermissionsResult either starts the picker or capture that matches
 * the request code or explains the denial.
 */
package com.belsatro.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.belsatro.util.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class MediaSelectorActivity extends NoFinishAnimationActivity {
    /**
     * Path of the file made for the latest capture. It is set before the camera starts and read
     * when the result returns, so a second capture replaces it.
     */
    public String mediaPath;

    abstract public void pickPhotos();
    abstract public void pickVideos();
    abstract public View getSnackbarAnchor();

    abstract public void onMediaSelected(List<String> mediaPaths);
    abstract public void onMediaCaptured(String mediaPath);
    abstract public void onMediaUnavailable();

    public final void launchCapture(boolean video) {
        String action = video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE;
        // Result code 2 marks an image capture and 4 a video capture. These are activity-result
        // codes, separate from the permission codes handled below, where 4 means image capture.
        int requestCode = video ? 4 : 2;
        Intent cameraIntent = new Intent(action);
        // With no camera app to handle the intent, only a log line is written and the user sees
        // nothing.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File uploadFile = null;
            try {
                uploadFile = video ? createVideoFile() : createImageFile();
            } catch (IOException ignored) {
            }
            // If the target file cannot be created, capture does not start and a message says so.
            if (uploadFile == null) {
                Toast.makeText(this, "No file could be made for the capture.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws. The camera writes its output to this content URI.
            Uri outputUri = FileProvider.getUriForFile(this, "com.belsatro.fileprovider", uploadFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(cameraIntent, requestCode);
        } else {
            Log.v("ax", "camera intent resolve activity failure");
        }
    }

    public final File createImageFile() throws IOException {
        // createTempFile adds a unique part between prefix and suffix, so two captures in the same
        // second get different files. The file already exists, empty, before the camera writes to
        // it.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mediaPath = image.getAbsolutePath();
        return image;
    }

    public final File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "VIDEO_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File video = File.createTempFile(videoFileName, ".mp4", storageDir);
        mediaPath = video.getAbsolutePath();
        return video;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 || requestCode == 4) {
            if (resultCode == RESULT_OK) {
                onMediaCaptured(mediaPath);
            } else {
                File capture = new File(mediaPath);
                // A cancelled or failed capture deletes the empty file made in launchCapture; only
                // RESULT_OK passes the path on.
                capture.delete();
                return;
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean grantFailed = false;
        // The loop stops at the first denied result. An empty array counts as all granted, so the
        // action below runs.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantFailed) {
                break;
            }

            grantFailed = grantResults[i] == PackageManager.PERMISSION_DENIED;
        }

        if (grantFailed) {
            // A message is shown only when the denial arrives within 100 ms of
            // Utils.lastPermissionRequestTime. For example, a denial 40 ms after the request shows
            // it, while one 2000 ms later returns silently.
            if (System.currentTimeMillis() - Utils.lastPermissionRequestTime > 100) {
                return;
            }

            String message;

            // Codes 1, 2, 7 and 8 share the camera and audio message, codes 3 and 5 the photo and
            // video message, and codes 4 and 6 the camera message.
            switch (requestCode) {
                case 1:
                case 2:
                case 7:
                case 8:
                    message = "Please enable camera and audio record permissions in the system settings for this application.";
                    break;
                case 3:
                case 5:
                    message = "Please enable photo and video permissions in the system settings for this application.";
                    break;
                case 4:
                case 6:
                    message = "Please enable camera permissions in the system settings for this application.";
                    break;
                default:
                    message = "Please enable permissions in the system settings for this application.";
                    break;
            }

            View anchor = getSnackbarAnchor();
            // Without an anchor view the message falls back to a short Toast.
            if (anchor != null) {
                Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // On grant, codes 3 and 5 open the photo and video pickers, and codes 4 and 6 capture an
        // image and a video. Codes 1, 2, 7 and 8 do nothing here.
        switch (requestCode) {
            case 3:
                pickPhotos();
                break;
            case 4:
                launchCapture(false);
                break;
            case 5:
                pickVideos();
                break;
            case 6:
                launchCapture(true);
                break;
            default:
                break;
        }
    }
}
