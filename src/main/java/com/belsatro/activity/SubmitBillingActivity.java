/*
 * Sends a billing submission for one event and closes the screen once the server accepts it. The
 * id extra is read once in onCreate and stays fixed for the life of the activity. Each button
 * click runs submitBilling, which clears the status bar, puts the button into its loading state
 * and posts an empty body. An error shows a message and ends the loading state, so the user can
 * try again.
 */
package com.belsatro.activity;

import android.os.Bundle;
import android.view.View;

import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.EmptyResponse;
import com.belsatro.view.LoadingButtonView;
import com.belsatro.view.StatusMessageView;
import com.engiollc.belsatro.R;

/**
 * Submits billing for the event in the "id" extra. Success closes the screen; the events list
 * reloads on resume and then shows the event as submitted.
 */
public class SubmitBillingActivity extends NoFinishAnimationActivity {

    public long eventId;
    public StatusMessageView statusView;
    public LoadingButtonView submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_billing);

        // With no "id" extra the id is 0, and the post then goes to /events/0/billing_info/.
        this.eventId = getIntent().getLongExtra("id", 0);
        this.statusView = findViewById(R.id.status_message);
        this.submitButton = findViewById(R.id.submit_billing_button);
        this.submitButton.setText("Submit for Billing");

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBilling();
            }
        });
    }

    public void submitBilling() {
        this.statusView.dismiss(true);
        this.submitButton.startLoading();

        Api.instance.post("/events/" + eventId + "/billing_info/", null, EmptyResponse.class, new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse response) {
                // On success the button is left loading, because the screen is closing.
                finish();
            }

            @Override
            public void onError() {
                statusView.showError("There was an error submitting for billing.");
                submitButton.stopLoading();
            }
        });
    }
}
