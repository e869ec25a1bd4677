/*
 * Holds a deserialized account profile and derives organization and chat views from it. The first
 * entry of userRoles names the default organization, and getDefaultOrganizationInfo turns that ID
 * into a string key for the organizationInfo map. The chat helpers, permission checks and unread
 * counters all read or change the OrganizationInfo found there. Unread counts live on those
 * OrganizationInfo objects, so changing them changes this User in place, and each successful
 * increment also refreshes the main activity's speed dial.
 */
package com.belsatro.models;

import com.belsatro.activity.MainActivity;
import com.belsatro.util.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Account profile with JSON field names set by @SerializedName. The first user role picks the
 * default organization that the chat and unread-count helpers use.
 */
public class User implements Serializable {
  public String email;
  public String id;
  public String name;
  public String phone;
  public String type;
  public String username;
  public String status;
  @SerializedName("user_roles")
  public List<UserRole> userRoles;
  public List<Organization> organizations;
  @SerializedName("controller_desk_phone")
  public String controllerDeskPhone;
  @SerializedName("silence_notifications")
  public boolean silenceNotifications;
  @SerializedName("default_web_call_preference")
  public String defaultWebcallPreference;
  @SerializedName("organizations_info")
  public Map<String, OrganizationInfo> organizationInfo;
  @SerializedName("rocketchat_auth_token")
  public String rocketChatAuthToken;
  @SerializedName("location_id")
  public String locationID;
  @SerializedName("auth_version")
  public int authVersion;
  @SerializedName("intercom_hash_android")
  public String intercomHash;

  /**
   * Gson builds instances through this no-argument constructor, so fields absent from the JSON
   * keep their Java defaults: null, 0 or false.
   */
  public User() {}

  public String getFirstName() {
    if (this.name == null) {
      return null;
    } else {
      // Splitting on single spaces keeps the text before the first one: "Ada Lovelace" gives
      // "Ada", a name with no space is returned whole, and a leading space yields an empty string.
      return this.name.split(" ")[0];
    }
  }

  /**
   * Chat is enabled only when all three hold: a non-blank auth token, a default organization
   * granting use_org_rocketchat_group, and a non-blank group name for that organization.
   */
  public boolean useRocketChat() {
    if (Utils.isBlank(this.rocketChatAuthToken)) {
      return false;
    }

    OrganizationInfo info = this.getDefaultOrganizationInfo();
    if (info == null || !info.hasPermission("use_org_rocketchat_group")) {
      return false;
    }

    String groupName = this.getRocketChatGroupName();
    return !Utils.isBlank(groupName);
  }

  public String getOrgListString() {
    if (this.organizations == null) {
      return "";
    }

    // Collecting into a set drops duplicate names and does not keep the list order.
    Set<String> orgNames =
        this.organizations.stream().map((org) -> org.name).collect(Collectors.toSet());
    return Utils.joinQuoted(orgNames);
  }

  public String getRocketChatGroupName() {
    OrganizationInfo organizationInfo = this.getDefaultOrganizationInfo();

    return organizationInfo != null ? organizationInfo.rocketChatGroupName : null;
  }

  public String getRocketChatTeamName() {
    if (this.organizations == null) {
      return null;
    }

    // The team is the organization whose ID matches the first role's organization, not simply the
    // first organization in the list.
    Long orgID = this.getOrganizationID();
    if (orgID == null) {
      return null;
    }

    for (Organization org : this.organizations) {
      if (org.id == orgID) {
        return org.name;
      }
    }

    return null;
  }

  public String getRocketChatUrl() {
    // Plain string concatenation turns a null group name or token into the text null;
    // useRocketChat is where both are checked for blankness.
    return "https://chat.example/group/"
        + this.getRocketChatGroupName()
        + "?layout=embedded&resumeToken="
        + this.rocketChatAuthToken;
  }

  public String getRolesListString() {
    if (this.userRoles == null) {
      return "";
    }

    // Labels come from UserRole.getFullRoleName, so the same role held in two organizations
    // appears once.
    Set<String> rolesList =
        this.userRoles.stream().map((role) -> role.getFullRoleName()).collect(Collectors.toSet());
    return Utils.joinQuoted(rolesList);
  }

  public Long getOrganizationID() {
    if (this.userRoles == null || this.userRoles.size() == 0) {
      return null;
    }
    // The primitive organizationID is boxed, so a present role always yields a non-null ID,
    // including 0 when the JSON omitted it.
    return userRoles.get(0).organizationID;
  }

  public String getOrganizationName() {
    if (this.organizations == null || this.organizations.size() == 0) {
      return null;
    }
    // Uses the first organization in list order, which may differ from the organization named by
    // the first role.
    return organizations.get(0).name;
  }

  public OrganizationInfo getDefaultOrganizationInfo() {
    return this.getOrganizationInfo(this.getOrganizationID());
  }

  public OrganizationInfo getOrganizationInfo(Long orgID) {
    if (orgID == null || this.organizationInfo == null) {
      return null;
    }

    // A missing key and a key mapped to null both end as null here.
    if (!this.organizationInfo.containsKey(orgID.toString())) {
      return null;
    }

    return this.organizationInfo.get(orgID.toString());
  }

  public boolean hasControllerOrg() {
    return this.organizations != null
        && this.organizations.stream()
            .anyMatch((org) -> org.organizationType == Organization.OrganizationType.CONTROLLER);
  }

  public boolean hasVendorOrg() {
    return this.organizations != null
        && this.organizations.stream()
            .anyMatch((org) -> org.organizationType == Organization.OrganizationType.VENDOR);
  }

  /**
   * Looks the organization up directly by its string key, so the result does not depend on the
   * user's roles.
   */
  public boolean hasOrganizationPermission(long orgID, String permissionTitle) {
    String orgIDString = Long.toString(orgID);
    return (this.organizationInfo != null
        && this.organizationInfo.containsKey(orgIDString)
        && this.organizationInfo.get(orgIDString).hasPermission(permissionTitle));
  }

  public boolean canSubmitBillingForOrganization(long orgID) {
    return this.hasOrganizationPermission(orgID, "submit_billing_info_for_mtx_events");
  }

  public boolean canSendEventNote() {
    if (this.userRoles == null) {
      return false;
    }
    for (UserRole role : this.userRoles) {}
    return false;
  }

  /**
   * Only the default organization's counter is cleared; counts kept for other organizations stay
   * as they are.
   */
  public void resetUnreadRocketChatCount() {
    OrganizationInfo info = this.getDefaultOrganizationInfo();

    if (info == null) {
      return;
    }

    info.unreadRocketChatCount = 0;
  }

  public boolean hasUnreadRocketChat() {
    OrganizationInfo info = this.getDefaultOrganizationInfo();

    if (info == null) {
      return false;
    }

    return info.unreadRocketChatCount > 0;
  }

  public void incrementUnreadRocketChatCount() {
    incrementUnreadRocketChatCount(null);
  }

  public void incrementUnreadRocketChatCount(Long orgID) {
    OrganizationInfo info;
    // A null ID selects the default organization; an ID with no entry in organizationInfo leaves
    // every counter unchanged and skips the refresh.
    if (orgID != null) {
      info = getOrganizationInfo(orgID);
    } else {
      info = getDefaultOrganizationInfo();
    }

    if (info == null) {
      return;
    }

    info.unreadRocketChatCount++;
    // The refresh runs only after a count has actually changed.
    MainActivity.refreshSpeedDial();
  }
}
