/*
 * Screen for one event, whose id comes from the launch intent. Each resume, pull-to-refresh,
 * matching notification, arrival or status change calls loadEvent. Its LoadEventCallback stores
 * currentEvent and then runs refreshViews on the UI thread, which redraws the header button, feed,
 * inputs and bell from that event. Panels slide in through showPanel and out through hidePanel.
 * These share one panelOpen flag, which the animation listeners set and clear, and a black overlay
 * that blocks touches behind a panel. User actions post to Api and then either reload the event or
 * insert the returned feed items at the top.
 */
package com.belsatro.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.belsatro.adapter.EventFeedListViewAdapter;
import com.belsatro.adapter.EventSlidingImageAdapter;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.CreateVideoCallResponse;
import com.belsatro.api.responseobjects.EmptyResponse;
import com.belsatro.api.responseobjects.EventFeedItemResponse;
import com.belsatro.api.responseobjects.S3DirectMediaUrlList;
import com.belsatro.models.Event;
import com.belsatro.models.EventCreatedTimeDisplayInfo;
import com.belsatro.models.EventFeedItem;
import com.belsatro.models.InAppNotification;
import com.belsatro.pubnub.IPubnubHandler;
import com.belsatro.pubnub.PubnubHelper;
import com.belsatro.util.AddMessageTypeHelper;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.belsatro.view.EditTextBackEvent;
import com.belsatro.view.InAppNotificationView;
import com.belsatro.view.LoadingButtonView;
import com.belsatro.view.MediaSelectorView;
import com.belsatro.view.StatusMessageView;
import com.engiollc.belsatro.R;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventActivity extends MediaSelectorActivity implements IPubnubHandler {

	public TextView timeLabel;
	/**
	 * Set true by ShowAnimationListener when any slide-in starts, and false by
	 * HideAnimationListener or by some NagAnimationListener branches. hidePanel and onBackPressed
	 * read it.
	 */
	public boolean panelOpen = false;
	/**
	 * Null until the first refreshViews with an event computes it. The time ticker resets it to
	 * null when the start time passes, so the next refresh computes it again.
	 */
	public Boolean canEdit = null;
	/**
	 * Counts how many times the arrival nag has been shown; canAddMessage stops nagging once it
	 * reaches 2.
	 */
	public int nagCount = 0;
	/**
	 * Null until refreshViews sets it. It is true only for a read-only event that has not started.
	 * The ticker clears it and refreshes once the start time passes.
	 */
	public Boolean advisePending = null;
	public Animation showAnimation;
	public Animation hideAnimation;
	/**
	 * Set when focusing the message field showed the nag instead of the input. The nag's COMMENT
	 * close refocuses the field, and that second focus sees this flag and opens the input.
	 */
	public boolean commentPending = false;
	/**
	 * Records which action opened the arrival nag, so NagAnimationListener can resume it once the
	 * nag has slid away.
	 */
	public NagModalOpener nagOpener = NagModalOpener.NONE;
	public TextView headerText;
	public StatusMessageView statusMessageView;
	public InAppNotificationView notificationView;

	public LoadingButtonView feedHeaderButton;
	public TextView createdTimeView;
	public ListView feedList;
	public EventFeedListViewAdapter feedAdapter;
	public ProgressBar loadingBar;
	public LinearLayout mainDisplay;
	public View blackOverlay;
	public View messageOverlay;
	public View notificationUpdateConfirm;
	public TextView notificationPrompt;
	public View addMediaWrapper;
	public View statusOptionsWrapper;
	public View checkedInWrapper;
	public TextView notOnPlaneOption;
	public TextView activeOption;
	public TextView completedOption;
	public TextView checkedInText;
	public View notOnPlaneCheck;
	public View activeCheck;
	public View completedCheck;
	public LoadingButtonView applyStatusButton;
	public LoadingButtonView checkedInYesButton;
	public Button checkedInNoButton;
	public LoadingButtonView addMessageButton;
	public Button cancelButton;
	public Button phoneCallButton;
	public Button addPhotoButton;
	public Button addVideoButton;
	public EditTextBackEvent messageText;
	public TextView videoCallButton;
	public TextView audioCallButton;

	public View arrivalNagWrapper;
	public Animation nagHideAnimation;
	public Button arrivalNoButton;
	public Button arrivalYesButton;

	public MediaSelectorView mediaSelector;

	public View inputsWrapper;
	public SwipeRefreshLayout refreshLayout;

	public ImageView notificationBell;

	/**
	 * Replaced whole by each successful load and null before the first one, which is why many
	 * handlers return early on null.
	 */
	public Event currentEvent;

	public AddMessageTypeHelper messageTypeHelper;

	/**
	 * Set by markArrived and cleared if the arrival post fails. While it is set, canAddMessage
	 * returns false.
	 */
	public boolean arrivalPending = false;
	public boolean readOnly = false;

	public View headerButtonsWrapper;
	/**
	 * Non-null while the one-second ticker is scheduled. The ticker sets it back to null when it
	 * finds the activity paused, so a later startTimeUpdates can start a new chain.
	 */
	public Handler timeHandler;
	public Intent launchIntent;
	/**
	 * Feed items whose messageId is listed here get displayStrickenMedia on every load.
	 * Pull-to-refresh empties the list.
	 */
	public List<String> strickenMessageIds = new ArrayList<>();
	public boolean resumed;
	/**
	 * Status picked in the options panel. Nothing is sent until applyStatusChange.
	 */
	public Event.EventStatus selectedStatus;
	/**
	 * Read by startActiveCall. It is written only in startCall, so a call started through another
	 * path reuses the last value.
	 */
	public boolean videoEnabled = false;

	public FrameLayout imagePagerWrapper;
	public EventSlidingImageAdapter imageAdapter;
	public CirclePageIndicator imageIndicator;
	public ViewPager imagePager;
	/**
	 * When true, back closes the image pager before anything else.
	 */
	public boolean mediaPanelVisible = false;

	/**
	 * Records the status and highlights its row. The chosen option gets the blue text and a
	 * visible check; the other two get black text and hidden checks. It needs currentEvent,
	 * because the ACTIVE and COMPLETE labels include the aircraft registration number.
	 */
	public void setSelectedStatus(Event.EventStatus status) {
		this.selectedStatus = status;

		int selectedTextColor = getResources().getColor(R.color.flat_blue_selectable_text);
		int textColor = getResources().getColor(R.color.black_selectable_text);

		notOnPlaneOption.setTextColor(status == Event.EventStatus.INACTIVE ? selectedTextColor : textColor);
		notOnPlaneCheck.setVisibility(status == Event.EventStatus.INACTIVE ? View.VISIBLE : View.GONE);
		activeOption.setText("ACTIVE - ON AIRCRAFT " + currentEvent.aircraft.registrationNumber);
		activeOption.setTextColor(status == Event.EventStatus.ACTIVE ? selectedTextColor : textColor);
		activeCheck.setVisibility(status == Event.EventStatus.ACTIVE ? View.VISIBLE : View.GONE);
		completedOption.setText("COMPLETE - OFF AIRCRAFT " + currentEvent.aircraft.registrationNumber);
		completedOption.setTextColor(status == Event.EventStatus.COMPLETE ? selectedTextColor : textColor);
		completedCheck.setVisibility(status == Event.EventStatus.COMPLETE ? View.VISIBLE : View.GONE);
	}

	/**
	 * Joins the event's running video call or creates a new one. Joining needs microphone and
	 * camera; if either is missing, both are requested under code 8 and onRequestPermissionsResult
	 * resumes the join. videoEnabled is stored first because startActiveCall reads it, even after
	 * a permission round trip.
	 */
	public void startCall(boolean videoEnabled) {
		if (currentEvent == null) {
			return;
		}

		this.videoEnabled = videoEnabled;

		if (currentEvent.hasActiveVideoCall()) {
			if (!Utils.requestMissingPermissions(this, 8, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) {
				return;
			}
			startActiveCall(currentEvent.activeCalls.activeVideoChat.token);
		} else {
			startVideoCall();
		}

	}

	@Override
	public View getSnackbarAnchor() {
		return findViewById(R.id.event_activity_view);
	}

	/**
	 * Loads images into the selector, points the grid adapter at mediaSelector.mediaList, asks it
	 * to redraw, then slides the selector in.
	 */
	@Override
	public void pickPhotos() {
		mediaSelector.videoMode = false;
		mediaSelector.loadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		MediaSelectorView.MediaSelecteGridViewAdapter gridAdapter = mediaSelector.adapter;
		gridAdapter.mediaItems = mediaSelector.mediaList;
		gridAdapter.notifyDataSetChanged();
		showPanel(mediaSelector);
	}

	/**
	 * Same as pickPhotos, but with videoMode on and the video store as the source.
	 */
	@Override
	public void pickVideos() {
		mediaSelector.videoMode = true;
		mediaSelector.loadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		MediaSelectorView.MediaSelecteGridViewAdapter gridAdapter = mediaSelector.adapter;
		gridAdapter.mediaItems = mediaSelector.mediaList;
		gridAdapter.notifyDataSetChanged();
		showPanel(mediaSelector);
	}

	/**
	 * Action to resume after the arrival nag closes; NONE resumes nothing.
	 */
	public enum NagModalOpener {
		ADD_MEDIA,
		COMMENT,
		SELECT_STATUS,
		NONE
	}

	/**
	 * Runs on the UI thread after an event load. On success it runs before refreshViews, and on
	 * error it still runs, also before refreshViews.
	 */
	public interface OnGetEventCallback {
		void onLoaded();
	}

	/**
	 * Binds every view and listener. Only the intent extras are read here, because the event
	 * itself is loaded in onResume. The main display stays hidden behind the loading bar until
	 * refreshViews shows it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_event);

		MainActivity.updateLauncherVisibility(View.GONE);

		launchIntent = getIntent();

		showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
		showAnimation.setAnimationListener(new ShowAnimationListener(this));

		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_to_bottom);
		hideAnimation.setAnimationListener(new HideAnimationListener(this));

		// Nag hiding uses its own Animation object. Its end handler then resumes the nag's action
		// instead of closing every panel as HideAnimationListener does.
		nagHideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_to_bottom);
		nagHideAnimation.setAnimationListener(new NagAnimationListener(this));

		statusMessageView = findViewById(R.id.status_message);
		notificationView = findViewById(R.id.in_app_notification_view);
		timeLabel = findViewById(R.id.event_time_open_label);
		headerText = findViewById(R.id.event_header_text);

		// Both extras must be present and non-null. This header is replaced by the loaded event's
		// registration number and location in refreshViews.
		if (launchIntent.hasExtra("aircraftTail")
				&& launchIntent.hasExtra("location")
				&& launchIntent.getStringExtra("aircraftTail") != null
				&& launchIntent.getStringExtra("location") != null) {

			String headerDisplay = launchIntent.getStringExtra("aircraftTail") + " - " + launchIntent.getStringExtra("location");
			headerText.setText(headerDisplay);
			headerText.setContentDescription(headerDisplay);

		} else {
			headerText.setText("");
		}

		readOnly = launchIntent.getBooleanExtra("readOnly", false);

		feedHeaderButton = findViewById(R.id.event_feed_header_btn);
		feedHeaderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before arrival the header button posts the arrival. After arrival it opens the
				// status picker, preselected on the current status. Without a loaded event it does
				// nothing.
				if (currentEvent == null) {
					return;
				}

				if (!currentEvent.hasArrived()) {
					markArrived();
				} else {

					applyStatusButton.stopLoading();
					// Resetting nagOpener means a nag close still in progress resumes nothing.
					nagOpener = NagModalOpener.NONE;
					arrivalNagWrapper.setVisibility(View.GONE);
					setSelectedStatus(currentEvent.getStatus());
					showPanel(statusOptionsWrapper);
				}
			}
		});

		createdTimeView = findViewById(R.id.event_view_created);

		feedList = findViewById(R.id.event_view_feed_list);
		feedAdapter = new EventFeedListViewAdapter(this);
		feedList.setAdapter(feedAdapter);

		feedList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.d("ax", "selected");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// With tags, row 0 is the tag row and feed items start one row down.
					int tagRows = feedAdapter.getCount() - currentEvent.feedItems.size();
					// For example, 11 rows for 10 feed items gives tagRows 1, so a tap on row 3
					// reads adapter item 2.
					EventFeedItem feedItem = feedAdapter.getItem(position - tagRows);

					String messageId = feedItem.getLinkedMessageId();

					// A linked item scrolls to the linked message. This relies on the adapter's items
					// equalling currentEvent.feedItems, which refreshViews and InsertFeedItemRunnable
					// both keep.
					if (!Utils.isBlank(messageId)) {

						for (int i = 0; i < currentEvent.feedItems.size(); i++) {
							if (currentEvent.feedItems.get(i).messageId.equals(messageId)) {
								// Adding tagRows turns the feed index back into a list row.
								feedList.setSelection(i + tagRows);
								return;
							}
						}
					}

					// Only a tap on an item whose first media is live, while the event still has
					// an active video call, opens the call screen. Every other tap ends here.
					if (feedItem.mediaItems == null) {
						return;
					}
					if (feedItem.mediaItems.size() == 0) {
						return;
					}

					if (!feedItem.mediaItems.get(0).isLive) {
						return;
					}

					if (!currentEvent.hasActiveVideoCall()) {
						return;
					}

					// Unlike startActiveCall, this intent passes eventID instead of the serialized
					// event and sets no videoEnabled extra.
					Intent intent = new Intent(EventActivity.this, ActiveCallActivity.class);
					intent.putExtra("token", currentEvent.activeCalls.activeVideoChat.token);
					intent.putExtra("eventID", currentEvent.id);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);


				} catch (Exception e) {
					// Any exception is logged and the tap ignored, including the null currentEvent
					// case before the first load.
					Log.e("ax", "exception on feed list view item click", e);
				}


			}
		});

		mainDisplay = findViewById(R.id.event_main_display);

		mainDisplay.setVisibility(View.GONE);

		loadingBar = findViewById(R.id.event_view_loading);

		loadingBar.setVisibility(View.VISIBLE);

		refreshLayout = findViewById(R.id.event_feed_refresh);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Stricken marks are cleared before reloading, so this load marks none;
				// refreshViews ends the spinner.
				strickenMessageIds.clear();
				loadEvent(null);
			}
		});

		inputsWrapper = findViewById(R.id.event_inputs_wrapper);

		inputsWrapper.setVisibility(View.GONE);

		messageOverlay = findViewById(R.id.event_message_black_overlay);
		messageOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching outside the open message input closes it and consumes the touch.
				hideMessageInput();
				return true;
			}
		});

		blackOverlay = findViewById(R.id.event_black_overlay);

		blackOverlay.setVisibility(View.GONE);

		blackOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swallows every touch, so views behind an open panel can't be pressed.
				return true;
			}
		});

		addMediaWrapper = findViewById(R.id.event_add_media_wrapper);

		statusOptionsWrapper = findViewById(R.id.event_status_options_wrapper);
		notOnPlaneOption = findViewById(R.id.event_status_option_not_on_plane_text);
		notOnPlaneOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three option rows only change the selection; nothing is sent until Apply.
				setSelectedStatus(Event.EventStatus.INACTIVE);
			}
		});

		activeOption = findViewById(R.id.event_status_option_active_text);
		activeOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedStatus(Event.EventStatus.ACTIVE);
			}
		});

		completedOption = findViewById(R.id.event_status_option_completed_text);
		completedOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedStatus(Event.EventStatus.COMPLETE);
			}
		});

		notOnPlaneCheck = findViewById(R.id.event_status_option_not_on_plane_check);
		activeCheck = findViewById(R.id.event_status_option_active_check);
		completedCheck = findViewById(R.id.event_status_option_completed_check);

		View statusOptionCancelButton = findViewById(R.id.event_status_option_cancel_button);
		statusOptionCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore while the status change is still loading
				if (applyStatusButton.progressBar.getVisibility() == View.VISIBLE) {
					return;
				}

				hidePanel(statusOptionsWrapper);
			}
		});

		applyStatusButton = findViewById(R.id.event_status_option_apply_button);
		applyStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyStatusChange();
			}
		});

		addMessageButton = findViewById(R.id.add_message_button);
		addMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When canAddMessage is true, the nag is shown first. Its close then opens the
				// media panel because nagOpener is ADD_MEDIA, and each showing counts toward the
				// limit of 2.
				if (canAddMessage()) {
					nagOpener = NagModalOpener.ADD_MEDIA;
					showPanel(arrivalNagWrapper);
					nagCount++;
				} else {
					nagOpener = NagModalOpener.NONE;
					arrivalNagWrapper.setVisibility(View.GONE);
					showPanel(addMediaWrapper);
				}
			}
		});

		addPhotoButton = findViewById(R.id.add_photo_btn);
		addPhotoButton.setOnClickListener(new AddPhotoClickListener(this));

		addVideoButton = findViewById(R.id.add_video_btn);
		addVideoButton.setOnClickListener(new AddVideoClickListener(this));

		cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanel(addMediaWrapper);
			}
		});

		messageText = findViewById(R.id.event_message_text);
		messageText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		messageText.setRawInputType(InputType.TYPE_CLASS_TEXT);

		messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// While nagging is allowed and no comment is pending, focus moves to
					// mainDisplay and the nag opens instead. Otherwise the field grows to six
					// lines, the overlay appears and the vendor-note tabs show when allowed.
					if (canAddMessage() && !commentPending) {
						mainDisplay.requestFocus();
						nagOpener = NagModalOpener.COMMENT;
						showPanel(arrivalNagWrapper);
						nagCount++;
						commentPending = true;
					} else {
						commentPending = false;
						addMessageButton.setVisibility(View.GONE);
						messageText.setMaxLines(6);

						messageOverlay.setVisibility(View.VISIBLE);

						if (messageTypeHelper != null) {
							messageTypeHelper.messageTypeTabs.setVisibility(messageTypeHelper.canAddVendorNote ? View.VISIBLE : View.GONE);
						}

						// Posted, so the cursor moves to the end after the focus change has been
						// handled.
						messageText.post(new Runnable() {
							@Override
							public void run() {
								messageText.setSelection(messageText.getText().length());
							}
						});

					}
				} else {
					hideMessageInput();
				}
			}
		});

		messageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The input collapses and the keyboard hides first. With no loaded event, or text
				// that is empty after trimming, nothing is sent and false is returned.
				if (actionId == EditorInfo.IME_ACTION_SEND) {

					hideMessageInput();

					Utils.hideKeyboard(EventActivity.this);

					if (currentEvent == null) {
						return false;
					}

					final String addedText = messageText.getText().toString().trim();

					if (addedText.isEmpty()) {
						return false;
					}

					// On success the new item is inserted at the top of the feed on the UI thread.
					// The field is cleared as soon as the request is sent; a failed send puts the
					// text back and says so.
					ApiCallback<EventFeedItemResponse> callback = new ApiCallback<EventFeedItemResponse>() {
						@Override
						public void onSuccess(EventFeedItemResponse response) {
							runOnUiThread(new InsertFeedItemRunnable(EventActivity.this, response.feedItem, true));
						}

						@Override
						public void onError() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									messageText.setText(addedText);
								}
							});
							statusMessageView.showError("Failed to send. Please try again.");
						}
					};

					// Comment is the default when refreshViews has not created a type helper yet.
					// A Note goes to the notes endpoint under the key text, with note_type
					// vendor_note.
					AddMessageTypeHelper.AddMessageType messageType = AddMessageTypeHelper.AddMessageType.Comment;
					if (messageTypeHelper != null) {
						messageType = messageTypeHelper.messageType;
					}
					switch (messageType) {
						case Comment: {
							HashMap<String, Object> params = new HashMap<>();
							params.put("message", addedText);
							Api.instance.post("/events/" + currentEvent.id + "/messages/", params, EventFeedItemResponse.class, callback);
							break;
						}

						case Note: {
							HashMap<String, Object> params = new HashMap<>();
							params.put("text", addedText);
							params.put("note_type", "vendor_note");
							Api.instance.post("/events/" + currentEvent.id + "/notes/", params, EventFeedItemResponse.class, callback);
							break;
						}
					}

					messageText.setText("");
					return true;
				}
				return false;
			}
		});
		messageText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
			@Override
			public void onImeBack(EditTextBackEvent ctrl, String text) {
			}
		});

		phoneCallButton = findViewById(R.id.phone_call_btn);
		phoneCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone button and the audio button both start or join a call without video;
				// only the video button enables it.
				startCall(false);
			}
		});

		videoCallButton = findViewById(R.id.event_start_video_call_button);
		videoCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCall(true);
			}
		});

		audioCallButton = findViewById(R.id.event_start_audio_call_button);
		audioCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCall(false);
			}
		});

		arrivalNagWrapper = findViewById(R.id.event_arrival_nag_wrapper);

		arrivalNoButton = findViewById(R.id.event_arrival_nag_no_button);
		arrivalNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No only slides the nag away. Its end listener still resumes the action in
				// nagOpener.
				arrivalNagWrapper.startAnimation(nagHideAnimation);
			}
		});

		arrivalYesButton = findViewById(R.id.event_arrival_nag_yes_button);
		arrivalYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes also posts the arrival, while the nag's close resumes the action that opened
				// it.
				arrivalNagWrapper.startAnimation(nagHideAnimation);
				markArrived();
			}
		});

		mediaSelector = findViewById(R.id.event_media_selector);

		mediaSelector.setMediaSelectorActivity(this);

		headerButtonsWrapper = findViewById(R.id.event_header_buttons_wrapper);
		// Header buttons and the bell stay hidden until refreshViews and updateNotificationBell
		// run with a loaded event.
		headerButtonsWrapper.setVisibility(View.INVISIBLE);

		notificationBell = findViewById(R.id.event_notification_bell);
		notificationBell.setVisibility(View.GONE);

		notificationBell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPanel(notificationUpdateConfirm);
			}
		});

		notificationUpdateConfirm = findViewById(R.id.event_notification_update_confirm);
		notificationPrompt = findViewById(R.id.event_notification_are_you_sure);

		View silenceNotificationCancelButton = findViewById(R.id.event_notification_silence_cancel_button);
		silenceNotificationCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanel(notificationUpdateConfirm);
			}
		});

		View silenceNotificationConfirmButton = findViewById(R.id.event_notification_silence_confirm_button);
		silenceNotificationConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bell that opens this confirmation only becomes visible in
				// updateNotificationBell, which runs with a loaded event. The silence flag is
				// flipped locally, sent with no callback, and copied into the cached event list so
				// other screens see the same value without a reload.
				final boolean newSilencedValue = !currentEvent.areNotificationsSilenced();
				currentEvent.setSilenceNotifications(newSilencedValue);
				HashMap<String, Object> params = new HashMap<>();
				params.put("silence_notifications", newSilencedValue);
				Api.instance.sendJson(Api.PostType.PUT, "/users/me/event_notification_preferences/" + currentEvent.id + "/", params, EmptyResponse.class, null);
				updateNotificationBell();
				hidePanel(notificationUpdateConfirm);

				// Matches the cached events by id and updates only the first match.
				if (InMemoryCache.events != null) {
					for (Event e : InMemoryCache.events) {
						if (e.id == currentEvent.id) {
							e.setSilenceNotifications(newSilencedValue);
							break;
						}
					}
				}
			}
		});

		View addCaptionButton = findViewById(R.id.event_media_set_caption_button);
		addCaptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Set up the input
				final EditText input = new EditText(EventActivity.this);
				// Edits the caption of the image the pager is currently showing.
				input.setText(imageAdapter.currentItem.caption);

				SpannableString title = new SpannableString("Set Caption");
				title.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, title.length(), 0);

				AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this)
						.setTitle(title)
						.setView(input)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The trimmed text is posted with no callback, and the model and
								// the shown caption are updated straight away.
								String text = input.getText().toString().trim();

								HashMap<String, Object> params = new HashMap<>();
								params.put("caption", text);
								Api.instance.post("/events/" + currentEvent.id + "/media/" + imageAdapter.currentItem.id + "/", params, EmptyResponse.class, null);
								imageAdapter.currentItem.caption = text;
								imageAdapter.showCaption(imageAdapter.currentItem.caption);
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		imagePager = findViewById(R.id.event_image_pager);
		imageAdapter = new EventSlidingImageAdapter(this, findViewById(R.id.caption_text_wrapper), (TextView) findViewById(R.id.caption_text));
		imagePager.setAdapter(imageAdapter);

		imageIndicator = findViewById(R.id.event_image_pager_indicator);
		imageIndicator.setViewPager(imagePager);

		imagePagerWrapper = findViewById(R.id.event_image_pager_wrapper);
		imagePagerWrapper.setVisibility(View.GONE);

		// These views are wired up later by StatusConflictRunnable when a status change conflicts.
		checkedInWrapper = findViewById(R.id.event_already_checked_in_wrapper);
		checkedInNoButton = findViewById(R.id.event_already_checked_in_no_button);
		checkedInYesButton = findViewById(R.id.event_already_checked_in_yes_button);
		checkedInText = findViewById(R.id.event_already_checked_in_text);

	}

	@Override
	public void onPause() {
		// Clearing resumed stops the time ticker at its next tick. Removing the Pubnub handler
		// stops handleNotification calls until onResume adds it back.
		super.onPause();

		resumed = false;

		PubnubHelper.getInstance().handlers.remove(this);

		notificationView.hide(false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any denied permission ends the flow. Code 2 resumes creating a call and code 8 resumes
		// joining one. Media codes 3 to 6 are resumed by MediaSelectorActivity.
		for (int i = 0; i < grantResults.length; i++) {
			int result = grantResults[i];
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		switch (requestCode) {
			case 2:
				startVideoCall();
				break;

			case 8:
				startActiveCall(currentEvent.activeCalls.activeVideoChat.token);
				break;
		}

	}

	@Override
	public void onResume() {
		// Reloads on every resume, so returning from a call or the picker shows fresh data.
		// startTimeUpdates does nothing before the first load; refreshViews starts the ticker
		// then.
		super.onResume();

		resumed = true;

		loadEvent(null);

		PubnubHelper.getInstance().addHandler(this);
		startTimeUpdates();
	}

	/**
	 * Runs a one-second ticker that rewrites the created-time text and its label. A null
	 * timeHandler guard keeps it to one chain, and no chain starts before an event exists. When
	 * advisePending is true and the start time passes, canEdit is reset and the views refreshed so
	 * editing is worked out again.
	 */
	public void startTimeUpdates() {
		if (timeHandler == null && currentEvent != null) {
			timeHandler = new Handler();
			timeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					// A paused activity ends the chain and clears timeHandler, so the next
					// startTimeUpdates can start a new one.
					if (!resumed) {
						timeHandler = null;
						return;
					}

					EventCreatedTimeDisplayInfo displayInfo = new EventCreatedTimeDisplayInfo(currentEvent);

					createdTimeView.setText(displayInfo.timeDisplay);

					if (displayInfo.hasStarted) {
						timeLabel.setText("ADVISE TIME:");
						if (advisePending != null && advisePending) {
							advisePending = false;
							canEdit = null;
							refreshViews();
						}
					} else {
						timeLabel.setText("START TIME:");
					}

					// Reschedules itself; the first run was posted with no delay.
					timeHandler.postDelayed(this, 1000);
				}
			}, 0);
		}
	}

	/**
	 * Checks microphone and camera under code 2, which onRequestPermissionsResult resumes. It then
	 * asks the server to create a call for the event and enters it with the returned token. A
	 * failed create does nothing.
	 */
	public final void startVideoCall() {
		if (!Utils.requestMissingPermissions(this, 2, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) {
			return;
		}

		Utils.createVideoCall(currentEvent.id, new ApiCallback<CreateVideoCallResponse>() {
			@Override
			public void onSuccess(CreateVideoCallResponse response) {
				startActiveCall(response.token);
			}

			@Override
			public void onError() {

			}
		});
	}

	/**
	 * Opens the call screen with the token, the event serialized as JSON and videoEnabled, then
	 * closes the add-media panel. hidePanel does nothing when no panel is open.
	 */
	public void startActiveCall(String token) {
		Intent callIntent = new Intent(this, ActiveCallActivity.class);
		callIntent.putExtra("token", token);
		callIntent.putExtra("event", new Gson().toJson(currentEvent));
		callIntent.putExtra("videoEnabled", videoEnabled);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(callIntent);
		hidePanel(addMediaWrapper);
	}

	/**
	 * Receives the GET sent by loadEvent. On success it stores the event, adds the created feed
	 * item, reapplies stricken marks and hands off to LoadEventRunnable on the UI thread. On error
	 * it runs the callback and refreshViews with the previous event; with none loaded yet, that
	 * only ends the loading state.
	 */
	public class LoadEventCallback implements ApiCallback<Event> {
		final OnGetEventCallback callback;
		/**
		 * Exposed so LoadEventRunnable can redraw this activity.
		 */
		final EventActivity activity = EventActivity.this;

		public LoadEventCallback(OnGetEventCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onSuccess(Event event) {
			currentEvent = event;
			currentEvent.addCreatedFeedItem();

			for (EventFeedItem feedItem : currentEvent.feedItems) {
				if (strickenMessageIds.contains(feedItem.messageId)) {
					feedItem.displayStrickenMedia = true;
				}
			}

			runOnUiThread(new LoadEventRunnable(this));
		}

		@Override
		public void onError() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onLoaded();
					}
					refreshViews();
				}
			});
		}
	}

	public void loadEvent(final OnGetEventCallback callback) {

		// The id extra defaults to 0 when absent.
		final long eventID = launchIntent.getLongExtra("id", 0);

		LoadEventCallback apiCallback = new LoadEventCallback(callback);

		Api.instance.get("/events/" + eventID, null, Event.class, apiCallback);
	}

	/**
	 * Posts the arrival while the header button spins. Success reloads the event and lets
	 * ArrivedEventCallback set ACTIVE. Failure stops the spinner and clears arrivalPending, which
	 * allows the nag again. It needs a loaded event.
	 */
	public void markArrived() {

		arrivalPending = true;
		feedHeaderButton.startLoading();

		long eventID = currentEvent.id;

		ApiCallback<EmptyResponse> arrivedCallback = new ApiCallback<EmptyResponse>() {
			@Override
			public void onSuccess(EmptyResponse response) {
				loadEvent(new ArrivedEventCallback(EventActivity.this));
			}

			@Override
			public void onError() {
				arrivalPending = false;
				feedHeaderButton.stopLoading();
			}
		};

		Api.instance.post("/events/" + eventID + "/arrived/", null, EmptyResponse.class, arrivedCallback);

	}

	/**
	 * Picking the current status just closes the panel, and going from COMPLETE back to INACTIVE
	 * is refused locally with an error. Otherwise the status is sent, and StatusChangeCallback
	 * handles the reply, including the conflict prompt that can call this again.
	 */
	public void applyStatusChange() {

		if (selectedStatus == currentEvent.getStatus()) {
			hidePanel(statusOptionsWrapper);
			return;
		}

		if (currentEvent.getStatus() == Event.EventStatus.COMPLETE && selectedStatus == Event.EventStatus.INACTIVE) {
			statusMessageView.showError("Failed to checkout. You have already completed.");
			return;
		}

		applyStatusButton.startLoading();

		Utils.setEventStatus(currentEvent.id, selectedStatus, new StatusChangeCallback(this));
	}

	/**
	 * Collapses the field to one line, restores the add button, and hides the overlay, keyboard
	 * and type tabs. The typed text is kept.
	 */
	public void hideMessageInput() {
		messageOverlay.setVisibility(View.GONE);
		addMessageButton.setVisibility(View.VISIBLE);
		messageText.setMaxLines(1);
		messageText.clearFocus();
		Utils.hideKeyboard(EventActivity.this);

		if (messageTypeHelper != null) {
			messageTypeHelper.messageTypeTabs.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMediaCaptured(String mediaPath) {
		ArrayList<String> mediaPaths = new ArrayList<>();
		mediaPaths.add(mediaPath);
		uploadMedia(mediaPaths);
	}

	@Override
	public void onMediaSelected(List<String> selections) {
		uploadMedia(selections);
	}

	@Override
	public void onMediaUnavailable() {
		blackOverlay.setVisibility(View.GONE);
		hidePanel(mediaSelector);
	}

	/**
	 * Closes the media panels, then uploads in three steps. It gets one signed URL per file and
	 * uploads each file to its URL by index. It then posts the files that returned 2xx to
	 * direct_s3_media_v2, and UploadResponseCallback inserts the feed items that come back. An
	 * empty list or no event stops after the panels close.
	 */
	public void uploadMedia(final List<String> files) {

		hidePanel(addMediaWrapper);
		blackOverlay.setVisibility(View.GONE);
		hidePanel(mediaSelector);

		if (files.size() == 0) {
			return;
		}

		if (currentEvent == null) {
			return;
		}

		addMessageButton.startLoading();

		ApiCallback<S3DirectMediaUrlList> urlListCallback = new ApiCallback<S3DirectMediaUrlList>() {
			@Override
			public void onSuccess(S3DirectMediaUrlList s3DirectMediaUrls) {
				List<Object> uploadedFiles = new ArrayList<>();

				// Files beyond the returned URL count are skipped. For example, 3 files and 2 URLs
				// upload only the first two.
				for (int i = 0; i < files.size() && s3DirectMediaUrls.size() > i; i++) {

					try {
						String filePath = files.get(i);
						File file = new File(filePath);
						String fileName = file.getName();

						// The content type comes from a file: URL connection; its stream is closed
						// right away.
						URL url = file.toURL();
						URLConnection connection = url.openConnection();
						String mimeType = connection.getContentType();
						connection.getInputStream().close();

						int statusCode = Utils.uploadFile(filePath, s3DirectMediaUrls.get(i).signedUrl);

						// Only a 2xx status counts. A failed status or an exception drops that
						// file but not the rest, so 3 files with one failure post 2.
						if (statusCode >= 200 && statusCode < 300) {
							uploadedFiles.add(s3DirectMediaUrls.get(i).toUploadedFile(mimeType, fileName));
						}
					} catch (Exception ex) {
						Log.e("ax", "Error uploading file", ex);
					}
				}

				// If nothing was uploaded, nothing is posted and the spinner stops.
				if (uploadedFiles.size() == 0) {
					addMessageButton.stopLoading();
				} else {
					ApiCallback<Event> eventUploadCallback = new UploadResponseCallback(EventActivity.this);
					HashMap<String, Object> mediaParams = new HashMap<>();
					mediaParams.put("media", uploadedFiles);
					Api.instance.post("/events/" + currentEvent.id + "/direct_s3_media_v2/", mediaParams, Event.class, eventUploadCallback);
				}


			}

			@Override
			public void onError() {
				addMessageButton.stopLoading();
			}
		};

		HashMap<String, Object> urlParams = new HashMap<>();
		urlParams.put("amount", files.size());
		Api.instance.get("/events/" + currentEvent.id + "/direct_s3_media/urls/", urlParams, S3DirectMediaUrlList.class, urlListCallback);
	}

	public boolean canAddMessage() {
		// True when the arrival nag should come first: editing is allowed, fewer than 2 nags have
		// been shown and no arrival post is in flight. After two nags, nagCount is 2 and actions
		// open directly.
		return (canEdit != null && canEdit && nagCount < 2 && !arrivalPending);
	}

	/**
	 * The overlay shows at once. All panels share showAnimation, whose listener sets panelOpen
	 * when the slide starts.
	 */
	public void showPanel(View panel) {
		blackOverlay.setVisibility(View.VISIBLE);
		panel.startAnimation(showAnimation);
		panel.setVisibility(View.VISIBLE);
	}

	/**
	 * Ignored while panelOpen is false. HideAnimationListener hides every panel, not only this
	 * one. API callbacks call it too, so the animation starts on the UI thread.
	 */
	public void hidePanel(final View panel) {
		if (!panelOpen) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				panel.startAnimation(hideAnimation);
			}
		});
	}

	@Override
	public void handleNotification(final InAppNotification notification) {
		// Ignored while paused or before a load. A notification for this event reloads it; any
		// other is shown as a banner on the UI thread.
		if (resumed && currentEvent != null) {
			if (notification.eventID != null && notification.eventID == currentEvent.id) {
				loadEvent(null);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notificationView.showNotification(notification);
					}
				});
			}
		}
	}

	/**
	 * Redraws the screen from currentEvent after every load, successful or not. It always ends the
	 * spinners and reveals the main display, and it stops there when there is no event. The type
	 * helper, advisePending and canEdit are computed once and kept until something resets them.
	 */
	public void refreshViews() {

		feedHeaderButton.stopLoading();
		refreshLayout.setRefreshing(false);

		mainDisplay.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);

		if (currentEvent == null) {
			return;
		}

		if (messageTypeHelper == null) {
			messageTypeHelper = new AddMessageTypeHelper(this, currentEvent);
		}

		if (advisePending == null) {
			advisePending = !currentEvent.hasStarted() && readOnly;
		}

		if (canEdit == null) {
			canEdit = currentEvent.isActive() && !currentEvent.hasArrived() && currentEvent.hasStarted() && !readOnly;
		}

		// Defaults are reset on every refresh, because the NOT ON PLANE branch changes the text
		// color.
		feedHeaderButton.setBackgroundResource(R.drawable.yellow_button_shape);
		feedHeaderButton.setTextColor(getResources().getColor(R.color.white_selectable_text));

		if (!currentEvent.isActive() || readOnly) {
			feedHeaderButton.setClickable(false);
			feedHeaderButton.setText("Inactive");
			feedHeaderButton.setBackgroundResource(R.drawable.yellow_button_shape);
		} else {
			feedHeaderButton.setClickable(true);

			if (!currentEvent.hasArrived()) {
				feedHeaderButton.setText("I've Arrived");
				feedHeaderButton.setBackgroundResource(R.drawable.yellow_button_shape);
			} else {

				switch (currentEvent.getStatus()) {
					case ACTIVE:
						feedHeaderButton.setText("ACTIVE");
						feedHeaderButton.setBackgroundResource(R.drawable.yellow_button_shape);
						break;
					case COMPLETE:
						feedHeaderButton.setText("I'm Done");
						feedHeaderButton.setBackgroundResource(R.drawable.button_shape_blue);
						break;
					default:
						feedHeaderButton.setText("NOT ON PLANE");
						feedHeaderButton.setTextColor(getResources().getColor(R.color.black_selectable_text));
						feedHeaderButton.setBackgroundResource(R.drawable.button_shape_almost_white);
						break;


				}
			}
		}

		headerText.setText(currentEvent.aircraft.registrationNumber + " - " + currentEvent.locationID);

		// Does nothing when a ticker is already running.
		startTimeUpdates();

		feedAdapter.tags = currentEvent.tags;

		// The feed is rebuilt from currentEvent.feedItems, which keeps the adapter's items equal to
		// it for the item click.
		feedAdapter.clear();
		feedAdapter.addAll(currentEvent.feedItems);

		// Message and media inputs appear only for an active event that is not read-only.
		inputsWrapper.setVisibility(currentEvent.isActive() && !readOnly ? View.VISIBLE : View.GONE);

		if (currentEvent.hasActiveVideoCall()) {
			phoneCallButton.setText(R.string.join_call);
		} else {
			phoneCallButton.setText(R.string.phone_call);
		}

		updateNotificationBell();

		headerButtonsWrapper.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 takes one URI from getData or several from ClipData; code 3 takes one URI. Each
		// is copied into the cache and its path uploaded. A cancelled result or missing data
		// uploads nothing.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {

			List<String> selectedFiles = new ArrayList<String>();

			if (data.getData() != null) {
				selectedFiles.add(Utils.copyToCache(this, data.getData()));
			} else if (data.getClipData() != null) {
				ClipData clipData = data.getClipData();
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					selectedFiles.add(Utils.copyToCache(this, item.getUri()));
				}
			}

			uploadMedia(selectedFiles);
		} else if (requestCode == 3 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			String selectedFile = Utils.copyToCache(this, data.getData());

			List<String> selectedFiles = new ArrayList<String>();
			selectedFiles.add(selectedFile);

			uploadMedia(selectedFiles);
		}
	}

	/**
	 * Shows the crossed bell when notifications are silenced. The prompt names the state a confirm
	 * would switch to, so a silenced event asks to turn notifications on.
	 */
	public void updateNotificationBell() {

		boolean silenceNotifications = currentEvent.areNotificationsSilenced();
		int bellImageId = silenceNotifications ? R.drawable.bell_slash : R.drawable.bell;
		notificationBell.setImageDrawable(getResources().getDrawable(bellImageId));
		notificationBell.setVisibility(View.VISIBLE);
		String updatedSetting = silenceNotifications ? "on" : "off";
		notificationPrompt.setText("Are you sure you want to turn " + updatedSetting + " notifications for this event?");
	}

	@Override
	public void onBackPressed() {

		// Back closes the image pager first, then any open panel, and only otherwise leaves.
		// hidePanel(addMediaWrapper) is enough for any panel, because HideAnimationListener hides
		// all of them.
		if (mediaPanelVisible) {
			mediaPanelVisible = false;
			blackOverlay.setVisibility(View.GONE);
			imagePagerWrapper.setVisibility(View.GONE);
			mainDisplay.setVisibility(View.VISIBLE);
			return;
		}

		if (panelOpen) {
			hidePanel(addMediaWrapper);
			return;
		}

		super.onBackPressed();
	}

}
