/*
 * Drives the pose-pack purchase through the real screens, with the store binder from AppTestCase.
 * The tests cover a declined and then accepted purchase, first from the home button and then from
 * the grid's locked thumbnail. They also cover unlocking from a row already in PurchaseDatabase,
 * the one-time restore on first start, and the two ways the store can be missing.
 */
package com.zenrelio.modeltoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenrelio.modeltoolbox.billing.Consts;
import com.zenrelio.modeltoolbox.billing.Consts.PurchaseState;
import com.zenrelio.modeltoolbox.billing.PurchaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Buying the pose pack, owned items at start, restoring purchases once. */
public class BillingTest extends AppTestCase {
  @Test
  public void purchaseButtonUnlocksPosesOnlyOncePaid() {
    bindStore();
    MainActivity main = startMain();
    View purchase = main.findViewById(R.id.btnPurchase);
    purchase.performClick();
    // Runs queued work once so that an unpaid answer has arrived before the checks; the button
    // must still be visible.
    await(() -> true);
    assertEquals(View.VISIBLE, purchase.getVisibility());
    assertFalse(main.getPosesPurchased());

    store.makePaid(BaseActivity.POSE_PACK);
    purchase.performClick();
    await(() -> purchase.getVisibility() == View.GONE);
    ImageView bg = (ImageView) main.findViewById(R.id.bg);
    // The full background and seven lying poses show the unlocked state, where the unpaid grid has
    // six.
    assertEquals(R.drawable.bg_home_full, shadowOf(bg.getDrawable()).getCreatedFromResId());
    BrowseActivity browse = open(main, R.id.btnLying, BrowseActivity.class);
    assertEquals(7, ((GridView) browse.findViewById(R.id.poseGrid)).getCount());
  }

  @Test
  public void buyThumbnailRebuildsGridOncePaid() {
    bindStore();
    BrowseActivity browse = open(startMain(), R.id.btnLying, BrowseActivity.class);
    GridView grid = (GridView) browse.findViewById(R.id.poseGrid);
    // Position 5 is the last of the six cells; clicking it while unpaid leaves the grid at six.
    grid.performItemClick(null, 5, 0);
    await(() -> true);
    assertEquals(6, grid.getCount());

    store.makePaid(BaseActivity.POSE_PACK);
    grid.performItemClick(null, 5, 0);
    await(() -> grid.getCount() == 7);
    // The purchase is also recorded: the table has at least one row.
    assertTrue(new PurchaseDatabase(app).queryAllPurchasedItems().moveToFirst());
  }

  @Test
  public void recordedPurchaseUnlocksPosesAtNextStart() {
    new PurchaseDatabase(app).updatePurchase(BaseActivity.POSE_PACK, PurchaseState.PURCHASED);
    bindStore();
    MainActivity main = startMain();
    await(() -> main.findViewById(R.id.btnPurchase).getVisibility() == View.GONE);
    assertTrue(main.getPosesPurchased());
  }

  @Test
  public void firstStartRestoresPurchasesOnce() {
    store.makePaid(BaseActivity.POSE_PACK);
    bindStore();
    MainActivity main = startMain();
    await(() -> main.getPosesPurchased());
    assertTrue(ShadowToast.showedToast("Restoring purchases..."));
    // The restore leaves db_initialized set in the billing preferences.
    assertTrue(app.getSharedPreferences("billing", Context.MODE_PRIVATE)
        .getBoolean("db_initialized", false));
  }

  @Test
  public void noStoreMeansBillingUnsupportedAndNothingOwned() throws Exception {
    // Robolectric connects an unregistered service with a null binder: no store stands behind it,
    // so nothing is restored.
    MainActivity main = startMain();
    await(() -> true);
    assertFalse(main.getPosesPurchased());
    assertFalse(ShadowToast.showedToast("Restoring purchases..."));
    assertFalse(app.getSharedPreferences("billing", Context.MODE_PRIVATE)
        .getBoolean("db_initialized", false));

    // The store can't be bound at all: not even a recorded purchase is read.
    newProcess();
    shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
    new PurchaseDatabase(app).updatePurchase(BaseActivity.POSE_PACK, PurchaseState.PURCHASED);
    MainActivity refused = startMain();
    // The sleep gives any worker thread time to post before the single queue run, so a late unlock
    // would still be caught.
    Thread.sleep(200);
    await(() -> true);
    assertFalse(refused.getPosesPurchased());
  }
}
