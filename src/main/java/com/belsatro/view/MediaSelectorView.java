/*
 * A full-screen picker for photos or videos, hosted by a MediaSelectorActivity. loadMedia queries
 * a MediaStore URI newest first into mediaList and clears the selection. Grid cells add and remove
 * file paths in selectedPaths, and updateHeader shows the count in the header and on the add
 * button. The add, close and camera buttons all report to the activity, so
 * setMediaSelectorActivity must be called before loadMedia or any of those buttons is used. The
 * view starts GONE.
 */
package com.belsatro.view;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.belsatro.activity.MediaSelectorActivity;
import com.belsatro.models.OnDeviceMedia;
import com.belsatro.util.Utils;
import com.engiollc.belsatro.R;

import java.util.ArrayList;
import java.util.List;

public class MediaSelectorView extends FrameLayout {

    /**
     * Only the close button's handler checks this field for null.
     */
    public MediaSelectorActivity activity;
    /**
     * Holds file paths in selection order. The grid cells add and remove entries directly.
     */
    public List<String> selectedPaths = new ArrayList<>();
    /**
     * Switches the header and button wording between photo and video, and chooses which branch the
     * camera button takes.
     */
    public boolean videoMode = false;
    public boolean singleSelect = false;

    public Context context;
    public GridView gridView;
    public LoadingButtonView addButton;
    /**
     * loadMedia fills this list, newest first.
     */
    public List<OnDeviceMedia> mediaList = new ArrayList<>();
    public View addButtonWrapper;
    public TextView countView;
    public TextView headerView;
    public MediaSelecteGridViewAdapter adapter;

    public MediaSelectorView(Context context) {
        this(context, null);
    }

    public MediaSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MediaSelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.media_selector, this, true);

        setVisibility(View.GONE);

        adapter = new MediaSelecteGridViewAdapter(this.context, this);

        gridView = findViewById(R.id.media_selector_grid_view);
        gridView.setAdapter(adapter);

        headerView = findViewById(R.id.media_selector_header);
        countView = findViewById(R.id.media_selector_header_count);
        addButtonWrapper = findViewById(R.id.media_selector_add_button_wrapper);

        addButton = findViewById(R.id.media_selector_add_button);
        addButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // The activity receives the live selectedPaths list.
                activity.onMediaSelected(selectedPaths);
            }
        });

        TextView closeView = findViewById(R.id.media_selector_close);
        closeView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                if (activity != null) {
                    activity.onMediaUnavailable();
                }
            }
        });

        findViewById(R.id.media_selector_camera_button).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // the camera is only launched once the camera permission is granted
                if (videoMode) {
                    // Video and photo differ only in the permission request code, 6 or 4, and in
                    // the flag passed to launchCapture.
                    if (Utils.requestMissingPermissions(activity, 6, new String[]{Manifest.permission.CAMERA})) {
                        activity.launchCapture(true);
                    }
                } else if (Utils.requestMissingPermissions(activity, 4, new String[]{Manifest.permission.CAMERA})) {
                    activity.launchCapture(false);
                }
            }
        });
    }

    public void loadMedia(Uri uri) {
        // Clearing the selection before the query puts the header into its empty state, with the
        // count and add button hidden.
        mediaList.clear();
        selectedPaths.clear();
        updateHeader();

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.Media._ID };

        // Rows are sorted by modification time, newest first.
        Cursor cursor = activity.getContentResolver().query(
                uri,
                projection,
                null,
                null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        // Each row becomes an OnDeviceMedia built from its DATA file path, in query order.
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

            mediaList.add(new OnDeviceMedia(cursor.getString(dataColumnIndex)));
        }
        cursor.close();
    }

    public void updateHeader() {
        if (selectedPaths.isEmpty()) {
            countView.setVisibility(View.GONE);
            addButtonWrapper.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            // Three selected paths in photo mode give "3 Selected" and "ADD 3 PHOTOS". One path
            // gives "ADD 1 PHOTO", with no trailing S.
            countView.setText(selectedPaths.size() + " Selected");
            addButtonWrapper.setVisibility(View.VISIBLE);

            String text = "ADD " + selectedPaths.size() + " " + (videoMode ? "VIDEO" : "PHOTO");
            if (selectedPaths.size() > 1) {
                text += "S";
            }

            addButton.setText(text);
        }

        // The title depends only on videoMode and is set whether or not anything is selected.
        headerView.setText(videoMode ? "Select Video(s)" : "Select Photo(s)");
    }

    public void setMediaSelectorActivity(MediaSelectorActivity activity) {
        this.activity = activity;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /**
     * Builds or recycles MediaSelectorGridViewItem cells. The count and the item bound to each
     * position come from mediaItems.
     */
    public class MediaSelecteGridViewAdapter extends BaseAdapter {

        public Context context;
        public MediaSelectorView selectorView;

        public List<OnDeviceMedia> mediaItems = new ArrayList<>();

        public MediaSelecteGridViewAdapter(Context context, MediaSelectorView selectorView) {
            this.context = context;
            this.selectorView = selectorView;
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MediaSelectorGridViewItem itemView;

            // A recycled convertView is reused and rebound by setMedia, which also resets its
            // overlay.
            if (convertView == null) {
                itemView = new MediaSelectorGridViewItem(context, selectorView);

            } else {
                itemView = (MediaSelectorGridViewItem) convertView;
            }

            itemView.setMedia(mediaItems.get(position));

            return itemView;
        }
    }
}
