/*
 * Gson model pairing an upload id with its signed URL.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

public class S3FileUpload {
    public long id;
    @SerializedName("signed_url")
    public String signedUrl;
}
