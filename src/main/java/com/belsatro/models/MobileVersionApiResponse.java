package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

public class MobileVersionApiResponse {
    @SerializedName("latest_version_android")
    public String latestVersion;

    @SerializedName("required_min_version_android")
    public String requiredMinVersion;

    /**
     * Compares against the latest version, while requiredUpgrade compares against the minimum.
     */
    public boolean needsUpdate(String currentVersion) {
        return versionNeedsUpdate(currentVersion, this.latestVersion);
    }




        public boolean requiredUpgrade(String currentVersion) {
        return versionNeedsUpdate(currentVersion, this.requiredMinVersion);
    }

        /**
         * Compares dot-separated numeric segments left to right, treating missing segments as
         * zero. For example, 1.2 vs 1.10 is true and 1.2 vs 1.2.0 is false. A null target never
         * needs an update, and non-numeric segments throw NumberFormatException.
         */
        public boolean versionNeedsUpdate(String currentVersion, String latestVersion) {
            if(latestVersion == null) {
                return false;
            }

            String[] aCurrentVersion = currentVersion.split("\\.");
            String[] aLatestVersion = latestVersion.split("\\.");




        for(int i = 0, l = (aCurrentVersion.length > aLatestVersion.length) ? aCurrentVersion.length : aLatestVersion.length; i < l; i++) {
            int current = (i >= aCurrentVersion.length) ? 0 : new Integer(aCurrentVersion[i]);
            int latest = (i >= aLatestVersion.length) ? 0 : new Integer(aLatestVersion[i]);
            if(current < latest) {
                return true;
            }

                else if(current > latest) {
                return false;
                }
        }

        return false;
    }
}
