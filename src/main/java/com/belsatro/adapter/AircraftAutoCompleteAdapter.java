/*
 * Backs an autocomplete field with aircraft from a server search. attach binds a new adapter to
 * the field and adds a text watcher. Each edit clears the field's chosen id and sends the trimmed
 * text to "/aircraft/search/". A successful reply swaps in the returned list on the UI thread and
 * refreshes the dropdown. Rows show displayName, and the id and string read through
 * IAutoCompleteAdapter come from the same list, so position lookups match what was last shown.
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
import com.belsatro.api.responseobjects.AircraftSearchResponse;
import com.belsatro.models.AircraftSearchResult;
import com.belsatro.view.AxAutoCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AircraftAutoCompleteAdapter extends ArrayAdapter implements IAutoCompleteAdapter {
    public List<AircraftSearchResult> searchResults = new ArrayList<>();

    public static AircraftAutoCompleteAdapter attach(final Activity activity, final AxAutoCompleteTextView autoComplete) {
        final AircraftAutoCompleteAdapter adapter = new AircraftAutoCompleteAdapter(activity, android.R.layout.simple_dropdown_item_1line);
        autoComplete.setAdapter(adapter);
        // A threshold of 1 lets the dropdown open after a single typed character.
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
                // This runs before the empty check, so any edit, even clearing the field, drops a
                // previously chosen id.
                autoComplete.setSelectedId(null);
                // The query is captured here and compared again when the reply arrives; a reply
                // for "bo" reaching the UI after the text became "boe" fails that check and is
                // ignored.
                final String query = autoComplete.getText().toString().trim();
                if (query.isEmpty()) {
                    // Blank or whitespace-only text sends no request and leaves the current
                    // results in place.
                    return;
                }
                ApiCallback<AircraftSearchResponse> callback = new ApiCallback<AircraftSearchResponse>() {
                    @Override
                    public void onSuccess(AircraftSearchResponse response) {
                        if (response != null && response.results != null) {
                            // The list is swapped and notifyDataSetChanged is called together on
                            // the UI thread, where the list view reads the adapter's data.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply to text that has since changed is dropped, so it
                                    // can't replace newer results.
                                    if (!query.equals(autoComplete.getText().toString().trim())) {
                                        return;
                                    }
                                    // The response's list is used directly as the adapter's data.
                                    adapter.searchResults = response.results;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    // A failed request changes nothing, so the last results stay shown.
                    @Override
                    public void onError() {

                    }
                };

                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("search", query);
                Api.instance.get("/aircraft/search/", parameters, AircraftSearchResponse.class, callback);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return adapter;
    }

    public AircraftAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        // The count comes from this list, not from the ArrayAdapter's own storage, which stays
        // empty.
        return searchResults.size();
    }

    @Override
    public Object getItem(int position) {
        // The dropdown row text is the result's displayName.
        return searchResults.get(position).displayName;
    }

    @Override
    public long getItemId(int position) {
        return searchResults.get(position).id;
    }

    @Override
    public String getString(int position) {
        return searchResults.get(position).displayName;
    }
}
