/*
 * Organization-level unread chat count, permission list and chat group name, mapped by Gson.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrganizationInfo implements Serializable {
    @SerializedName("unread_rocketchat_count")
    public int unreadRocketChatCount;
    public List<String> permissions;

    @SerializedName("rocketchat_group_name")
    public String rocketChatGroupName;

    /**
     * A null permission list grants nothing; matching uses exact string equality.
     */
    public boolean hasPermission(String permName) {
        if(permissions == null) {
            return false;
        } else {
            return permissions.contains(permName);
        }
    }
}
