/*
 * Exercises CameraActivity, CameraImageActivity and BaseActivity under Robolectric, with a shadow
 * camera, sound pool, toasts and media scanner. The main test walks the shutter through a failed
 * and then a successful focus, a capture and a return to preview. It then checks that the camera
 * is released on pause and reopened on resume. Other tests cover an unwritable picture folder, a
 * device without a camera, listing and sharing saved pictures, and the sample size calculation;
 * private helpers reach pose screens, private fields and the share intent.
 */
package com.zenrelio.modeltoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The camera with the silhouette, the saved pictures and sharing, sampled decoding. */
public class CameraTest extends AppTestCase {
  @Test
  public void shutterFocusesSavesPictureAndResumesPreview() throws Exception {
    // Without this feature CameraActivity finishes at once, as noCameraToastsAndFinishes shows.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ImageActivity pose = openPose();
    selectMenuItem(pose, R.id.actionCamera);
    Intent next = shadowOf(pose).getNextStartedActivity();
    // Grid position 1 in openPose is the second pose, hence 2.png in the lying silhouettes folder
    // under the app's files.
    assertEquals(app.getFilesDir() + "/poses/lying/silhouettes/2.png",
        next.getStringExtra("silhouette"));
    ActivityController<CameraActivity> controller =
        Robolectric.buildActivity(CameraActivity.class, next).setup();
    CameraActivity screen = controller.get();
    assertNotNull(((ImageView) screen.findViewById(R.id.poseView)).getDrawable());
    Camera camera = (Camera) field(screen, "camera");
    CameraPreview preview = find(screen.findViewById(R.id.cameraView), CameraPreview.class);
    // The test calls surfaceCreated itself, which hands the holder to the camera and starts its
    // preview.
    preview.surfaceCreated(preview.getHolder());
    assertTrue(shadowOf(camera).isPreviewing());

    ImageView shutter = (ImageView) screen.findViewById(R.id.btnCamera);
    ImageView focus = (ImageView) screen.findViewById(R.id.focusView);
    touch(shutter, MotionEvent.ACTION_DOWN);
    // The shutter drawable's level carries the CameraStates value: pressing starts autofocus, and
    // a failed focus drops back to PREVIEW.
    assertEquals(CameraActivity.CameraStates.FOCUSING, shutter.getDrawable().getLevel());
    shadowOf(camera).invokeAutoFocusCallback(false, camera);
    assertEquals(CameraActivity.CameraStates.PREVIEW, shutter.getDrawable().getLevel());

    touch(shutter, MotionEvent.ACTION_DOWN);
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    // A successful focus sets FOCUSED, lights the focus view at level 1 and plays the focus sound.
    assertEquals(CameraActivity.CameraStates.FOCUSED, shutter.getDrawable().getLevel());
    assertEquals(1, focus.getDrawable().getLevel());
    assertTrue(shadowOf((SoundPool) field(screen, "mSoundPool")).wasResourcePlayed(R.raw.camera_focus));

    touch(shutter, MotionEvent.ACTION_UP);
    // Releasing after focus takes the picture and freezes the preview. The toast carries the saved
    // file name, IMG_ followed by eight digits, an underscore, six digits and .jpg.
    assertEquals(CameraActivity.CameraStates.FROZEN, shutter.getDrawable().getLevel());
    String saved = ShadowToast.getTextOfLatestToast().toString().replace("Image saved: ", "");
    assertTrue(saved.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
    File picture = new File(BaseActivity.getMediaStorageDir(), saved);
    assertTrue(picture.isFile());
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
    // A second release leaves the frozen picture and restarts the preview.
    touch(shutter, MotionEvent.ACTION_UP);
    assertEquals(CameraActivity.CameraStates.PREVIEW, shutter.getDrawable().getLevel());
    assertTrue(shadowOf(camera).isPreviewing());

    controller.pause();
    // Pausing releases the camera, and resuming opens a new one, so the field then holds a
    // different object.
    assertTrue(shadowOf(camera).isReleased());
    controller.resume();
    assertNotSame(camera, field(screen, "camera"));
  }

  @Test
  public void pictureThatCannotBeWrittenIsNotToldSaved() throws Exception {
    File dir = BaseActivity.getMediaStorageDir();
    // Replacing the folder with a plain file of the same name makes the picture's write fail.
    assertTrue(dir.delete() && dir.createNewFile());
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).setup().get();
    Camera camera = (Camera) field(screen, "camera");
    ImageView shutter = (ImageView) screen.findViewById(R.id.btnCamera);
    touch(shutter, MotionEvent.ACTION_DOWN);
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    touch(shutter, MotionEvent.ACTION_UP);
    assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void noCameraToastsAndFinishes() {
    // Only create runs, and the activity finishes there when the camera feature is absent.
    CameraActivity screen = Robolectric.buildActivity(CameraActivity.class).create().get();
    assertTrue(ShadowToast.showedToast("No camera found"));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void savedPicturesAreListedAndSelectedOneIsShared() throws Exception {
    File dir = BaseActivity.getMediaStorageDir();
    assertTrue(new File(dir, "IMG_20240101_120000.jpg").createNewFile());
    assertTrue(new File(dir, "IMG_20240101_120001.jpg").createNewFile());
    ImageActivity pose = openPose();
    selectMenuItem(pose, R.id.actionBrowse);
    Gallery gallery = (Gallery) start(pose, CameraImageActivity.class).findViewById(R.id.gallery);
    // Compared with the folder's own listing, so every file in it counts, not just the two made
    // here.
    assertEquals(dir.listFiles().length, gallery.getCount());

    gallery.setSelection(0);
    // await idles the main looper until the gallery reports position 0, which the share intent is
    // then checked against.
    await(() -> gallery.getSelectedItemPosition() == 0);
    Intent share = shareIntent();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(Uri.fromFile((File) gallery.getItemAtPosition(0)),
        share.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void sampleSizeFollowsTheShorterSide() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.outWidth = 2000;
    options.outHeight = 1500;
    // With a 200 by 200 request the expected sizes follow the shorter side: 1500 / 200 = 7.5 gives
    // 8, and 1000 / 200 = 5 gives 5. Asking for the full 1000 by 4000 gives 1.
    assertEquals(8, BaseActivity.calculateInSampleSize(options, 200, 200));
    options.outWidth = 1000;
    options.outHeight = 4000;
    assertEquals(5, BaseActivity.calculateInSampleSize(options, 200, 200));
    assertEquals(1, BaseActivity.calculateInSampleSize(options, 1000, 4000));
  }

  /** The full-size gallery of the second lying pose, reached from the home screen. */
  private ImageActivity openPose() {
    BrowseActivity browse = open(startMain(), R.id.btnLying, BrowseActivity.class);
    ((GridView) browse.findViewById(R.id.poseGrid)).performItemClick(null, 1, 0);
    return start(browse, ImageActivity.class);
  }

  private static Object field(Object owner, String name) throws Exception {
    // getDeclaredField looks only at the object's own class, so the named field must be declared
    // by that class itself, not inherited.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void touch(ImageView view, int action) {
    // A synthetic event with zero times, zero coordinates and no meta state.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
  }

  /** ActionBarSherlock keeps the provider's share intent in its package-private chooser model. */
  private Intent shareIntent() throws Exception {
    // The class is package-private, so it is looked up by name and its methods are invoked
    // reflectively. get returns the model for the share history file, and getIntent returns the
    // share intent it holds.
    Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
    Method get = model.getMethod("get", Context.class, String.class);
    Method getIntent = model.getMethod("getIntent");
    get.setAccessible(true);
    getIntent.setAccessible(true);
    return (Intent) getIntent.invoke(get.invoke(null, app, "share_history.xml"));
  }
}
