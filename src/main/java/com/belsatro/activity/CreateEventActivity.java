/*
 * Collects an airport, tail number, discrepancy and optional ATA chapter and gate, then creates an
 * event from them in two server calls. submitEvent checks the three required fields and searches
 * aircraft by the typed tail number. Only when the first search result matches does it post the
 * event with that aircraft's id. The submit button and the Done key on the gate field both start
 * this same path. On success the screen opens the new event and finishes; each failure shows a
 * message in statusView and ends the button's loading state.
 */
package com.belsatro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belsatro.adapter.AircraftAutoCompleteAdapter;
import com.belsatro.adapter.AirportAutoCompleteAdapter;
import com.belsatro.adapter.AtaChapterAutoCompleteAdapter;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.AircraftSearchResponse;
import com.belsatro.models.Event;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.belsatro.view.AxAutoCompleteTextView;
import com.belsatro.view.LoadingButtonView;
import com.belsatro.view.StatusMessageView;
import com.engiollc.belsatro.R;

import java.util.HashMap;

public class CreateEventActivity extends NoFinishAnimationActivity {

    /**
     * These view fields are looked up in onCreate and read by submitEvent, so they are null until
     * setContentView and the lookups have run.
     */
    public AxAutoCompleteTextView airportField;
    public AxAutoCompleteTextView tailNumberField;
    public EditText discrepancyField;
    public AxAutoCompleteTextView ataField;
    public EditText gateField;
    public LoadingButtonView submitButton;
    public StatusMessageView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_event);

        statusView = findViewById(R.id.status_message);
        airportField = findViewById(R.id.create_event_airport);
        // AllCaps upper-cases letters as they are typed, so the text later sent as airport_code is
        // in capitals.
        airportField.setFilters(new InputFilter[]{
                new InputFilter.AllCaps()
        });
        tailNumberField = findViewById(R.id.create_event_registration);
        discrepancyField = findViewById(R.id.create_event_discrepancy);
        ataField = findViewById(R.id.create_event_ata);
        gateField = findViewById(R.id.create_event_gate);

        // Next moves focus through the form; only the gate field gets Done, and its listener below
        // submits.
        airportField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        tailNumberField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ataField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        gateField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        gateField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only Done is consumed; any other action returns false, so the keyboard's default
                // handling still runs.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        submitEvent();
                        handled = true;
                        break;
                }

                return handled;
            }
        });

        submitButton = findViewById(R.id.create_event_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submitEvent();
            }
        });

        // submitEvent reads each field's trimmed text, not a suggestion object, so a typed value
        // is sent whether or not a suggestion was picked.
        AirportAutoCompleteAdapter.attach(this, airportField);
        AircraftAutoCompleteAdapter.attach(this, tailNumberField);
        AtaChapterAutoCompleteAdapter.attach(this, ataField);
    }

    /**
     * Validation stops at the first empty required field, in the order airport, tail number,
     * discrepancy, and shows one message. Values are trimmed first, so a field holding only spaces
     * counts as empty; ATA chapter and gate may be empty.
     */
    public void submitEvent() {
        Utils.hideKeyboard(this);

        final String airport = airportField.getText().toString().trim();
        if (airport.isEmpty()) {
            statusView.showError("Please enter the airport");
            return;
        }

        final String tailNumber = tailNumberField.getText().toString().trim();
        if (tailNumber.isEmpty()) {
            statusView.showError("Please enter the tail number.");
            return;
        }

        final String discrepancy = discrepancyField.getText().toString().trim();
        if (discrepancy.isEmpty()) {
            statusView.showError("Please enter the discrepancy summary.");
            return;
        }

        final String ata = ataField.getText().toString().trim();
        final String gate = gateField.getText().toString().trim();

        // Loading starts only after validation passes, and each callback path below ends it, the
        // success path included.
        submitButton.startLoading();

        ApiCallback<AircraftSearchResponse> callback = new ApiCallback<AircraftSearchResponse>() {
            @Override
            public void onSuccess(AircraftSearchResponse searchResponse) {

                // The typed tail is accepted only if the first result's displayName equals it,
                // ignoring case. Typing n123ab matches N123AB, but an exact match listed second in
                // results is rejected.
                if (searchResponse == null || searchResponse.results == null || searchResponse.results.size() == 0 || !searchResponse.results.get(0).displayName.equalsIgnoreCase(tailNumber)) {
                    statusView.showError("Invalid tail number.");
                    submitButton.stopLoading();
                    return;
                }

                statusView.dismiss(true);

                // Create the event using the returned aircraft info.
                // The event is tied to the id from the search result, not to the text the user
                // typed.
                final long aircraftID = searchResponse.results.get(0).id;

                ApiCallback<Event> postCallback = new ApiCallback<Event>() {
                    @Override
                    public void onSuccess(Event event) {
                        // The new screen gets the event id from the response plus the typed tail
                        // and airport, and this form is finished so Back does not return to it.
                        Intent newIntent = new Intent(CreateEventActivity.this, EventActivity.class);
                        newIntent.putExtra("id", event.id);
                        newIntent.putExtra("aircraftTail", tailNumber);
                        newIntent.putExtra("location", airport);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(newIntent);
                        finish();
                        submitButton.stopLoading();
                    }

                    @Override
                    public void onError() {
                        Log.d("ax", "ERROR ON CREATE");
                        statusView.showError("There was an error creating the event.");
                        submitButton.stopLoading();
                    }
                };

                // vendor_id is added only when the user has an organization id, and ata_code and
                // gate only when non-empty, so blank optional fields are left out rather than sent
                // as empty strings.
                HashMap<String, Object> data = new HashMap<>();

                Long orgID = InMemoryCache.currentUser.getOrganizationID();
                if (orgID != null) {
                    data.put("vendor_id", orgID);
                }

                data.put("airport_code", airport);
                data.put("aircraft_id", aircraftID);
                data.put("discrepancy", discrepancy);
                if (!ata.isEmpty()) {
                    data.put("ata_code", ata);
                }
                if (!gate.isEmpty()) {
                    data.put("gate", gate);
                }

                // This runs inside the search callback, so the event is posted only after the tail
                // number check has passed.
                Api.instance.post("/events/", data, Event.class, postCallback);
            }

            @Override
            public void onError() {
                Log.d("ax", "ERROR ON FIND");
                statusView.showError("There was an error creating the event.");
                submitButton.stopLoading();
            }
        };

        // The aircraft search here starts the chain; the event post happens only from its success
        // callback.
        HashMap<String, Object> searchParams = new HashMap<>();
        searchParams.put("search", tailNumber);
        Api.instance.get("/aircraft/search/", searchParams, AircraftSearchResponse.class, callback);
    }
}
