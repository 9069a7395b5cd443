/*
 * Full-screen camera with a pose silhouette overlaid. One touch button drives a state machine, and
 * the state's number also sets the button's image level. Autofocus results move FOCUSING to
 * FOCUSED or back to PREVIEW. A release when focused plays a click and takes a picture, which
 * pictureCallback writes to the media folder and scans, leaving the view FROZEN until the next
 * release restarts the preview. The camera is opened in onCreate and onResume and released in
 * onPause; onResume hands the current instance to CameraPreview and resets the state to PREVIEW.
 */
package com.zenrelio.modeltoolbox;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends BaseActivity {
  private static String TAG = "CameraActivity";

  private Camera camera;
  private CameraPreview preview;
  private ImageView btnCamera;
  private ImageView focus;
  private int mState = CameraStates.PREVIEW;

  private SoundPool mSoundPool;
  private int mClickSoundId;
  private int mFocusSoundId;

  // Keep track of view/state
  static class CameraStates {
    /**
     * The values double as drawable levels for btnCamera in setState, so they must match the
     * levels of its level-list image.
     */
    public static final int PREVIEW = 0;
    public static final int FOCUSING = 1;
    public static final int FOCUSED = 2;
    public static final int FROZEN = 3;
    public static final int CAPTURING = 4;
  }

  /**
   * takePicture stops the preview, which is why the state becomes FROZEN here. The toast reports
   * the file name, or that the picture could not be saved.
   */
  private PictureCallback pictureCallback = new PictureCallback() {
      public void onPictureTaken(byte[] data, Camera camera) {
        ContentValues cv = new ContentValues();
        cv.put(Images.Media.TITLE, "ModelToolBox");
        cv.put(Images.Media.DESCRIPTION, "ModelToolBox");

        // A null file is turned into FileNotFoundException, so both failure paths fall through
        // with the "Image not saved" message.
        File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        String message = "Image not saved";
        try {
          if (pictureFile == null) {
            throw new FileNotFoundException("no media storage folder");
          }
          FileOutputStream fos = new FileOutputStream(pictureFile);
          try {
            fos.write(data);
          } finally {
            fos.close();
          }

          // Scanning registers the saved JPEG with the media store so galleries can find it.
          mediaScan(pictureFile);
          message = "Image saved: "+pictureFile.getName();
        }
        catch (FileNotFoundException e) { } 
        catch (IOException e) { }

        Toast.makeText(CameraActivity.this, message, Toast.LENGTH_LONG).show();

        setState(CameraStates.FROZEN);
      }
  };

  private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
      @Override
      public void onAutoFocus(boolean success, Camera camera) {
        if(success) {
          setState(CameraStates.FOCUSED);
        } else {
          setState(CameraStates.PREVIEW);
        }
      }
  };

  /**
   * A null MIME type lets the scanner infer it from the .jpg extension, and no completion callback
   * is used.
   */
  private void mediaScan(File f) {
    MediaScannerConnection.scanFile(
      this, new String[] { f.getAbsolutePath() }, null, null);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera);

    // finish does not return from onCreate, so the setup below still runs.
    if(!checkCameraHardware()) {
      Toast.makeText(this, "No camera found", Toast.LENGTH_LONG).show();
      finish();
    }

    // Up to two sounds can play at once; both are loaded here and later played by id from the
    // touch handler and setState.
    mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
    mClickSoundId = mSoundPool.load(this, R.raw.camera_click, 1);
    mFocusSoundId = mSoundPool.load(this, R.raw.camera_focus, 1);

    // The overlay is decoded from the file path given in the "silhouette" extra.
    String silhouette = getIntent().getStringExtra("silhouette");
    ImageView sil = (ImageView)findViewById(R.id.poseView);
    sil.setImageBitmap(BitmapFactory.decodeFile(silhouette));

    openCamera();

    preview = new CameraPreview(this, camera);

    FrameLayout camFrame = (FrameLayout)findViewById(R.id.cameraView);
    camFrame.addView(preview);

    focus = (ImageView)findViewById(R.id.focusView);

    btnCamera = (ImageView)findViewById(R.id.btnCamera);
    btnCamera.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          // Press in PREVIEW starts focusing. Release while focusing abandons it. Release once
          // focused takes the picture, and touches are ignored until it arrives. Release while
          // frozen resumes the preview.
          switch(getState()) {
            case CameraStates.PREVIEW:
              if(event.getAction() == MotionEvent.ACTION_DOWN) {
                setState(CameraStates.FOCUSING);
                camera.autoFocus(autoFocusCallback);
              }
              break;

            case CameraStates.FOCUSING:
              if(event.getAction() == MotionEvent.ACTION_UP) {
                setState(CameraStates.PREVIEW);
              }
              break;

            case CameraStates.FOCUSED:
              if(event.getAction() == MotionEvent.ACTION_UP) {
                mSoundPool.play(mClickSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                setState(CameraStates.CAPTURING);
                camera.takePicture(null, null, pictureCallback);
              }
              break;

            case CameraStates.FROZEN:
              if(event.getAction() == MotionEvent.ACTION_UP) {
                setState(CameraStates.PREVIEW);
              }
              break;
          }

          // Consuming every event keeps the ACTION_UP that follows each ACTION_DOWN coming to this
          // listener.
          return true;
        }
      });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mSoundPool.release();
    mSoundPool = null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.camera, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retval = true;
    switch (item.getItemId()) {
      case R.id.actionBrowse:
        Intent i = new Intent().setClass(CameraActivity.this, 
                                         CameraImageActivity.class);
        startActivity(i);
        break;

      default:
        retval = super.onOptionsItemSelected(item);
        break;
    }

    return retval;
  }

  /**
   * Updates the button and focus images, plays the focus sound on FOCUSED, and for PREVIEW cancels
   * any autofocus and restarts the preview. mState is assigned last, so the FROZEN check still
   * sees the previous state.
   */
  private void setState(int state) {
    btnCamera.setImageLevel(state);

    if(state == CameraStates.FOCUSED) {
      focus.setImageLevel(1);
      mSoundPool.play(mFocusSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
    } else {
      focus.setImageLevel(0);
    }

    if(state == CameraStates.PREVIEW) {
      try {
        // A RuntimeException here is ignored, so returning to PREVIEW still proceeds.
        camera.cancelAutoFocus();
      } catch(RuntimeException e) {
      }

      // The preview is restarted only when leaving FROZEN, because takePicture stopped it.
      if(mState == CameraStates.FROZEN) {
        camera.startPreview();
      }
    }

    mState = state;
  }

  private int getState() {
    return mState;
  }

  /**
   * Rotates the display 90 degrees and asks for autofocus with a 640x480 preview. Any exception is
   * swallowed; if Camera.open itself failed, the field keeps its previous value, which is null
   * after onPause.
   */
  private void openCamera() {
    try {
      camera = Camera.open();
      camera.setDisplayOrientation(90);

      Camera.Parameters params = camera.getParameters();
      params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
      params.setPreviewSize(640, 480);
      camera.setParameters(params);
    } catch(Exception e) {}
  }

  protected void onPause() {
    super.onPause();
    // The camera is released whenever the activity pauses, so other apps can open it; onResume
    // reopens it.
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  protected void onResume() {
    super.onResume();

    openCamera();
    // Opening fails while another app holds the camera.
    if (camera == null) {
      Toast.makeText(this, "Camera not available", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    preview.setCamera(camera);
    // Resets to PREVIEW. If the activity paused while FROZEN, this also restarts the preview on
    // the new camera.
    setState(CameraStates.PREVIEW);
  }

  /**
   * FEATURE_CAMERA covers the back-facing camera, which is the one Camera.open() returns.
   */
  private boolean checkCameraHardware() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
  }

}
