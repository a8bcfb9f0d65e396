/*
 * Starts the app the way a launcher would, by resolving the package's launch intent from the
 * manifest and building that activity. It then prints every non-empty text on screen and renders
 * the window to a PNG. Native graphics mode and a fixed 411 by 891 dp screen give a real drawing
 * and a repeatable layout.
 */
package dev.dan.androidsubsystem;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher activity as Android would, prints its texts and
 * buttons and saves target/screenshot.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
  @Test
  public void start() throws Exception {
    var context = RuntimeEnvironment.getApplication();
    var launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // asSubclass fails fast if the manifest's launcher is not an Activity.
    var type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    View screen = Robolectric.buildActivity(type, launch).setup().get().getWindow().getDecorView();
    print(screen);
    // Uses the decor view's laid-out size; createBitmap throws if either dimension is zero.
    var bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (var output = new FileOutputStream("target/screenshot.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("Screenshot: target/screenshot.png");
  }

  /**
   * Walks the view tree depth first and prints buttons in brackets; the Button check sits inside
   * the TextView branch because Button extends TextView.
   */
  private static void print(View view) {
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println((view instanceof Button ? "[" : "") + ((TextView) view).getText()
          + (view instanceof Button ? "]" : ""));
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        print(((ViewGroup) view).getChildAt(index));
      }
    }
  }
}
