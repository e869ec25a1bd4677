/*
 * Compares the running app version with the server's latest and minimum required Android versions,
 * both through versionNeedsUpdate.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

public class MobileVersionApiResponse {
    @SerializedName("latest_version_android")
    public String latestVersion;

    @SerializedName("required_min_version_android")
    public String requiredMinVersion;

    public boolean needsUpdate(String currentVersion) {
        return versionNeedsUpdate(currentVersion, this.latestVersion);
    }




        public boolean requiredUpgrade(String currentVersion) {
        return versionNeedsUpdate(currentVersion, this.requiredMinVersion);
    }

        /**
         * Compares dot-separated numeric parts from left to right and pads the shorter list with
         * zeros. 1.2 against 1.10 returns true because 2 < 10, while 1.2 against 1.2.0 returns
         * false. A null target never asks for an update; currentVersion must be non-null and every
         * part must parse as an int.
         */
        public boolean versionNeedsUpdate(String currentVersion, String targetVersion) {
            if(targetVersion == null) {
                return false;
            }

            String[] aCurrentVersion = currentVersion.split("\\.");
            String[] aTargetVersion = targetVersion.split("\\.");




        for(int i = 0, l = (aCurrentVersion.length > aTargetVersion.length) ? aCurrentVersion.length : aTargetVersion.length; i < l; i++) {
            int current = (i >= aCurrentVersion.length) ? 0 : Integer.parseInt(aCurrentVersion[i]);
            int target = (i >= aTargetVersion.length) ? 0 : Integer.parseInt(aTargetVersion[i]);
            if(current < target) {
                return true;
            }

                else if(current > target) {
                return false;
                }
        }

        return false;
    }
}
