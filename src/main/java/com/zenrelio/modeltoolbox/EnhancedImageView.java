/*
 * An ImageView subclass with only the context constructor, adding no behaviour of its own.
 */
package com.zenrelio.modeltoolbox;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView of the saved-pictures gallery, which CameraImageActivity turns by 90 degrees.
 */
public class EnhancedImageView extends ImageView {
  public EnhancedImageView(Context context) {
    super(context);
  }
}
