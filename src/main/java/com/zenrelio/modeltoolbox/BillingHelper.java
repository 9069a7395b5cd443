/*
 * Process-wide singleton that wraps in-app billing. init builds the observer, service and purchase
 * database once, using the application context, and records whether billing is supported. start
 * re-points them at the current activity and Handler; when billing is supported it registers the
 * observer and, once, loads owned product ids from the database on a worker thread. Those ids are
 * merged into mOwnedItems on the Handler, and PURCHASED state changes reported to the observer add
 * to the same set; both paths then call the single current BillingListener. init must precede
 * start, because start uses the observer that init creates.
 */
package com.zenrelio.modeltoolbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.widget.Toast;

import com.zenrelio.modeltoolbox.billing.BillingService;
import com.zenrelio.modeltoolbox.billing.BillingService.RequestPurchase;
import com.zenrelio.modeltoolbox.billing.BillingService.RestoreTransactions;
import com.zenrelio.modeltoolbox.billing.Consts.PurchaseState;
import com.zenrelio.modeltoolbox.billing.Consts.ResponseCode;
import com.zenrelio.modeltoolbox.billing.PurchaseDatabase;
import com.zenrelio.modeltoolbox.billing.PurchaseObserver;
import com.zenrelio.modeltoolbox.billing.ResponseHandler;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {      
  private static final String LOG_TAG = "BillingHelper";
  private static final String LOG_TAG_PRODUCTS = "BillingHelper_Products";
  private static final String PREFS_NAME = "billing";

  private static final String DB_INITIALIZED = "db_initialized";
    
  private boolean mBillingSupported = false;
  private Set<String> mOwnedItems = new HashSet<String>();
  private boolean mOwnedItemsInitialized = false;
  
  public interface BillingListener {
    public void onPurchase();
  }
  
  /**
   * Eagerly created and shared by every activity. Only the latest listener passed to init receives
   * onPurchase.
   */
  public static final BillingHelper instance = new BillingHelper();

  private BillingHelperPurchaseObserver mBillingHelperPurchaseObserver;
  private BillingService mBillingService;
  private PurchaseDatabase mPurchaseDatabase;
  private BillingListener mBillingListener;
  
  private Activity mActivity;
  private Handler mHandler;

  private boolean mInitialized = false;
  
  /**
   * Also forwarded to the observer, so toasts and dialogs from billing responses target the
   * activity that called start most recently.
   */
  public void setActivityHandler(Activity activity, Handler handler) {
      mActivity = activity;
      mHandler = handler;
      mBillingHelperPurchaseObserver.setActivityHandler(activity, handler);
  }

  /**
   * The service and database get the application context, so they are not tied to the first
   * activity's lifetime.
   */
  private void initOnce(Activity activity, Handler handler) {
      mBillingHelperPurchaseObserver = new BillingHelperPurchaseObserver(activity, handler);
      mBillingService = new BillingService();
      mBillingService.setContext(activity.getApplicationContext());
      mPurchaseDatabase = new PurchaseDatabase(activity.getApplicationContext());

      setActivityHandler(activity, handler);
      
      // Check if billing is supported.
      ResponseHandler.register(mBillingHelperPurchaseObserver);
      mBillingSupported = mBillingService.checkBillingSupported();
      
      mInitialized = true;
  }
  
  /**
   * Only the first call builds anything; later calls from other activities just replace the
   * listener.
   */
  public void init(Activity activity, Handler handler, BillingListener b) {
      if(mInitialized == false) {
        initOnce(activity, handler);
      }

      setBillingListener(b);     
  }
  
  /**
   * mOwnedItemsInitialized turns true only when the posted merge runs, so two starts before then
   * launch two loads. Their ids merge harmlessly into the same set.
   */
  public void start(Activity activity, Handler handler) {
            
      setActivityHandler(activity, handler);
      
      if(mBillingSupported) {
          ResponseHandler.register(mBillingHelperPurchaseObserver);
          
          if(mOwnedItemsInitialized == false) {
              initializeOwnedItems();
          }
      }
  }
  
  public void stop() {
      if(mBillingHelperPurchaseObserver != null) {
        ResponseHandler.unregister(mBillingHelperPurchaseObserver);
      }
  }

  /**
   * Closes the database and unbinds the service on the shared instance. mInitialized stays true,
   * so a later init does not recreate them.
   */
  public void destroy() {
      if(mPurchaseDatabase != null) {
        mPurchaseDatabase.close();
        mBillingService.unbind();
      }
  }
  
  /**
   * Requests the given product id with an empty developer payload; the outcome arrives through the
   * observer callbacks below.
   */
  public void purchase(String sku) {
      mBillingService.requestPurchase(sku, "");
  }
  
  protected void logProductActivity(String product, String activity) {

  }
  
  public void setBillingListener(BillingListener b) {
      mBillingListener = b;
  }

  /**
   * Runs restoreTransactions until a restore answers RESULT_OK and sets the db_initialized flag in
   * the "billing" preferences. Until then, every positive support check repeats it.
   */
  private void restoreDatabase() {
      SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
      if (!initialized) {
        mBillingService.restoreTransactions();
        Toast.makeText(mActivity, "Restoring purchases...", Toast.LENGTH_SHORT).show();
      }
  }
  
  private void initializeOwnedItems() {
    new Thread(new Runnable() {
        public void run() {
            doInitializeOwnedItems();
        }
    }).start();
  }
  
  /**
   * A null cursor returns without posting, so mOwnedItemsInitialized stays false and the next
   * start tries again.
   */
  private void doInitializeOwnedItems() {
    Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
    if (cursor == null) {
        return;
    }

    final Set<String> ownedItems = new HashSet<String>();
    try {
        // The database's _id column holds the product id, for example the pose pack id.
        int productIdCol = cursor.getColumnIndexOrThrow("_id");
        while (cursor.moveToNext()) {
            String productId = cursor.getString(productIdCol);
            ownedItems.add(productId);
        }
    } finally {
        cursor.close();
    }

    // We will add the set of owned items in a new Runnable that runs on
    // the UI thread so that we don't need to synchronize access to
    // mOwnedItems.
    mHandler.post(new Runnable() {
        public void run() {
            mOwnedItems.addAll(ownedItems); 
            mOwnedItemsInitialized = true;
            
            // The listener is called even when no rows were found, so screens can refresh after
            // loading either way.
            mBillingListener.onPurchase();
        }
    });
  }
  
  public Set<String> getOwnedItems() {
    return mOwnedItems;
  }
  
  public BillingService getBillingService() { return mBillingService; }
  
  /**
   * Receives billing responses for the helper and translates them into owned-item and preference
   * updates.
   */
  private class BillingHelperPurchaseObserver extends PurchaseObserver {
    private static final String LOG_TAG = "BillingHelperPurchaseObserver";

    public BillingHelperPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        if (supported) {
            restoreDatabase();
        } else {
            // Clearing the flag stops later start calls from registering the observer and loading
            // items.
            mBillingSupported = false;
        }
    }

    @Override
    public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        if (developerPayload == null) {
            logProductActivity(itemId, purchaseState.toString());
        } else {
            logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
        }

        // Only PURCHASED changes the set; no other state removes an id from it.
        if (purchaseState == PurchaseState.PURCHASED) {
            mOwnedItems.add(itemId);
            
            mBillingListener.onPurchase();
        }
    }

    @Override
    public void onRequestPurchaseResponse(RequestPurchase request,
            ResponseCode responseCode) {
        if (responseCode == ResponseCode.RESULT_OK) {
            logProductActivity(request.mProductId, "sending purchase request");
        } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
            logProductActivity(request.mProductId, "dismissed purchase dialog");
        } else {
            logProductActivity(request.mProductId, "request purchase returned " + responseCode);
        }
    }

    @Override
    public void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode) {
        // Any other response code leaves the flag unset, so the restore is attempted again on the
        // next support check.
        if (responseCode == ResponseCode.RESULT_OK) {
            // Update the shared preferences so that we don't perform
            // a RestoreTransactions again.
            SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(DB_INITIALIZED, true);
            edit.commit();
        }
    }
  }
}
