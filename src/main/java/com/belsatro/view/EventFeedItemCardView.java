/*
 * A card that renders one event feed entry: title, time, an HTML body, at most one media section
 * (image grid, video thumbnail, file/audio rows or a note box), strike-through styling and a
 * join-call button. The constructor inflates the layout once and wires tap handlers that read the
 * feedItem field, so bind must run before any tap. bind sets the visibility of every optional
 * section on each call, so one card can be reused for different items. Tapping an image opens the
 * activity's full screen pager. Tapping the stricken-media button flags the item, records its
 * message id on the activity and rebinds with the saved flags.
 */
package com.belsatro.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsatro.activity.EventActivity;
import com.belsatro.adapter.EventSlidingImageAdapter;
import com.belsatro.models.EventFeedItem;
import com.belsatro.models.EventMediaItem;
import com.belsatro.util.Utils;
import com.bumptech.glide.Glide;
import com.engiollc.belsatro.R;

import java.util.ArrayList;
import java.util.List;

public class EventFeedItemCardView extends FrameLayout {
    public EventFeedItem feedItem;
    public TextView noteBody;
    public TextView created;
    public TextView title;
    public TextView textBody;
    public TextView strickenInfo;
    public View strickenWrapper;
    public View noteWrapper;
    public EventActivity activity;
    public GridView imageGrid;
    public View videoPreviewWrapper;
    public ImageView videoPreview;
    /**
     * Feeds the image grid; bind swaps in the item's image list.
     */
    public ImageAdapterGridView imageAdapter;
    public FrameLayout uiTail;
    public FrameLayout firstSpacer;
    public LinearLayout fileBoxHolder;
    public Button viewStrickenMediaButton;
    /**
     * Kept from the last bind so the stricken-media button can rebind with the same spacer and
     * tail settings.
     */
    public boolean showSpacer;
    public boolean hideTail;

    public Button joinCallButton;

