/*
 * Serializable billing record carrying only its id, held by Event as billingInfo.
 */
package com.belsatro.models;

import java.io.Serializable;

public class BillingInfo implements Serializable {
    public long id;
}
