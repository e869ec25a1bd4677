/*
 * Serializable organization record mapped by Gson; Event holds it as both vendor and organization.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Organization implements Serializable {

    public enum OrganizationType {
        CONTROLLER, VENDOR
    }

    public long id;
    public String logo;
    public String name;
    public String address;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public String domain;
    /**
     * A plain long here, unlike Event.creator, which is a User.
     */
    public long creator;
    @SerializedName("time_created")
    public String timeCreated;
    @SerializedName("time_updated")
    public String timeUpdated;
    public String status;
    @SerializedName("is_controller_org")
    public boolean isControllerOrg;
    @SerializedName("operator_id")
    public String operatorID;
    @SerializedName("location_id")
    public String locationID;
    /**
     * Gson matches enum constants by name, so only CONTROLLER or VENDOR map, and other values
     * become null.
     */
    @SerializedName("organization_type")
    public OrganizationType organizationType;
}
