package dev.dan.androidsubsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dev.dan.androidsubsystem.sip.PhoneActivity;

@RunWith(RobolectricTestRunner.class)
public class BridgeActivityTest {
  public static List<Button> buttons(View view) {
    List<Button> found = new ArrayList<>();
    if (view instanceof Button) found.add((Button) view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        found.addAll(buttons(((ViewGroup) view).getChildAt(index)));
      }
    }
    return found;
  }

  public static Button button(Activity activity, String label) {
    for (Button button : buttons(activity.getWindow().getDecorView())) {
      if (label.contentEquals(button.getText())) return button;
    }
    throw new AssertionError("No button " + label);
  }

  /** Job 1: the launcher entry of the manifest opens the screen with its four buttons. */
  @Test
  public void launcherShowsButtonsThatOpenTheirScreens() {
    var launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("dev.dan.androidsubsystem");
    assertNotNull(launch);
    assertEquals(BridgeActivity.class.getName(), launch.getComponent().getClassName());
    var activity = Robolectric.buildActivity(BridgeActivity.class, launch).setup().get();
    var labels = new ArrayList<String>();
    for (Button button : buttons(activity.getWindow().getDecorView())) {
      labels.add(button.getText().toString());
    }
    assertEquals(List.of("Open notification access settings", "Browse Mac files", "SIP Phone",
        "SIP Messages"), labels);

    button(activity, "Open notification access settings").performClick();
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
    button(activity, "SIP Phone").performClick();
    Intent phone = shadowOf(activity).getNextStartedActivity();
    assertEquals(PhoneActivity.class.getName(), phone.getComponent().getClassName());
  }
}
