/*
 * Base class for whatever shows billing results. ResponseHandler calls the package-private post
 * methods from whatever thread the answer arrived on. Each post method wraps its arguments in a
 * Runnable and posts it to mHandler, whose Looper later runs the matching abstract callback.
 * Subclasses implement the four callbacks, and setActivityHandler points one observer at a new
 * activity and handler without registering it again.
 */
package com.zenrelio.modeltoolbox.billing;

import android.app.Activity;
import android.os.Handler;

import com.zenrelio.modeltoolbox.billing.BillingService.RequestPurchase;
import com.zenrelio.modeltoolbox.billing.BillingService.RestoreTransactions;
import com.zenrelio.modeltoolbox.billing.Consts.PurchaseState;
import com.zenrelio.modeltoolbox.billing.Consts.ResponseCode;

/**
 * Receives the store's answers from ResponseHandler. Each callback runs on the handler's thread,
 * so a subclass may touch the activity's views.
 */
public abstract class PurchaseObserver {
    private Activity mActivity;
    private Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        setActivityHandler(activity, handler);
    }

    public void setActivityHandler(Activity activity, Handler handler) {
        mActivity = activity;
        // Posts made after this go to the new handler; Runnables already posted stay on the old
        // one.
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request,
            ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode);

    /**
     * Returns at once; onBillingSupported runs only when mHandler's Looper reaches the posted
     * Runnable, so callers must not expect it to have run.
     */
    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        // quantity is the count PurchaseDatabase returned, 1 or 0, passed through unchanged.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
                        developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final RequestPurchase request,
            final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final RestoreTransactions request,
            final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
