/*
 * Serializable event tag: id, name and a color hex code string.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventTag implements Serializable {
    public long id;
    public String name;
    @SerializedName("color_hex_code")
    public String colorHexCode;
}
