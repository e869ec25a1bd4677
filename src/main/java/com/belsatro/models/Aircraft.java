/*
 * Serializable aircraft record that Gson fills from snake_case JSON keys through SerializedName.
 * It also builds a display string from three of its fields.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Aircraft implements Serializable {
    public long id;
    public String icao;
    public String iata;
    @SerializedName("fleet_type")
    public String fleetType;
    @SerializedName("registration_number")
    public String registrationNumber;
    @SerializedName("airframe_serial_number")
    public String airframeSerialNumber;
    @SerializedName("operator_name")
    public String operatorName;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    public String source;
    public String status;
    @SerializedName("engine_type")
    public String engineType;
    @SerializedName("organization_id")
    public long organizationID;

    /**
     * Joins operator name, fleet type and serial number with bullet separators, and a null field
     * shows as "null".
     */
    public String getDisplayName() {
        // operatorName is a String, so each char literal is appended as a character, not added as
        // an int; "OpA", "FT1" and "SN9" give "OpA • FT1 • SN9".
        return operatorName + ' ' + '\u2022' + ' ' + fleetType + ' '+ '\u2022' + ' ' + airframeSerialNumber;
    }
}
