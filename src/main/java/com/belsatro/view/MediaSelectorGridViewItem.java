/*
 * One cell of the media picker grid. setMedia binds an OnDeviceMedia, shows the selection overlay
 * when that media is selected and loads a thumbnail with Glide. A click toggles the media's
 * selection and keeps the owning MediaSelectorView's selectedPaths and header in step. In
 * single-select mode the selection goes straight to the activity.
 */
package com.belsatro.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belsatro.models.OnDeviceMedia;
import com.bumptech.glide.Glide;
import com.engiollc.belsatro.R;

public class MediaSelectorGridViewItem extends FrameLayout {

    public Context context;
    public MediaSelectorView selectorView;
    public ImageView imageView;
    public OnDeviceMedia media;
    public View overlayView;

    public MediaSelectorGridViewItem(final Context context, final MediaSelectorView selectorView) {
        super(context);

        this.selectorView = selectorView;
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.media_selector_grid_item, this, true);

        imageView = findViewById(R.id.media_selector_grid_view_image);
        overlayView = findViewById(R.id.media_selector_grid_view_overlay);
        overlayView.setVisibility(GONE);

        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // setMedia must run before the first click, because media is read here without a
                // check.
                media.toggleSelected();

                if (media.isSelected()) {
                    selectorView.selectedPaths.add(media.getFilePath());

                    // In single-select mode the list goes straight to the activity, and the header
                    // is not updated.
                    if (selectorView.singleSelect) {
                        selectorView.activity.onMediaSelected(selectorView.selectedPaths);
                    } else {
                        selectorView.updateHeader();
                    }

                } else {
                    selectorView.selectedPaths.remove(media.getFilePath());
                    selectorView.updateHeader();
                }

                // setMedia resets the overlay too, because a recycled cell may show a different
                // item.
                overlayView.setVisibility(media.isSelected() ? VISIBLE : GONE);
            }
        });
    }

    public void setMedia(OnDeviceMedia media) {
        this.media = media;

        // The overlay is set from the model's state, so a cell reused for an already-selected item
        // shows it as selected.
        overlayView.setVisibility(media.isSelected() ? VISIBLE : GONE);

        if (this.media.isImage()) {
            // thumbnail(0.1f) first shows a copy at one tenth of full size. Media that is not an
            // image loads asBitmap, so a video shows a single still frame.
            Glide.with(context)
                    .load(this.media.getFilePath())
                   .thumbnail(0.1f)
                   .into(imageView);
        } else {
            Glide.with(context)
                    .asBitmap()
                    .load(this.media.getFilePath())
                    .thumbnail(0.1f)
                    .into(imageView);
        }
    }
}
