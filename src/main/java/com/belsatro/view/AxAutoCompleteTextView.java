/*
 * An auto-complete text field that keeps the chosen adapter item as a nullable id, separate from
 * the visible text. setAdapter keeps a typed reference only when the adapter implements
 * IAutoCompleteAdapter, and selectItem and auto-selection need that reference to read captions.
 * When focus is lost, or when validateSelection runs, text that equals the caption of the only
 * entry left in the drop-down becomes the selection. validateSelection also empties the text if
 * nothing ends up selected.
 */
package com.belsatro.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.belsatro.adapter.IAutoCompleteAdapter;

public class AxAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * Null means nothing is selected. autoSelectSingleMatch acts only while this is null, so
     * auto-selection never replaces an existing choice.
     */
    public Long selectedId = null;

    @Nullable
    public IAutoCompleteAdapter adapter = null;

    public AxAutoCompleteTextView(@NonNull Context context) {
        super(context);
    }

    public AxAutoCompleteTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AxAutoCompleteTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Shows the adapter item at the given position and selects its id
    public void selectItem(int pos) {
        // Without a captioned adapter there is no text to show, so the call is ignored and the
        // current selection stays.
        if (adapter == null) {
            return;
        }

        String name = adapter.getString(pos);
        long id = adapter.getItemId(pos);
        setText(name);
        setSelectedId(id);
    }

    public void clear() {
        // The selection is dropped first so that validateSelection can run its match check on the
        // now empty text.
        selectedId = null;
        setText("");
        validateSelection();
    }

    // Tries to auto-select a single match, then clears the text if still nothing is selected
    public void validateSelection() {
        autoSelectSingleMatch();

        if (selectedId == null) {
            setText("");
        }
    }

    public Long getSelectedId() {
        return selectedId;
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus only attempts the auto-select. Unlike validateSelection, it leaves
        // unmatched text in place.
        if (!focused) {
            autoSelectSingleMatch();
        }
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof IAutoCompleteAdapter) {
            this.adapter = (IAutoCompleteAdapter) adapter;
        } else {
            this.adapter = null;
        }
    }

    // Selects the first item in the drop down list if it is the only one and the typed text
    // matches it, ignoring case and surrounding whitespace.
    public void autoSelectSingleMatch() {
        boolean nothingSelected = selectedId == null;
        // Uses the base widget's adapter, whose count is what the drop-down currently holds; the
        // null check comes first.
        boolean oneMatch = nothingSelected && getAdapter() != null && getAdapter().getCount() == 1;
        boolean correspondingAdapter = adapter != null;

        if (nothingSelected && oneMatch && correspondingAdapter) {
            // Both sides are trimmed and lower-cased. For example, typed " Boston " and the sole
            // entry "boston" both become "boston", so the id at position 0 is selected.
            String matchedCaption = adapter.getString(0).toLowerCase().trim();
            String typedCaption = getText().toString().toLowerCase().trim();

            if (typedCaption.equals(matchedCaption)) {
                setSelectedId(getAdapter().getItemId(0));
            }
        }
    }

    public void setSelectedId(Long id) {
        selectedId = id;
    }
}
