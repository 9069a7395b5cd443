/*
 * Answers billing requests from its own set of paid items instead of any account: purchases of
 * items not added by makePaid answer RESULT_USER_CANCELED, and restore reports only added items.
 * Replies go over Messenger to the request's replyTo on the main looper, and purchase times come
 * from the local clock.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenrelio.modeltoolbox.billing.Consts;
import com.zenrelio.modeltoolbox.billing.Consts.PurchaseState;
import com.zenrelio.modeltoolbox.billing.Consts.ResponseCode;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's billing service (the store), which can't be had here. It says that
 * billing is supported, answers every purchase unpaid (RESULT_USER_CANCELED) and restores nothing,
 * unless a test's own call to makePaid has made an item paid: then a purchase of that item answers
 * RESULT_OK with a PURCHASED state change, and a restore reports it PURCHASED.
 */
public class MarketBillingService {
    private final Set<String> mPaidItems = new HashSet<String>();

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle request = msg.getData();
            String method = request.getString(Consts.BILLING_REQUEST_METHOD);
            String itemId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
            ResponseCode responseCode = ResponseCode.RESULT_OK;

            if (Consts.REQUEST_PURCHASE.equals(method)) {
                if (mPaidItems.contains(itemId)) {
                    purchased(msg.replyTo, itemId,
                            request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
                } else {
                    responseCode = ResponseCode.RESULT_USER_CANCELED;
                }
            } else if (Consts.RESTORE_TRANSACTIONS.equals(method)) {
                for (String paidItem : mPaidItems) {
                    purchased(msg.replyTo, paidItem, null);
                }
            }

            Bundle answer = new Bundle();
            answer.putLong(Consts.BILLING_REQUEST_ID, request.getLong(Consts.BILLING_REQUEST_ID));
            answer.putString(Consts.BILLING_RESPONSE_RESPONSE_CODE, responseCode.name());
            send(msg.replyTo, Consts.MSG_RESPONSE_CODE, answer);
        }
    });

    /** The test's own call: only this makes an item paid. */
    public void makePaid(String productId) {
        mPaidItems.add(productId);
    }

    public IBinder getBinder() {
        return mMessenger.getBinder();
    }

    private void purchased(Messenger replyTo, String itemId, String developerPayload) {
        Bundle change = new Bundle();
        change.putString(Consts.BILLING_REQUEST_ITEM_ID, itemId);
        change.putString(Consts.BILLING_RESPONSE_PURCHASE_STATE, PurchaseState.PURCHASED.name());
        change.putLong(Consts.BILLING_RESPONSE_PURCHASE_TIME, System.currentTimeMillis());
        change.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
        send(replyTo, Consts.MSG_PURCHASE_STATE_CHANGED, change);
    }

    private void send(Messenger replyTo, int what, Bundle data) {
        Message answer = Message.obtain(null, what);
        answer.setData(data);
        try {
            replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
