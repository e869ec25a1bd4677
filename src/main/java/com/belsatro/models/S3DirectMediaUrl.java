/*
 * Server response giving an S3 bucket, path and signed URL. toUploadedFile combines the bucket and
 * path with a caller-supplied content type and filename into an S3MediaFileUpload and leaves the
 * signed URL out.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

public class S3DirectMediaUrl {
    @SerializedName("s3_bucket")
    public String s3Bucket;

    @SerializedName("s3_path")
    public String s3Path;

    @SerializedName("signed_url")
    public String signedUrl;

    public S3MediaFileUpload toUploadedFile(String contentType, String filename) {
        S3MediaFileUpload up = new S3MediaFileUpload();
        up.s3Bucket = this.s3Bucket;
        up.s3Path = this.s3Path;
        up.contentType = contentType;
        up.filename = filename;
        return up;
    }
}
