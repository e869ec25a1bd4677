/*
 * Drives EventActivity's add-media flow end to end: picking photos in the in-app grid, the photo
 * permission request, files and video from the system picker, and a camera capture. Each case is
 * checked by what appears in the event feed and by what the server returns. MediaRows answers
 * queries for the "media" authority, so the grid lists exactly the files a test inserts, and file
 * writes those files into app storage. openAddMedia registers the provider, signs in, creates and
 * opens a fresh event and then opens the add-media panel, in that order, because the panel belongs
 * to an open event and the grid queries the provider.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.signIn;
import static com.belsatro.activity.EventScreenSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belsatro.view.EventFeedItemCardView;
import com.belsatro.view.EventFeedItemFileView;
import com.engiollc.belsatro.R;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MediaSelectorActivityTest {
    /**
     * The bytes written for every test image; the upload and camera checks compare content against
     * this exact array.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};

    /** The device's media store with the files inserted into it (a file path per row). */
    public static class MediaRows extends ContentProvider {
        /**
         * One row per inserted file: its path in DATA and an _ID equal to the row count before the
         * insert, so ids run 0, 1, 2.
         */
        final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID});
        /**
         * Every query returns the same cursor whatever its selection or order, so the grid sees
         * all inserted rows.
         */
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String order) { return rows; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            rows.addRow(new Object[]{v.getAsString(MediaStore.MediaColumns.DATA), rows.getCount()});
            // The returned Uri ends with the new row count, one more than the row's _ID: the first
            // insert gets _ID 0 and a Uri ending in 1.
            return Uri.withAppendedPath(uri, String.valueOf(rows.getCount()));
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static File file(String dir, String name, byte[] data) throws Exception {
        // The file sits in the app's external files directory for dir, so a media row or a
        // FileProvider Uri can point at it.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(dir), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** The add button; before arrival it asks first, and "No" goes on to the add-media panel. */
    static void addMedia(EventActivity a) {
        // Before arrival is confirmed, the add button shows the arrival question first; answering
        // No must lead on to the add-media panel.
        a.addMessageButton.button.performClick();
        assertTrue(until(() -> a.arrivalNagWrapper.getVisibility() == View.VISIBLE));
        a.arrivalNoButton.performClick();
        assertTrue(until(() -> a.addMediaWrapper.getVisibility() == View.VISIBLE));
    }

    static EventActivity openAddMedia() throws Exception {
        // Registered before the screen opens, so the grid's queries reach MediaRows; each call
        // installs a new, empty provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaRows());
        signIn(SAM, "Vendor#2");
        EventActivity a = open(newEvent());
        addMedia(a);
        return a;
    }

    static EditText edit(View v) {
        // Depth-first search: a view's children are searched before the view itself, and the first
        // EditText found wins; returns null when there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    @Test
    public void photoPickedInGridIsUploadedAndCaptionedInViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the photo button opens the grid instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        EventActivity a = openAddMedia();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file(Environment.DIRECTORY_DCIM, "gauge.jpg", JPEG).getPath());
        // This row makes the photo the only item the grid lists, hence the expected child count of
        // 1.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        a.addPhotoButton.performClick();
        assertTrue(until(() -> a.mediaSelector.gridView.getChildCount() == 1));
        a.mediaSelector.gridView.getChildAt(0).performClick();
        // Tapping a cell selects it, and the add button's label counts the selection.
        assertEquals("ADD 1 PHOTO", a.mediaSelector.addButton.button.getText().toString());
        a.mediaSelector.addButton.button.performClick();
        // Uploads go to the top of the feed, so item 0 is the new photo once it turns into an
        // image item.
        assertTrue(until(() -> a.feedAdapter.getItem(0).isImageType()));
        assertEquals(View.GONE, a.mediaSelector.getVisibility());
        String url = a.feedAdapter.getItem(0).mediaItems.get(0).url;
        assertEquals(url, a.feedAdapter.getItem(0).mediaItems.get(0).thumbnailUrl);
        // Downloading the stored URL must return exactly the bytes written, so the upload kept the
        // content unchanged.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertArrayEquals(JPEG, in.readAllBytes());
        }

        // The full-screen viewer opens at the tapped image; a caption is saved; Back closes it
        EventFeedItemCardView card = (EventFeedItemCardView) a.feedAdapter.getView(0, null, a.feedList);
        card.imageGrid.performItemClick(card.imageAdapter.getView(0, null, card.imageGrid), 0, 0);
        // A non-null currentItem means the full-screen viewer holds an image, and the main display
        // is then hidden.
        assertTrue(until(() -> a.imageAdapter.currentItem != null));
        assertEquals(View.GONE, a.mainDisplay.getVisibility());
        a.findViewById(R.id.event_media_set_caption_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The caption typed in has spaces around it, and it must show and be stored trimmed.
        edit(dialog.getWindow().getDecorView()).setText(" Sight gauge ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "Sight gauge".equals(((TextView) a.findViewById(R.id.caption_text)).getText().toString())));
        // event() reads the server's copy, so the caption has to reach the backend and not only
        // the view.
        assertTrue(waitFor(() -> event(a.currentEvent.id).toString().contains("\"caption\":\"Sight gauge\"")));
        // Back closes the viewer instead of the screen: the main display returns and the activity
        // keeps running.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.mainDisplay.getVisibility());
        assertEquals(View.GONE, a.imagePagerWrapper.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void photoButtonAsksForPermissionThenOpensPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is denied at first, so the photo button must request READ_MEDIA_IMAGES
        // and keep the selector hidden.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        EventActivity a = openAddMedia();
        a.addPhotoButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        assertEquals(View.GONE, a.mediaSelector.getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The grant goes back with the request code the screen used itself; the selector must then
        // open with the photo header.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(until(() -> a.mediaSelector.getVisibility() == View.VISIBLE));
        assertEquals("Select Photo(s)", a.mediaSelector.headerView.getText().toString());
    }

    @Test
    public void systemPickerAndCameraUploadVideoFileAndPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventActivity a = openAddMedia();
        // Both files are passed as FileProvider content Uris under this authority; the video is
        // 300 zero bytes and the PDF 8 bytes.
        Uri video = FileProvider.getUriForFile(app, "com.belsatro.fileprovider", file(Environment.DIRECTORY_MOVIES, "walkaround.mp4", new byte[300]));
        Uri pdf = FileProvider.getUriForFile(app, "com.belsatro.fileprovider", file(Environment.DIRECTORY_MOVIES, "manual.pdf", "%PDF-1.4".getBytes()));
        Intent picked = new Intent();
        // Two items in the ClipData make a multiple selection, delivered with request code 1 and
        // RESULT_OK.
        picked.setClipData(new ClipData("media", new String[]{"*/*"}, new ClipData.Item(video)));
        picked.getClipData().addItem(new ClipData.Item(pdf));
        a.onActivityResult(1, Activity.RESULT_OK, picked);
        // The two uploads bring the feed to three items, and the camera photo later makes four.
        assertTrue(until(() -> a.feedAdapter.getCount() == 3));
        // Newest first: the PDF, picked last, is at index 0 and the video at index 1.
        EventFeedItemCardView fileCard = (EventFeedItemCardView) a.feedAdapter.getView(0, null, a.feedList);
        EventFeedItemCardView videoCard = (EventFeedItemCardView) a.feedAdapter.getView(1, null, a.feedList);
        videoCard.videoPreviewWrapper.performClick();
        assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());
        EventFeedItemFileView fileRow = (EventFeedItemFileView) fileCard.fileBoxHolder.getChildAt(0);
        assertEquals("manual.pdf", fileRow.description.getText().toString());
        // The size label shows 8 B for the 8-byte PDF.
        assertEquals("8 B", fileRow.size.getText().toString());
        fileRow.performClick();
        assertEquals("application/pdf", shadowOf(app).getNextStartedActivity().getType());

        // The camera writes its picture into the file the app made for it
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity with an IMAGE_CAPTURE filter in the DEFAULT category is registered, so
        // the capture intent resolves to something.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, captures);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        addMedia(a);
        a.addPhotoButton.performClick();
        assertTrue(until(() -> a.mediaSelector.getVisibility() == View.VISIBLE));
        a.mediaSelector.findViewById(R.id.media_selector_camera_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        // The camera button may start other activities for result first; these are skipped until
        // the capture intent turns up.
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            capture = shadowOf(a).getNextStartedActivityForResult();
        }
        // EXTRA_OUTPUT names the file the app prepared; the test writes the image bytes there
        // itself before sending the result.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(JPEG);
        }
        // RESULT_OK comes back with no data, so the screen must read the picture from its own
        // output file and upload it as the newest feed item.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(until(() -> a.feedAdapter.getCount() == 4 && a.feedAdapter.getItem(0).isImageType()));
    }
}
