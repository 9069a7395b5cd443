/*
 * Static hub between BillingService's callbacks and the app's single PurchaseObserver. Response
 * codes and billing-supported answers are forwarded only while an observer is registered, and are
 * otherwise dropped. Purchase state changes are first written to PurchaseDatabase on a new thread
 * and then forwarded. Every read of sPurchaseObserver is under the class lock, so register and
 * unregister can't race a forward.
 */
package com.zenrelio.modeltoolbox.billing;

import android.content.Context;

import com.zenrelio.modeltoolbox.billing.BillingService.RequestPurchase;
import com.zenrelio.modeltoolbox.billing.BillingService.RestoreTransactions;
import com.zenrelio.modeltoolbox.billing.Consts.PurchaseState;
import com.zenrelio.modeltoolbox.billing.Consts.ResponseCode;

/**
 * Hands the store's answers from BillingService to the one registered PurchaseObserver. Purchase
 * state changes are recorded in PurchaseDatabase first, even when no observer is registered.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        // Replaces any previous observer, so only one receives answers at a time.
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    public static synchronized void responseCodeReceived(RequestPurchase request,
            ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(RestoreTransactions request,
            ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }

    /**
     * Records the change off the UI thread, then posts it to the observer.
     */
    public static void purchaseResponse(final Context context, final PurchaseState purchaseState,
            final String productId, final long purchaseTime, final String developerPayload) {
        // A new thread per change keeps the SQLite write off the caller's thread. Several changes
        // may write at the same time, each through its own PurchaseDatabase.
        new Thread(new Runnable() {
            public void run() {
                PurchaseDatabase db = new PurchaseDatabase(context);
                int quantity = db.updatePurchase(productId, purchaseState);
                db.close();

                // The same lock as the static synchronized methods, so the observer that is
                // checked is the one that gets the post.
                synchronized (ResponseHandler.class) {
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId,
                                quantity, purchaseTime, developerPayload);
                    }
                }
            }
        }).start();
    }
}
