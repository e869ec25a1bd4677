/*
 * Row lookups an autocomplete field uses: numeric id and text value per position.
 */
package com.belsatro.adapter;

public interface IAutoCompleteAdapter {
    long getItemId(int position);

    String getString(int position);
}
