/*
 * Backs an autocomplete field with ATA chapters fetched from the server as the user types. attach
 * binds the adapter and a text watcher to the field. Each edit clears the chosen id and sends the
 * trimmed text to "/events/ata_chapters/", whose reply is a plain array rather than a wrapper
 * object. On success the array becomes the chapter list on the UI thread and the dropdown is
 * refreshed. Rows show "ataCode - description", while the id and string read back are the
 * chapter's id and bare ataCode.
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
import com.belsatro.models.AtaChapter;
import com.belsatro.view.AxAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AtaChapterAutoCompleteAdapter extends ArrayAdapter implements IAutoCompleteAdapter {
    public List<AtaChapter> chapters = new ArrayList<>();

    public static AtaChapterAutoCompleteAdapter attach(final Activity activity, final AxAutoCompleteTextView autoComplete) {
        final AtaChapterAutoCompleteAdapter adapter = new AtaChapterAutoCompleteAdapter(activity, android.R.layout.simple_dropdown_item_1line);
        autoComplete.setAdapter(adapter);
        // Suggestions may open after one typed character.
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
                // Clearing the id first means any edit, even one that leaves the field blank,
                // drops the earlier choice.
                autoComplete.setSelectedId(null);
                final String query = autoComplete.getText().toString().trim();
                // Blank text sends no request and leaves the old chapters listed.
                if (query.isEmpty()) {
                    return;
                }

                ApiCallback<AtaChapter[]> callback = new ApiCallback<AtaChapter[]>() {
                    @Override
                    public void onSuccess(AtaChapter[] responseChapters) {
                        if (responseChapters != null) {
                            // Arrays.asList wraps the reply array in a fixed-size list; it is
                            // built before posting so the runnable can capture it as a final
                            // value.
                            final List<AtaChapter> chapters = Arrays.asList(responseChapters);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply to text that has since changed is dropped, so it
                                    // can't replace newer results.
                                    if (!query.equals(autoComplete.getText().toString().trim())) {
                                        return;
                                    }
                                    // The wrapped list replaces the chapters, and
                                    // notifyDataSetChanged redraws the dropdown from it.
                                    adapter.chapters = chapters;
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    // A failed request leaves the current chapters unchanged.
                    @Override
                    public void onError() {

                    }
                };
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("search", query);
                Api.instance.get("/events/ata_chapters/", parameters, AtaChapter[].class, callback);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return adapter;
    }

    public AtaChapterAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        // The count comes from chapters, not from the ArrayAdapter's own storage.
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        // A chapter with ataCode "21" and description "Example" shows as "21 - Example".
        return chapters.get(position).ataCode + " - " + chapters.get(position).description;
    }

    @Override
    public long getItemId(int position) {
        return chapters.get(position).id;
    }


    @Override
    public String getString(int position) {
        // Returns only the code, without the description shown in the row.
        return chapters.get(position).ataCode;
    }
}
