/*
 * Gson-mapped search hit pairing an aircraft id with its ready-made display label.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

public class AircraftSearchResult {
    public long id;
    @SerializedName("display_name")
    public String displayName;
}
