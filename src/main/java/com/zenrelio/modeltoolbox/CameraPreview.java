/*
 * Connects a SurfaceView's surface to a Camera preview. The view registers itself as its holder's
 * callback. Creating the surface attaches the holder and starts the preview, and a surface change
 * stops the preview and attaches it again. mCamera must be non-null by the first callback, and
 * setCamera only swaps the camera that later callbacks use.
 */
package com.zenrelio.modeltoolbox;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. Once the surface exists it is handed to the camera and the preview
 * starts; a change of the surface restarts it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
  private Camera mCamera;

  public CameraPreview(Context context, Camera camera) {
    super(context);
    mCamera = camera;
    getHolder().addCallback(this);
  }

  public void setCamera(Camera camera) {
    mCamera = camera;
  }

  public void surfaceCreated(SurfaceHolder holder) {
    startPreview(holder);
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    mCamera.stopPreview();
    startPreview(holder);
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    // CameraActivity releases the camera when it pauses.
  }

  private void startPreview(SurfaceHolder holder) {
    try {
      mCamera.setPreviewDisplay(holder);
      // If setPreviewDisplay throws, startPreview is skipped and the error is only printed.
      mCamera.startPreview();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
