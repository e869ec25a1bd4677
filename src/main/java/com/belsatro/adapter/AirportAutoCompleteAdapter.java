/*
 * Backs an autocomplete field with airports from a server search. attach creates the adapter,
 * binds it to the field and adds a text watcher. Each edit clears the field's chosen id and sends
 * the trimmed text to "/airports/search/". A successful reply replaces the result list on the UI
 * thread before the dropdown is refreshed. Rows show an airport's displayName while getString
 * gives its code, so the text shown and the value read back differ.
 */
package com.belsatro.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.AirportSearchResponse;
import com.belsatro.models.AirportSearchResult;
import com.belsatro.view.AxAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirportAutoCompleteAdapter extends ArrayAdapter implements IAutoCompleteAdapter {
    public List<AirportSearchResult> searchResults = new ArrayList<>();

    public static AirportAutoCompleteAdapter attach(final Activity activity, final AxAutoCompleteTextView autoComplete) {
        final AirportAutoCompleteAdapter adapter = new AirportAutoCompleteAdapter(activity, android.R.layout.simple_dropdown_item_1line);
        autoComplete.setAdapter(adapter);
        // With a threshold of 1, suggestions can open after one character.
        autoComplete.setThreshold(1);
        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                autoComplete.selectItem(position);
            }
        });
        autoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including one that empties the field, clears the chosen id before the
                // query is checked.
                autoComplete.setSelectedId(null);
                final String query = autoComplete.getText().toString().trim();
                // An empty trimmed query sends nothing and keeps the previous results.
                if (query.isEmpty()) {
                    return;
                }

                ApiCallback<AirportSearchResponse> callback = new ApiCallback<AirportSearchResponse>() {
                    @Override
                    public void onSuccess(AirportSearchResponse response) {
                        if (response != null && response.results != null) {
                            // The update is posted to the UI thread so the data swap and the
                            // refresh happen where the dropdown reads the adapter.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply to text that has since changed is dropped, so it
                                    // can't replace newer results.
                                    if (!query.equals(autoComplete.getText().toString().trim())) {
                                        return;
                                    }
                                    // The reply's list becomes the adapter's data, and
                                    // notifyDataSetChanged makes the dropdown redraw from it.
                                    adapter.searchResults = response.results;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    // On failure the earlier results stay shown.
                    @Override
                    public void onError() {

                    }
                };
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("search", query);
                Api.instance.get("/airports/search/", parameters, AirportSearchResponse.class, callback);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return adapter;
    }

    public AirportAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        // Counts this list; the ArrayAdapter's own storage is never filled.
        return searchResults.size();
    }

    @Override
    public Object getItem(int position) {
        return searchResults.get(position).displayName;
    }

    /**
     * getItemId is not overridden here, so the inherited ArrayAdapter version supplies the id,
     * which is the row position.
     */
    @Override
    public String getString(int position) {
        // Gives the code rather than the displayed name.
        return searchResults.get(position).code;
    }
}
