/*
 * Holds the keys, method names and message codes that both sides of the billing exchange must
 * agree on, plus the enums whose constant names travel as strings in the Bundles. BillingService
 * builds requests and reads answers with these keys, and nothing here holds state.
 */
package com.zenrelio.modeltoolbox.billing;

/**
 * Names and codes of the store's billing protocol. Requests and answers are Bundles carried by
 * Messages between BillingService and the store's Messenger; codes and states go by their names.
 */
public class Consts {
    /** The store's answer to a request. */
    public enum ResponseCode {
        /**
         * Answers are parsed with valueOf on the string, so these names must match what the store
         * sends exactly; renaming a constant breaks parsing.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_BILLING_UNAVAILABLE
    }

    /** The state of an item, as the store reports it in a purchase state change. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    /**
     * Bind action and target package, both set on the Intent in bindToMarketBillingService.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION =
        "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Message.what of the store's answers
    public static final int MSG_RESPONSE_CODE = 1;
    public static final int MSG_PURCHASE_STATE_CHANGED = 2;

    // Keys and values of the request Bundles
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    /**
     * ITEM_ID and DEVELOPER_PAYLOAD are also read back from purchase state answers.
     */
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // Keys of the answer Bundles; REQUEST_ID is in requests too
    public static final String BILLING_REQUEST_ID = "REQUEST_ID";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_STATE = "PURCHASE_STATE";
    public static final String BILLING_RESPONSE_PURCHASE_TIME = "PURCHASE_TIME";
}
