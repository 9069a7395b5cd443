/*
 * Base for the app's Robolectric tests. Before each test it fetches the application, makes a fresh
 * MarketBillingService and resets BillingHelper. Helpers launch MainActivity from a launcher
 * intent, follow clicks to the activity they started, pick action bar items, search view trees by
 * type, and pump the main looper while background threads finish. A test calls bindStore before
 * startMain when it wants the store to answer.
 */
package com.zenrelio.modeltoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ActionMenuView;

import com.android.vending.billing.MarketBillingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Starts the app's screens under Robolectric the way the phone would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  protected Application app;
  protected MarketBillingService store;

  @Before
  public void newProcess() throws Exception {
    app = RuntimeEnvironment.getApplication();
    store = new MarketBillingService();
    // Robolectric keeps static fields from one test to the next: start the process-wide
    // BillingHelper afresh, as a new process would.
    BillingHelper fresh = new BillingHelper();
    // Copies each instance field of a new BillingHelper into the shared instance and leaves static
    // fields, including instance itself, untouched. The object other code holds keeps its identity
    // but loses the previous test's state.
    for (Field field : BillingHelper.class.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        field.setAccessible(true);
        field.set(BillingHelper.instance, field.get(fresh));
      }
    }
  }

  /** Hands the store stand-in's binder to the app's bindService. */
  protected void bindStore() {
    // bindService for that component then connects to this binder; without this call the binding
    // gets a null binder, as BillingTest notes.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "MarketBillingService"), store.getBinder());
  }

  /** Starts the home screen from the launcher and waits for the poses to be unpacked. */
  protected MainActivity startMain() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    View lying = main.findViewById(R.id.btnLying);
    await(() -> lying.getVisibility() == View.VISIBLE);
    return main;
  }

  /** Clicks a view and starts the screen that the click asked for. */
  protected static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
    from.findViewById(viewId).performClick();
    return start(from, type);
  }

  protected static <T extends Activity> T start(Activity from, Class<T> type) {
    Intent next = shadowOf(from).getNextStartedActivity();
    // Fails the test if the last started activity is of another class; the Intent is consumed, so
    // each call reads the next one.
    assertEquals(type.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(type, next).setup().get();
  }

  /** Selects an action bar item through the real menu that the framework made. */
  protected static void selectMenuItem(Activity activity, int itemId) {
    ActionMenuView menuView = find(activity.getWindow().getDecorView(), ActionMenuView.class);
    // Going through the menu the framework inflated also checks that the item exists, since
    // findItem returns null for an unknown id.
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuView.getMenu().findItem(itemId));
  }

  /**
   * Depth-first in child order: it checks the view itself first, returns the first match, and
   * returns null if there is none.
   */
  protected static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); ++i) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Runs the UI thread's queue until done holds, while worker threads finish and post back. */
  protected static void await(BooleanSupplier done) {
    // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s, before failing; await(() -> true)
    // runs the queue once and returns.
    for (int i = 0; i < 500; ++i) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("timed out");
  }
}
