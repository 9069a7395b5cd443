/*
 * Shared base for the app's screens. In onCreate it makes a main-thread Handler, looks up
 * View.setRotation by reflection, and binds the BillingHelper singleton with this activity as
 * listener; onStart then starts billing with that same Handler. Static helpers build timestamped
 * IMG_/VID_ files in the public Pictures/ModelToolBox folder and decode bitmaps scaled down with
 * inSampleSize. setSampledBitmapFromThread decodes on a worker thread and posts the result back
 * through the Handler. getPosesPurchased reads the helper's owned-item set, so it reports false
 * until that set has been filled.
 */
package com.zenrelio.modeltoolbox;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public abstract class BaseActivity extends SherlockActivity implements BillingHelper.BillingListener {
  private final static String LOG_TAG = "BaseActivity";
  
  private Handler mHandler;
  private Method mRotateView;
  private BillingHelper mBillingHelper;

  public static final int MEDIA_TYPE_IMAGE = 1;
  public static final int MEDIA_TYPE_VIDEO = 2;
  
  protected static final String POSE_PACK = "com.zenrelio.modeltoolbox.poses";
  protected static final String POSES_PURCHASED = "poses_purchased";
  
  protected static final String PREFS_NAME = "MTBPrefs";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Made in onCreate, which runs on the main thread, so anything posted to it runs on the UI
    // thread. It must exist before the billing init below, which receives it through getHandler.
    mHandler = new Handler();

    initCompat();
    
    mBillingHelper = BillingHelper.instance;
    mBillingHelper.init(this, getHandler(), this);
  }

  /**
   * Reads BillingHelper's shared owned-item set, which starts empty and is filled asynchronously
   * after start, so an early call returns false even for an owner.
   */
  public boolean getPosesPurchased() {
    Set<String> ownedItems = mBillingHelper.getOwnedItems();
    return ownedItems.contains(POSE_PACK);
  }
  
  @Override
  public void onPurchase() {
      
  }
  
  @Override 
  protected void onStart() {
    super.onStart();
    mBillingHelper.start(this, getHandler());
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  /**
   * With the reflected setRotation the view gets an absolute rotation of degrees. Reflection
   * errors are printed and otherwise ignored, leaving the view as it was.
   */
  public void rotateView(View v, float degrees) {
    try {
      if (mRotateView != null) {
        mRotateView.invoke(v, degrees);
      }
      else {
        // The angle is not used here; the fixed R.anim.rotate animation decides the rotation.
        compatRotateView(v, degrees);
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }
  
  public void compatRotateView(View v, float degrees) {
    Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
    v.startAnimation(rotateAnimation);
  }
  
  /**
   * getMethod throws NoSuchMethodException on platforms whose View lacks setRotation. The null it
   * leaves routes rotateView to the animation fallback.
   */
  protected void initCompat() {
    try {
      mRotateView = View.class.getMethod("setRotation", float.class);
    } catch (NoSuchMethodException nsme) {
      mRotateView = null;
    }
  }
  
  /**
   * Wraps the file chosen by getOutputMediaFile, which is null for an unknown type or a folder
   * that cannot be made.
   */
  public static Uri getOutputMediaFileUri(int type) {
    return Uri.fromFile(getOutputMediaFile(type));
  }
  
  /**
   * Storage folder for all media.
   */
  public static File getMediaStorageDir() {
    File mediaStorageDir = new File(
      Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "ModelToolBox");
    
    // The folder is made only when it is absent. A failed mkdirs returns null, and every caller of
    // this method has to handle that.
    if (! mediaStorageDir.exists()) {
      if (! mediaStorageDir.mkdirs()){
        Log.d(LOG_TAG, "failed to create mediadirectory");
        return null;
      }
    }
    
    return mediaStorageDir;
  }
  
  /** Create a file for saving an image or video, or null without a storage folder */
  public static File getOutputMediaFile(int type){
    // Create a media file name
    File mediaStorageDir = getMediaStorageDir();
    if (mediaStorageDir == null) {
      return null;
    }
    // The name has one-second resolution, so two captures of the same type within one second get
    // the same path.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    File mediaFile;
    if (type == MEDIA_TYPE_IMAGE){
      mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                           "IMG_"+ timeStamp + ".jpg");
    } else if(type == MEDIA_TYPE_VIDEO) {
      mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                           "VID_"+ timeStamp + ".mp4");
    } else {
      return null;
    }

    return mediaFile;
  }
  
  /**
   * Picks a power-free integer divisor from the shorter side. Example: a 3264x2448 image with a
   * 200x200 request gives 2448/200 = 12.24, rounded to 12. A side smaller than half the request
   * can round to 0, which Android treats as 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options opt, int reqWidth, 
                                          int reqHeight) {
    // Raw height and width of image
    final int height = opt.outHeight;
    final int width = opt.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      // Use the ratio of the shorter side as inSampleSize value.
      if (width > height) {
        inSampleSize = Math.round((float) height / (float) reqHeight);
      } else {
        inSampleSize = Math.round((float) width / (float) reqWidth);
      }
    }

    return inSampleSize;
  }

  
  public static Bitmap decodeSampledBitmapFromPath(String imagePath,
                                                   int reqWidth, int reqHeight) {
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // A bounds-only decode fills outWidth and outHeight without allocating pixels;
    // calculateInSampleSize reads those fields.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(imagePath, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(imagePath, options);
  }
  
  /**
   * The decode runs off the UI thread. The view is updated through mHandler because views may only
   * be touched on the main thread.
   */
  public void setSampledBitmapFromThread(final ImageView imgView,
                                         final String imagePath,
                                         final int width, final int height,
                                         final boolean rotate) {

    new Thread(new Runnable() {
      @Override
      public void run() {
        final Bitmap b = decodeSampledBitmapFromPath(imagePath, width, height);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            imgView.setImageBitmap(b);
          }
        });
      }
    }).start();
  }
  
  /**
   * Small and normal screens use 75dp, larger ones 200dp, converted to pixels and truncated.
   * Example: at density 2.0, 75dp gives 150px.
   */
  public int getThumbSize() {    
    int sizeInDP = 200; //large
    switch(getResources().getConfiguration().screenLayout
           & Configuration.SCREENLAYOUT_SIZE_MASK) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        sizeInDP = 75;
        break;
    }
    
    int size = (int)TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, sizeInDP, getResources().getDisplayMetrics());
    
    return size;
  }
  
  public Handler getHandler() {
    return mHandler;
  }
  
  public BillingHelper getBillingHelper() {
    return mBillingHelper;
  }
  
  /**
   * The image travels as the EXTRA_STREAM uri in an ACTION_SEND intent ready for a chooser.
   */
  protected Intent createShareIntent(Uri uri) {
    Intent s = new Intent(Intent.ACTION_SEND);
    s.setType("image/plain");
    s.putExtra(Intent.EXTRA_TITLE, "ModelToolBox");
    s.putExtra(Intent.EXTRA_STREAM, uri);
    return s;
  }
  
}
