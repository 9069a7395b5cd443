/*
 * Robolectric tests that drive the app from its launcher entry through the home screen, the
 * first-start copy of pose files into the app's files directory, the pose grid of a category, the
 * gallery opened from a thumbnail, and the Terms and About pages. Each test starts activities
 * through AppTestCase helpers and then checks views, toasts and files. The unpack tests need a
 * files directory with no unpacked poses at first start, since they expect the initializing toast.
 */
package com.zenrelio.modeltoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The home screen, unpacking, browsing, the pose gallery, Terms and About. */
public class HomeTest extends AppTestCase {
  @Test
  public void launcherShowsHomeWithCategoriesAndPurchase() {
    // Resolving a launcher intent limited to the app's package checks that the manifest makes
    // MainActivity the launcher entry, not only that it can be started.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);

    MainActivity main = startMain();
    ImageView bg = (ImageView) main.findViewById(R.id.bg);
    // getCreatedFromResId tells which resource the drawable was built from, so a wrong background
    // fails even though some image is shown.
    assertEquals(R.drawable.bg_home, shadowOf(bg.getDrawable()).getCreatedFromResId());
    for (int id : new int[] {R.id.btnLying, R.id.btnSitting, R.id.btnStanding, R.id.btnPurchase}) {
      assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }
  }

  @Test
  public void firstStartUnpacksPosesAndLaterStartsSkipIt() {
    startMain();
    assertTrue(ShadowToast.showedToast("Initializing poses ..."));
    // One unpacked file under files/poses is checked as proof that the copy ran.
    assertTrue(new File(app.getFilesDir(), "poses/standing/silhouettes/7.png").isFile());

    // Clearing the recorded toasts lets the assertion below see only the second start; without it
    // the first start's toast would still match.
    ShadowToast.reset();
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(View.VISIBLE, again.findViewById(R.id.btnLying).getVisibility());
    assertFalse(ShadowToast.showedToast("Initializing poses ..."));
  }

  @Test
  public void failedUnpackIsRetriedAtNextStart() {
    // A directory sitting where the unpack must write a file makes that write fail, so the first
    // start leaves the unpack incomplete.
    File blocker = new File(app.getFilesDir(), "poses/lying/images/1.jpg");
    assertTrue(blocker.mkdirs());
    startMain();
    // delete succeeds here because mkdirs left the directory empty; with the path free, the next
    // start's toast and the regular file show the unpack was retried rather than recorded as done.
    assertTrue(blocker.delete());

    ShadowToast.reset();
    startMain();
    assertTrue(ShadowToast.showedToast("Initializing poses ..."));
    assertTrue(blocker.isFile());
  }

  @Test
  public void categoryShowsFivePosesAndBuyThumbnailUnpaid() {
    BrowseActivity browse = open(startMain(), R.id.btnSitting, BrowseActivity.class);
    Adapter poses = ((GridView) browse.findViewById(R.id.poseGrid)).getAdapter();
    // Six entries: the five real poses, then one dummy at the end, the buy thumbnail shown while
    // unpaid.
    assertEquals(6, poses.getCount());
    for (int i = 0; i < 5; ++i) {
      assertFalse(((PoseManager.Pose) poses.getItem(i)).isDummy());
    }
    assertTrue(((PoseManager.Pose) poses.getItem(5)).isDummy());
    // Paths are absolute under the files directory and numbered from 1, so position 0 gives 1.jpg.
    assertEquals(app.getFilesDir() + "/poses/sitting/thumbs/1.jpg",
        ((PoseManager.Pose) poses.getItem(0)).getThumb());
  }

  @Test
  public void thumbnailOpensPoseGalleryAtItsPosition() {
    BrowseActivity browse = open(startMain(), R.id.btnStanding, BrowseActivity.class);
    GridView grid = (GridView) browse.findViewById(R.id.poseGrid);
    // Clicking position 2, the third thumbnail, must select standing image 3.jpg; the gallery
    // holds only the five real poses, without the dummy.
    grid.performItemClick(null, 2, 0);

    Gallery gallery = (Gallery) start(browse, ImageActivity.class).findViewById(R.id.gallery);
    assertEquals(5, gallery.getCount());
    assertEquals(app.getFilesDir() + "/poses/standing/images/3.jpg",
        ((PoseManager.Pose) gallery.getSelectedItem()).getImage());
  }

  @Test
  public void termsAndAboutLoadTheirPages() {
    MainActivity main = startMain();
    selectMenuItem(main, R.id.actionTerms);
    assertTrue(page(start(main, ContentActivity.class)).contains("Terms of use"));
    selectMenuItem(main, R.id.actionAbout);
    assertTrue(page(start(main, ContentActivity.class)).contains("About ModelToolBox"));
  }

  private static String page(ContentActivity content) {
    ShadowWebView webView = shadowOf((WebView) content.findViewById(R.id.contentView));
    // The page reaches the WebView through loadData, possibly after the activity has started, so
    // the test waits until the shadow has recorded data.
    await(() -> webView.getLastLoadData() != null);
    return webView.getLastLoadData().data;
  }
}
