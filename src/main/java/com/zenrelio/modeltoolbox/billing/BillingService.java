/*
 * Wraps one binding to the store's billing Messenger. Each public call builds a BillingRequest
 * with the next id and runs it. The request is sent at once when mService is set; otherwise it is
 * queued in mPendingRequests while a bind starts, and onServiceConnected drains the queue. Sent
 * requests wait in mSentRequests by id until mReplyTo's handler gets the matching response code
 * and calls back through the request's subclass into ResponseHandler. setContext must come before
 * the first request, since binding and purchase records both use mContext.
 */
package com.zenrelio.modeltoolbox.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenrelio.modeltoolbox.billing.Consts.PurchaseState;
import com.zenrelio.modeltoolbox.billing.Consts.ResponseCode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the store's billing service: binds to it, sends each request Bundle to its Messenger,
 * and hands the answers to ResponseHandler. Requests made before the connection wait for it.
 */
public class BillingService implements ServiceConnection {
    private Context mContext;

    /** The store's Messenger, null while not connected. */
    private Messenger mService;
    private boolean mBound = false;
    /**
     * Shared by every request of this instance: the first request gets 1, the next 2, and so on,
     * so ids are unique within one BillingService.
     */
    private long mNextRequestId = 1;

    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests handed to the store that still wait for their response code, keyed by request id;
     * an entry is added only after mService.send succeeds.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /** Receives the store's answers on the UI thread. */
    private final Messenger mReplyTo = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle answer = msg.getData();
            // A purchase state change carries no request id, so it skips mSentRequests and goes
            // straight to ResponseHandler with the item, time and payload read from the answer.
            if (msg.what == Consts.MSG_PURCHASE_STATE_CHANGED) {
                ResponseHandler.purchaseResponse(mContext,
                        PurchaseState.valueOf(answer.getString(Consts.BILLING_RESPONSE_PURCHASE_STATE)),
                        answer.getString(Consts.BILLING_REQUEST_ITEM_ID),
                        answer.getLong(Consts.BILLING_RESPONSE_PURCHASE_TIME),
                        answer.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
            } else {
                // Removing by id makes each answer count once: a repeated id, or one never sent,
                // finds null and is dropped. valueOf throws if the code name is not one of
                // ResponseCode's constants.
                BillingRequest request = mSentRequests.remove(answer.getLong(Consts.BILLING_REQUEST_ID));
                if (request != null) {
                    request.responseCodeReceived(ResponseCode.valueOf(
                            answer.getString(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                }
            }
        }
    });

    abstract class BillingRequest {
        private final String mMethod;
        private final long mRequestId;

        BillingRequest(String method) {
            mMethod = method;
            mRequestId = mNextRequestId++;
        }

        /**
         * Sends the request now, or queues it until the store is connected.
         *
         * @return false when the store can't be reached
         */
        boolean runRequest() {
            if (mService != null) {
                return send();
            }
            if (!bindToMarketBillingService()) {
                return false;
            }
            // Queued only after the bind was accepted; onServiceConnected sends it later or
            // answers it with RESULT_BILLING_UNAVAILABLE.
            mPendingRequests.add(this);
            return true;
        }

        boolean send() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
            request.putLong(Consts.BILLING_REQUEST_ID, mRequestId);
            addParams(request);

            Message msg = Message.obtain();
            msg.setData(request);
            msg.replyTo = mReplyTo;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                // With mService cleared, later requests take runRequest's queueing path. This
                // request is not put in mSentRequests, so no answer is awaited for it.
                mService = null;
                return false;
            }
            mSentRequests.put(mRequestId, this);
            return true;
        }

        /**
         * Hook for subclasses to add their own keys; the base request sends only the method and
         * id.
         */
        void addParams(Bundle request) {
        }

        abstract void responseCodeReceived(ResponseCode responseCode);
    }

    class CheckBillingSupported extends BillingRequest {
        CheckBillingSupported() {
            super(Consts.CHECK_BILLING_SUPPORTED);
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            // Only RESULT_OK counts as supported; a cancel or an unavailable answer both report
            // false.
            ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            super(Consts.REQUEST_PURCHASE);
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
            super(Consts.RESTORE_TRANSACTIONS);
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    private boolean bindToMarketBillingService() {
        // A bind already under way serves this request too.
        if (!mBound) {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(Consts.MARKET_PACKAGE);
            // A false result from bindService leaves mBound false, so the caller's request fails
            // and the next request tries to bind again.
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        return mBound;
    }

    public void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        // Clearing mService as well makes the next request go through runRequest's bind path
        // instead of sending on a dead Messenger.
        mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A null binder means that no store stands behind the binding: every waiting request is
        // answered as unavailable, and the next one binds again.
        if (service == null) {
            unbind();
        } else {
            mService = new Messenger(service);
        }
        // Drains in arrival order. A send that fails midway clears mService, so every request
        // after it is answered unavailable without another try.
        while (!mPendingRequests.isEmpty()) {
            BillingRequest request = mPendingRequests.remove();
            if (mService == null || !request.send()) {
                request.responseCodeReceived(ResponseCode.RESULT_BILLING_UNAVAILABLE);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // mBound stays true here, so requests made before the next onServiceConnected are queued
        // without starting a new bind.
        mService = null;
    }
}
