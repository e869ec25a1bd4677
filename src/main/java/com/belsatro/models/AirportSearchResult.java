/*
 * Gson-mapped airport search hit; the JSON key code3 lands in the code field.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

public class AirportSearchResult {
    public long id;
    @SerializedName("code3")
    public String code;
    @SerializedName("display_name")
    public String displayName;
}
