/*
 * Maps a serialized role, tied to one user and one organization, to a display label.
 * getFullRoleName lowercases the stored code before matching, so "ENGINEER" and "engineer" both
 * give "Technician"; codes outside the table come back unchanged in their original case, e.g.
 * "pilot" stays "pilot", and a null role gives an empty string.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserRole implements Serializable {
  public String role;
  @SerializedName("user_id")
  public long userID;
  @SerializedName("organization_id")
  public long organizationID;

  public UserRole() {}

  public String getFullRoleName() {
    if (role == null) {
      return "";
    }

    switch (role.toLowerCase()) {
      case "read_only":
        return "Read Only";
      case "engineer":
        return "Technician";
      case "lead_engineer":
        return "Lead Technician";
      case "manager":
        return "Manager";
      case "sr_management":
        return "SR. Management";
      case "admin":
        return "Admin";
      case "controller":
        return "Controller";
      case "engineering":
        return "Engineering";
      case "materials_aog":
        return "Materials/AOG";
      case "operator":
        return "Operator";
      case "airline_billing_manager":
        return "Airline Billing Manager";
      case "mtx_control_management":
        return "MTX Control Mgmt";
      case "mtx_billing_manager":
        return "MTX Billing Manager";
      case "general_inquiry_user":
        return "General Inquiry User";
      default:
        return role;
    }
  }
}
