/*
 * A row for one document or audio attachment: an icon, the file name or a fallback label, and the
 * size, drawn on a background chosen by the caller. Tapping it opens the url with an ACTION_VIEW
 * intent. The first try uses a content type when one is known (audio, or a PDF document). If no
 * app handles that, it tries again with the bare url, and if that fails too it shows a toast.
 */
package com.belsatro.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatro.activity.EventActivity;
import com.belsatro.models.EventFeedItem;
import com.belsatro.models.EventMediaItem;
import com.engiollc.belsatro.R;

import info.androidhive.fontawesome.FontTextView;

public class EventFeedItemFileView extends FrameLayout {
    public LinearLayout fileBox;
    public FontTextView icon;
    public TextView description;
    public TextView size;

    public EventFeedItemFileView(final EventActivity activity, final EventFeedItem feedItem, final EventMediaItem mediaItem, int boxDrawable) {
        super(activity);

        View v = FrameLayout.inflate(activity, R.layout.event_feed_item_file, this);

        this.fileBox = v.findViewById(R.id.file_box);
        // The caller picks the top, middle or bottom piece, so stacked rows read as one rounded
        // box.
        this.fileBox.setBackgroundResource(boxDrawable);
        this.icon = v.findViewById(R.id.file_box_icon);
        this.description = v.findViewById(R.id.file_box_description);

        // The document check comes first. If neither check holds, the icon and description keep
        // the layout's defaults.
        if (feedItem.isDocument()) {
            this.icon.setText(R.string.fa_file);
            this.description.setText(mediaItem.fileName == null ? "Document" : mediaItem.fileName);
        } else if (feedItem.hasAudio()) {
            this.icon.setText(R.string.fa_volume_up_solid);
            this.description.setText(mediaItem.fileName == null ? "Audio File" : mediaItem.fileName);
        }

        this.size = v.findViewById(R.id.file_box_size);
        this.size.setText(mediaItem.fileSize);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For other item types, tapping does nothing.
                if (feedItem.isDocument() || feedItem.hasAudio()) {
                    Uri uri = Uri.parse(mediaItem.url);

                    String contentType = null;
                    if (feedItem.hasAudio()) {
                        contentType = "audio/*";
                    } else {
                        // Non-PDF documents get no content type and go straight to the bare url
                        // attempt.
                        if (mediaItem.isPdf()) {
                            contentType = "application/pdf";
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    if (contentType != null) {
                        // try opening with a specific application, using content type. If too bad, try
                        // using just regular URI.
                        try {
                            intent.setDataAndType(uri, contentType);
                            activity.startActivity(intent);
                            // Returning skips the fallback once an app has started.
                            return;
                        } catch (ActivityNotFoundException ex) {
                        }
                    }

                    // uses an unknown application, defaults to base Intent.ACTION_VIEW
                    try {
                        // The same intent is reused, and setData clears the type set above, so
                        // this try matches on the url alone.
                        intent.setData(Uri.parse(mediaItem.url));
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, "Could not find an application to open this file.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
