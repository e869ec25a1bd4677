/*
 * Describes a stored media file by bucket, path, content type and filename, as built by
 * S3DirectMediaUrl.toUploadedFile.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

public class S3MediaFileUpload {
    @SerializedName("s3_bucket")
    public String s3Bucket;

    @SerializedName("s3_path")
    public String s3Path;

    @SerializedName("content_type")
    public String contentType;

    public String filename;
}
