/*
 * Serializable Gson model for an ATA chapter: numeric id, code string and description.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AtaChapter implements Serializable {
    public long id;
    @SerializedName("ata_code")
    public String ataCode;
    public String description;
}
