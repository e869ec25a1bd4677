package com.belsatro.models;

/**
 * Only the id is read from the billing_info object.
 */
public class BillingInfo {
    public long id;
}