    public EventFeedItemCardView(final EventActivity activity, AttributeSet attrs) {
        super(activity, attrs);

        this.activity = activity;

        View v = FrameLayout.inflate(activity, R.layout.event_feed_card_view, this);
        this.firstSpacer = v.findViewById(R.id.event_feed_card_first_spacer);
        this.uiTail = v.findViewById(R.id.event_feed_card_ui_tail);
        this.noteBody = v.findViewById(R.id.event_feed_card_note_body);
        this.noteWrapper = v.findViewById(R.id.event_feed_card_note_wrapper);
        this.strickenInfo = v.findViewById(R.id.event_feed_card_struck_info_text);
        this.strickenWrapper = v.findViewById(R.id.event_feed_card_struck_wrapper);
        this.title = v.findViewById(R.id.event_feed_card_title);
        this.textBody = v.findViewById(R.id.event_feed_card_text_body);
        this.created = v.findViewById(R.id.event_feed_card_created);
        this.viewStrickenMediaButton = v.findViewById(R.id.view_stricken_media_button);
        this.videoPreviewWrapper = findViewById(R.id.event_feed_card_video_preview_wrapper);
        this.videoPreview = findViewById(R.id.event_feed_card_video_preview);
        this.videoPreviewWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first media item is played. bind shows this wrapper only when hasVideo
                // is true, and it uses the same first item for the thumbnail.
                String url = feedItem.mediaItems.get(0).url;
                Uri myUri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                intent.setDataAndType(myUri, "video/*");
                activity.startActivity(intent);
            }
        });

        this.imageGrid = v.findViewById(R.id.event_feed_card_image_grid);
        this.imageAdapter = new ImageAdapterGridView(activity);
        this.imageGrid.setAdapter(this.imageAdapter);

        this.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Shows the sliding image viewer at the tapped image
                Utils.hideKeyboard(activity);
                // Main content is hidden while the full screen viewer is up, and mediaPanelVisible
                // records that state on the activity.
                activity.mainDisplay.setVisibility(View.GONE);
                activity.blackOverlay.setVisibility(View.VISIBLE);
                activity.imagePagerWrapper.setVisibility(View.VISIBLE);
                EventSlidingImageAdapter slidingImageAdapter = activity.imageAdapter;
                // The pager gets the same image list as the grid, so the tapped grid position is
                // the matching page. For example, tapping the third thumbnail (position 2) jumps
                // straight to page 2, without animation.
                slidingImageAdapter.items = feedItem.getImageMedia();
                slidingImageAdapter.notifyDataSetChanged();
                activity.imagePager.setCurrentItem(position, false);
                activity.mediaPanelVisible = true;
            }
        });

        this.viewStrickenMediaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedItem.displayStrickenMedia = true;
                // Besides flagging the item itself, its message id is added to the activity's set
                // before the card is redrawn.
                activity.strickenMessageIds.add(feedItem.messageId);
                bind(feedItem, showSpacer, hideTail);
            }
        });

        this.fileBoxHolder = v.findViewById(R.id.file_box_holder);
        this.joinCallButton = v.findViewById(R.id.join_call_button);
    }

    /**
     * Fills the card from feedItem. showSpacer shows the leading spacer, and hideTail hides the
     * trailing tail.
     */
    public void bind(EventFeedItem feedItem, boolean showSpacer, boolean hideTail) {
        this.feedItem = feedItem;
        this.showSpacer = showSpacer;
        this.hideTail = hideTail;
        this.created.setText(feedItem.getCreatedDisplay());
        this.textBody.setContentDescription("Feed Item");
        this.textBody.setText(Utils.formatHtml(feedItem.message));
        this.title.setText(feedItem.title);
        // Important items get a distinct title color; all other items use grayishBrown.
        int titleColor = feedItem.important ? R.color.importantFeedItemTitle : R.color.grayishBrown;
        this.title.setTextColor(ContextCompat.getColor(this.activity, titleColor));

        // Defaults restored on every bind because a reused card may still show the previous item's
        // note layout.
        textBody.setVisibility(View.VISIBLE);
        noteWrapper.setVisibility(View.GONE);

        this.uiTail.setVisibility(hideTail ? View.GONE : View.VISIBLE);
        this.firstSpacer.setVisibility(showSpacer ? View.VISIBLE : View.GONE);

        // Each section starts hidden. The branches below are exclusive and checked in the order
        // image, video, file/audio, note, so at most one section is unhidden.
        boolean hideImages = true;
        boolean hideAttachments = true;
        boolean hideVideo = true;

        if (feedItem.isImageType()) {
            List<EventMediaItem> images = feedItem.getImageMedia();
            // An image-type item with no images keeps the grid hidden.
            if (images.size() > 0) {
                hideImages = false;
                imageAdapter.media = images;
                this.imageAdapter.notifyDataSetChanged();
            }
        } else if (feedItem.hasVideo()) {
            hideVideo = false;
            EventMediaItem media = feedItem.mediaItems.get(0);
            Glide.with(this.videoPreview).load(media.thumbnailUrl).into(this.videoPreview);
        } else if (feedItem.isDocument() || feedItem.hasAudio()) {
            hideAttachments = false;
            // Rows from an earlier bind are removed first, so rebinding does not duplicate them.
            fileBoxHolder.removeAllViews();

            List<EventMediaItem> mediaItems = this.feedItem.mediaItems;

            for (int i = 0; i < mediaItems.size(); i++) {
                EventMediaItem item = mediaItems.get(i);
                int drawable = R.drawable.box_gray;

                // Picks the rounded edge pieces. With 1 item it is box_gray. With 2 items it is
                // top, then gray. With 3 items it is top, gray, bottom. Only lists longer than two
                // get a bottom piece.
                if (mediaItems.size() != 1 && i == 0) {
                    drawable = R.drawable.box_gray_top;
                } else if (mediaItems.size() > 2 && i == mediaItems.size() - 1) {
                    drawable = R.drawable.box_gray_bottom;
                }

                EventFeedItemFileView view = new EventFeedItemFileView(this.activity, feedItem, item, drawable);
                fileBoxHolder.addView(view);
            }
        } else if (feedItem.isNoteType()) {
            // Notes replace the body text with the raw message, prefixed by a bold "Note:".
            noteWrapper.setVisibility(View.VISIBLE);
            noteBody.setText(Utils.formatHtml("<b>Note:</b> " + feedItem.rawMessage));
            textBody.setVisibility(View.GONE);
        }

        // Media of a struck item stays hidden until the user asks to see it, which sets
        // displayStrickenMedia.
        boolean hideMedia = feedItem.hasBeenStricken() && !feedItem.displayStrickenMedia;

        // A section is visible only if its branch above chose it and stricken hiding does not
        // apply.
        this.imageGrid.setVisibility(hideImages == false && hideMedia == false ? View.VISIBLE : View.GONE);
        this.videoPreviewWrapper.setVisibility(hideVideo == false && hideMedia == false ? View.VISIBLE : View.GONE);
        this.fileBoxHolder.setVisibility(hideAttachments == false && hideMedia == false ? View.VISIBLE : View.GONE);


        if (this.feedItem.isLiveCall()) {
            this.joinCallButton.setVisibility(View.VISIBLE);
            // A fresh listener replaces the one set by any earlier bind of this card.
            this.joinCallButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startCall(false);

                }
            });
        } else {
            this.joinCallButton.setVisibility(View.GONE);
        }

        if (this.feedItem.hasBeenStricken()) {
            // OR adds the strike-through flag while keeping the other paint flags. The else branch
            // clears it, because a reused card keeps flags from its previous item.
            this.title.setPaintFlags(this.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            this.created.setPaintFlags(this.created.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            this.textBody.setPaintFlags(this.textBody.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            this.noteBody.setPaintFlags(this.noteBody.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            this.strickenWrapper.setVisibility(View.VISIBLE);
            // Reads struckUser.name directly, so a struck item must have struckUser set.
            this.strickenInfo.setText(Utils.formatHtml("This was struck by <b>" + this.feedItem.struckUser.name + "</b> on <b>" + this.feedItem.getStruckDateDisplay() + "</b>"));

            // Shown only while media exists and is still hidden. After a tap, displayStrickenMedia
            // makes hideMedia false, so the rebind hides the button.
            this.viewStrickenMediaButton.setVisibility(this.feedItem.hasMedia() && hideMedia ? View.VISIBLE : View.GONE);
        } else {
            this.title.setPaintFlags(this.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            this.created.setPaintFlags(this.created.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            this.textBody.setPaintFlags(this.textBody.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            this.noteBody.setPaintFlags(this.noteBody.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            this.strickenWrapper.setVisibility(View.GONE);
            this.viewStrickenMediaButton.setVisibility(View.GONE);
        }
    }

    /**
     * Grid adapter over a list of media. getItem returns null and getItemId returns 0, so only the
     * position identifies an image, and the grid click handler uses only the position.
     */
    public class ImageAdapterGridView extends BaseAdapter {
        public Context context;
        /**
         * Starts empty so the grid shows nothing until bind assigns the item's images.
         */
        public List<EventMediaItem> media = new ArrayList<>();

        public ImageAdapterGridView(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return this.media.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventFeedItemImageView imageView;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new EventFeedItemImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // A recycled view can be cast because this adapter only ever creates
                // EventFeedItemImageView cells.
                imageView = (EventFeedItemImageView) convertView;
            }

            // The image and caption are set on every call because a recycled cell still holds the
            // previous item's content.
            imageView.setImageUrl(media.get(position).thumbnailUrl);
            imageView.setCaption(media.get(position).caption);
            return imageView;
        }
    }
}
