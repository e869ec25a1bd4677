/*
 * Pages event media as zoomable images in a ViewPager and keeps a caption view in step with the
 * page on screen. instantiateItem builds an image view for the item at the position, loads it
 * through Glide with the thumbnail first, and returns the view itself as the page key, which
 * isViewFromObject and destroyItem rely on. setPrimaryItem records the current item and shows its
 * caption, hiding the caption container when the text is blank.
 */
package com.belsatro.adapter;

import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.belsatro.activity.EventActivity;
import com.belsatro.models.EventMediaItem;
import com.belsatro.view.ZoomableImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class EventSlidingImageAdapter extends PagerAdapter {
    public EventMediaItem currentItem;
    public List<EventMediaItem> items = new ArrayList<>();
    public EventActivity activity;
    public TextView captionView;
    public View captionContainer;

    public EventSlidingImageAdapter(EventActivity activity, View captionContainer, TextView captionView) {
        this.activity = activity;
        this.captionView = captionView;
        this.captionContainer = captionContainer;
    }

    public void showCaption(String caption) {
        // Null, empty or whitespace-only captions hide the whole container; other captions are
        // shown trimmed.
        if (caption == null || caption.trim().equals("")) {
            captionContainer.setVisibility(View.GONE);
        } else {
            captionView.setText(caption.trim());
            captionContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged rebuilds all pages
        // after items changes.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZoomableImageView imageView = new ZoomableImageView(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zoom range 1x to 8x
        imageView.minScale = 1.0F;
        imageView.maxScale = 8.0F;
        imageView.startValues = null;
        imageView.applyScaleRange();
        imageView.setZoomable(true);
        imageView.setAutoCenter(true);
        imageView.setRestrictBounds(true);
        imageView.setTranslatable(false);
        EventMediaItem item = items.get(position);
        // DiskCacheStrategy.DATA keeps the downloaded source data on disk, not the resized result.
        RequestBuilder<Drawable> builder = Glide.with(imageView).load(item.url).diskCacheStrategy(DiskCacheStrategy.DATA);
        // Low-resolution thumbnail shown while the full image loads
        builder.thumbnail(Glide.with(imageView).load(item.thumbnailUrl));
        builder.into(imageView);
        // The view is added to the container and returned as this page's key.
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // No state is saved, and restoreState ignores what it receives.
        return null;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // This runs whenever the shown page is set, so currentItem and the caption follow the
        // page; position must be a valid index into items.
        this.currentItem = items.get(position);
        showCaption(this.currentItem.caption);
    }
}
