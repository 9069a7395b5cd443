/*
 * Renders the home screen, after bindStore, into an ARGB bitmap and writes it as a PNG at
 * target/home.png, printing the absolute path.
 */
package com.zenrelio.modeltoolbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric, the host here, launches the home screen as the phone's launcher would,
 * with the store stand-in bound, and the home screen is written to target/home.png. README's start
 * command runs it; `mvn test` leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestCase {
  @Test
  public void start() throws Exception {
    bindStore();
    // NATIVE graphics mode makes draw paint real pixels; the bitmap takes the decor view's
    // laid-out size.
    View decor = startMain().getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(screen));
    File file = new File("target/home.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so Android ignores the quality value 100.
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Home screen: " + file);
  }
}
