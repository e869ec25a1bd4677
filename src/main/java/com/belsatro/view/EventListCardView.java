/*
 * A list card summarising one event: aircraft, location, discrepancy and vendor, advise time and
 * ETR colored by minutes left, gate, ATA chapter, billing status and status icons. The card also
 * has a small menu. The menu button toggles the expanded flag and a submit-for-billing button,
 * which opens SubmitBillingActivity with the event id. Any other touch on the card collapses the
 * menu. setEvent fills every field and decides whether billing is offered, collapsing the menu
 * when the event changes or is not billable.
 */
package com.belsatro.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.activity.SubmitBillingActivity;
import com.belsatro.models.Event;
import com.belsatro.models.EventCreatedTimeDisplayInfo;
import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;

public class EventListCardView extends LinearLayout {
    public TextView aircraftTail;
    public TextView location;
    public TextView discrepancy;
    public TextView aircraftName;
    public TextView vendorName;
    public TextView createdTime;
    public TextView updatedAgo;
    public Event event;
    public View workingMelBorder;
    public View cardBorder;
    public TextView offSiteLabel;
    public TextView gate;
    public TextView ata;
    public TextView erts;
    /**
     * Tracks whether the submit button is shown. collapseMenu and the menu toggle keep it in step
     * with that button's visibility.
     */
    public boolean expanded = false;
    public View notificationSilenced;
    public View assignmentIndicator;
    public View submitForBillingButton;
    public View menuButton;

    public EventListCardView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        View v = LinearLayout.inflate(context, R.layout.event_list_view, this);
        this.aircraftTail = v.findViewById(R.id.event_list_aircraft_tail);
        this.location = v.findViewById(R.id.event_list_location);
        this.discrepancy = v.findViewById(R.id.event_list_discrepancy);
        this.aircraftName = v.findViewById(R.id.event_list_aircraft_display_name);
        this.vendorName = v.findViewById(R.id.event_list_vendor_name);
        this.createdTime = v.findViewById(R.id.event_list_created_time);
        this.updatedAgo = v.findViewById(R.id.event_list_updated_ago);
        this.notificationSilenced = v.findViewById(R.id.event_list_notification_silenced);
        this.offSiteLabel = v.findViewById(R.id.event_list_off_site_label);
        this.gate = v.findViewById(R.id.event_list_gate);
        this.ata = v.findViewById(R.id.event_list_ata);
        this.erts = v.findViewById(R.id.event_list_erts);
        this.workingMelBorder = v.findViewById(R.id.event_list_working_mel_border);
        this.cardBorder = v.findViewById(R.id.event_list_card_border);
        this.submitForBillingButton = v.findViewById(R.id.event_list_submit_for_billing_button);

