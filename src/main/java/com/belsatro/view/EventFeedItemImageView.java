/*
 * A grid cell for one feed image: a square image loaded with Glide and an optional caption. The
 * card's grid adapter creates these cells and calls setImageUrl and setCaption for each position.
 */
package com.belsatro.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsatro.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.engiollc.belsatro.R;

public class EventFeedItemImageView extends FrameLayout {
    public TextView caption;
    public SquareImageVIew image;
    public View captionWrapper;

    public EventFeedItemImageView(Context context) {
        super(context, null, 0);
        View v = FrameLayout.inflate(context, R.layout.event_feed_item_image, this);
        this.image = v.findViewById(R.id.event_feed_image_view);
        this.caption = v.findViewById(R.id.event_feed_image_caption);
        this.captionWrapper = v.findViewById(R.id.event_feed_image_caption_wrapper);
    }

    public void setCaption(String caption) {
        if (Utils.isBlank(caption)) {
            // A blank caption hides the whole wrapper. The old text stays in place but is not
            // seen.
            captionWrapper.setVisibility(View.GONE);
        } else {
            captionWrapper.setVisibility(View.VISIBLE);
            this.caption.setText(caption);
        }
    }

    public void setImageUrl(String url) {
        // DATA caches the downloaded source data on disk, so reloading a thumbnail in a recycled
        // cell avoids fetching it again.
        Glide.with(image).load(url).diskCacheStrategy(DiskCacheStrategy.DATA).into(image);
    }
}
