/*
 * Input method that never shows a keyboard and lets package code type text into the focused field.
 * The live service is kept in a static volatile field, set on create and cleared on destroy only
 * if it still points here.
 */
package dev.dan.androidsubsystem;

import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputConnection;

/** Input method without an input view that commits text sent from the desktop bridge. */
public final class BridgeIme extends InputMethodService {
  private static volatile BridgeIme active;

  @Override
  public void onCreate() {
    super.onCreate();
    active = this;
  }

  @Override
  public void onDestroy() {
    if (active == this) active = null;
    super.onDestroy();
  }

  @Override
  public boolean onEvaluateInputViewShown() {
    return false;
  }

  static boolean commit(String text) {
    var service = active;
    if (service == null || service.getCurrentInputConnection() == null) return false;
    // Returning true means the commit was posted to the main thread, not that it landed; the
    // connection is read again inside because it can vanish meanwhile.
    new Handler(Looper.getMainLooper())
        .post(
            () -> {
              InputConnection input = service.getCurrentInputConnection();
              if (input != null) input.commitText(text, 1);
            });
    return true;
  }
}