        this.submitForBillingButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Acts on ACTION_DOWN, at the start of the touch, and returns true to
                        // consume the gesture.
                        collapseMenu();
                        Intent intent = new Intent(context, SubmitBillingActivity.class);
                        // Reads the card's current event at tap time, so setEvent must have run
                        // and later rebinds are followed.
                        intent.putExtra("id", EventListCardView.this.event.id);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);
                        return true;
                }

                return false;
            }
        });

        this.assignmentIndicator = v.findViewById(R.id.event_list_assignment_indicator);
        this.menuButton = v.findViewById(R.id.event_list_menu_button);

        this.menuButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean
            onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Consuming DOWN keeps the card's own touch listener, which always
                        // collapses, from undoing this toggle.
                        if (expanded) {
                            collapseMenu();
                        } else {
                            menuButton.setBackgroundResource(R.color.whiteTwo);
                            expanded = true;
                            submitForBillingButton.setVisibility(View.VISIBLE);
                        }

                        return true;

                    case MotionEvent.ACTION_UP:
                        return true;
                }

                return false;
            }
        });

        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that no child consumed closes the menu. Returning false leaves the
                // touch unconsumed.
                collapseMenu();
                return false;
            }
        });
    }

    public void collapseMenu() {
        this.menuButton.setBackgroundResource(R.color.white);
        this.expanded = false;
        this.submitForBillingButton.setVisibility(View.GONE);
    }

    public void setEvent(Event event) {
        // True on the first bind or for a different id. It is used below to close a menu left open
        // for another event.
        boolean eventChanged = this.event == null || this.event.id != event.id;
        this.event = event;

        this.discrepancy.setText(event.discrepancy);
        this.cardBorder.setContentDescription("Event " + this.event.aircraft.registrationNumber + " " + this.event.locationID);
        this.aircraftTail.setText(this.event.aircraft.registrationNumber);
        this.location.setText(this.event.locationID);
        this.aircraftName.setText(this.event.getAircraftDisplayName());
        this.vendorName.setText(this.event.getVendorNameDisplay());

        EventCreatedTimeDisplayInfo advInfo = new EventCreatedTimeDisplayInfo(this.event);
        int color = R.color.black67;
        Integer minutesLeft = this.event.getAdviseTimeMinutes();

        // The advise time turns copper at 0 or fewer minutes and yellowOrange at 1 to 30;
        // otherwise, or when it is null, it stays black67. For example, 30 gives yellowOrange, 31
        // gives black67 and -5 gives copper.
        if (minutesLeft != null) {
            if (minutesLeft.intValue() <= 0) {
                color = R.color.copper;
            } else if (minutesLeft.intValue() <= 30) {
                color = R.color.yellowOrange;
            } else {
                color = R.color.black67;
            }
        } else {
            color = R.color.black67;
        }

        this.createdTime.setText("Advise Time: " + advInfo.timeDisplay);
        this.createdTime.setTextColor(getResources().getColor(color));

        this.workingMelBorder.setVisibility(this.event.hasTags() ? View.VISIBLE : View.GONE);

        if (this.event.hasTags()) {
            try {
                // Only the first tag's color is used. A hex code that cannot be parsed hides the
                // border instead of throwing.
                this.workingMelBorder.setBackgroundColor(Color.parseColor(this.event.tags.get(0).colorHexCode));
            } catch (Exception ex) {
                this.workingMelBorder.setVisibility(View.GONE);
            }
        }

        String gateVal = this.event.gate;
        if (gateVal == null) {
            gateVal = "N/A";
        }
        this.gate.setText("Gate: " + gateVal);

        if (this.event.ataChapter != null) {
            String ataDisplay = "ATA: " + this.event.ataChapter.ataCode + " - " + this.event.ataChapter.description;
            this.ata.setText(ataDisplay);
        } else {
            this.ata.setText("ATA CODE NOT SELECTED");
        }

        // ETR uses the same thresholds as the advise time.
        color = R.color.black67;
        // The ETR thresholds match the advise time: 0 or less is copper and 1 to 30 is
        // yellowOrange.
        minutesLeft = this.event.getErtsMinutes();
        if (minutesLeft != null) {
            if (minutesLeft.intValue() <= 0) {
                color = R.color.copper;
            } else if (minutesLeft.intValue() <= 30) {
                color = R.color.yellowOrange;
            }
        }


        this.erts.setText("ETR: " + this.event.getErtsDisplay());
        this.erts.setTextColor(getResources().getColor(color));

        // Active events show how long ago they were updated, in normal gray. Inactive ones show
        // their billing status in bold blue.
        if (this.event.isActive()) {
            this.updatedAgo.setTextColor(getResources().getColor(R.color.black50));
            this.updatedAgo.setText(event.getUpdateAgo());
            this.updatedAgo.setTypeface(this.updatedAgo.getTypeface(), Typeface.NORMAL);
        } else {
            this.updatedAgo.setTextColor(getResources().getColor(R.color.flatBlue));
            this.updatedAgo.setTypeface(this.updatedAgo.getTypeface(), Typeface.BOLD);
            if (this.event.billingInfo != null) {
                this.updatedAgo.setText("Submitted");
            } else {
                this.updatedAgo.setText("Not Submitted for Billing");
            }
        }

        // Billing is offered only for an inactive, not yet billed, non-read-only event whose
        // vendor the current user may bill for. The null checks come before the permission call so
        // it never runs on a missing user or vendor.
        boolean billable = !this.event.isActive() && this.event.billingInfo == null &&
                InMemoryCache.currentUser != null && this.event.vendor != null &&
                InMemoryCache.currentUser.canSubmitBillingForOrganization(this.event.vendor.id) &&
                !this.event.readOnly;

        // For the same billable event, an open menu survives a refresh. Otherwise it is closed.
        if (eventChanged || !billable) {
            collapseMenu();
        }

        this.menuButton.setVisibility(billable ? View.VISIBLE : View.GONE);
        // The assignment indicator appears only when the billing menu is not offered.
        this.assignmentIndicator.setVisibility(!billable && this.event.isAssignedUser ? View.VISIBLE : View.GONE);
        this.notificationSilenced.setVisibility(event.areNotificationsSilenced() ? View.VISIBLE : View.GONE);
        this.offSiteLabel.setVisibility(this.event.readOnly ? View.VISIBLE : View.GONE);
    }
}
