/*
 * Robolectric tests that drive PhoneActivity, MessagesActivity and AccountActivity without a SIP
 * server, finding their views by walking the window's view tree and pressing buttons by label.
 * After a click, the next service intent the application started is taken off the shadow's queue,
 * so each click checks only the command that click sent to SipService. Dial and send-to intents
 * check how numbers are cleaned into the fields, role buttons check the RoleManager request, and
 * the last test resolves the manifest's activities, receivers and services. SipServiceTest reuses
 * fields and texts.
 */
package dev.dan.androidsubsystem.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dev.dan.androidsubsystem.BridgeActivityTest;

/** Job 18 and the commands that the SIP screens send. */
@RunWith(RobolectricTestRunner.class)
public class SipScreensTest {
  /**
   * Editable fields in depth-first order, parent before children, so index 0 is the first field in
   * the layout; tests address fields by this index.
   */
  static List<EditText> fields(Activity screen) {
    List<EditText> found = new ArrayList<>();
    for (View view : views(screen.getWindow().getDecorView())) {
      if (view instanceof EditText) found.add((EditText) view);
    }
    return found;
  }

  /** The texts of the plain text views, in order. */
  static List<String> texts(Activity screen) {
    List<String> found = new ArrayList<>();
    for (View view : views(screen.getWindow().getDecorView())) {
      // An exact class match leaves out TextView subclasses such as EditText and Button, so only
      // labels and status texts are collected.
      if (view.getClass() == TextView.class) found.add(((TextView) view).getText().toString());
    }
    return found;
  }

  /**
   * Pre-order walk: the view itself, then each child's whole subtree; a view that is not a
   * ViewGroup fails the loop test at once and gives just itself.
   */
  private static List<View> views(View view) {
    List<View> found = new ArrayList<>(List.of(view));
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
      found.addAll(views(((ViewGroup) view).getChildAt(index)));
    }
    return found;
  }

  /**
   * getNextStartedService removes the intent it returns, so this sees only intents not yet read,
   * and gives null when the click started no service, which the Save test relies on.
   */
  private static Intent click(Activity screen, String label) {
    BridgeActivityTest.button(screen, label).performClick();
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
  }

  /**
   * The role is first registered as available on the shadow RoleManager; the click must then start
   * an activity for result with request code 20 carrying the role name.
   */
  private static void asksForRole(Activity screen, String label, String role) {
    shadowOf(screen.getSystemService(RoleManager.class)).addAvailableRole(role);
    BridgeActivityTest.button(screen, label).performClick();
    var request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(20, request.requestCode);
    assertEquals(role, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
  }

  @Test
  public void phoneButtonsSendTheirCommandsAndADialIntentFillsTheNumber() {
    // Spaces in the dialed number are dropped: "tel:555 0100" fills the field with "5550100";
    // setup also has to request RECORD_AUDIO.
    PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class,
        new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555 0100"))).setup().get();
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(phone).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("5550100", fields(phone).get(0).getText().toString());
    // Brackets, spaces and dashes are stripped on Call: "(12) 34-56" is sent as target "123456".
    fields(phone).get(0).setText("(12) 34-56");
    Intent call = click(phone, "Call");
    assertEquals(SipService.CALL, call.getAction());
    assertEquals("123456", call.getStringExtra("target"));
    // Pairs of button label and the SipService action its click must send.
    String[][] buttons = {{"Connect", SipService.CONNECT}, {"Answer", SipService.ANSWER},
        {"Hang up", SipService.HANGUP}, {"Mute", SipService.MUTE}, {"Disconnect", SipService.DISCONNECT}};
    for (String[] button : buttons) assertEquals(button[1], click(phone, button[0]).getAction());
    // Account opens AccountActivity directly instead of sending a service command.
    BridgeActivityTest.button(phone, "Account").performClick();
    assertEquals(AccountActivity.class.getName(),
        shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
    asksForRole(phone, "Make default phone app", RoleManager.ROLE_DIALER);
  }

  @Test
  public void messagesSendToTheSendToAddressAndAskForTheSmsRole() {
    // The plus sign is kept while the space and dash go: "smsto:+1 555-0100" becomes "+15550100".
    MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class,
        new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+1 555-0100"))).setup().get();
    assertEquals("+15550100", fields(screen).get(0).getText().toString());
    // Field 0 is the address and field 1 the message body.
    fields(screen).get(1).setText("Hello");
    Intent send = click(screen, "Send");
    assertEquals(SipService.SEND, send.getAction());
    assertEquals("+15550100", send.getStringExtra("target"));
    assertEquals("Hello", send.getStringExtra("body"));
    assertEquals(SipService.CONNECT, click(screen, "Connect").getAction());
    asksForRole(screen, "Make default SMS app", RoleManager.ROLE_SMS);
  }

  @Test
  public void accountScreenFillsFromTheSavedAccountAndRefusesAnInvalidOne() throws Exception {
    // The account is saved before the screen is built so that it fills its fields from the store;
    // the TLS flag (true here) has no text field, so six texts are expected.
    var store = new AccountStore(RuntimeEnvironment.getApplication());
    store.save(new SipClient.Config("sip.example.test", 5061, true, "example.test", "alice", "pw", "Alice"));
    AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
    List<String> shown = new ArrayList<>();
    for (EditText field : fields(screen)) shown.add(field.getText().toString());
    assertEquals(List.of("sip.example.test", "5061", "example.test", "alice", "pw", "Alice"), shown);

    // Field 3 is the username; the space makes the account invalid, so Save starts no service,
    // shows a toast and leaves the stored username as "alice".
    fields(screen).get(3).setText("alice smith");
    assertNull(click(screen, "Save"));
    assertEquals("Invalid SIP account", ShadowToast.getTextOfLatestToast());
    assertEquals("alice", store.load().username);
  }

  @Test
  public void manifestCarriesWhatTheDefaultAppRolesNeed() {
    var packages = RuntimeEnvironment.getApplication().getPackageManager();
    // Each row is an action, an optional data URI and the activity that must handle it inside this
    // package.
    String[][] activities = {{Intent.ACTION_DIAL, null, PhoneActivity.class.getName()},
        {Intent.ACTION_DIAL, "tel:5550100", PhoneActivity.class.getName()},
        {Intent.ACTION_SENDTO, "sms:5550100", MessagesActivity.class.getName()},
        {Intent.ACTION_SENDTO, "smsto:5550100", MessagesActivity.class.getName()}};
    for (String[] activity : activities) {
      Intent intent = new Intent(activity[0]).setPackage("dev.dan.androidsubsystem");
      if (activity[1] != null) intent.setData(Uri.parse(activity[1]));
      assertEquals(activity[2], packages.resolveActivity(intent, 0).activityInfo.name);
    }
    // The SMS and WAP push delivery receivers must each be guarded by the matching broadcast
    // permission.
    var sms = packages.queryBroadcastReceivers(
        new Intent("android.provider.Telephony.SMS_DELIVER").setPackage("dev.dan.androidsubsystem"), 0);
    assertEquals(Manifest.permission.BROADCAST_SMS, sms.get(0).activityInfo.permission);
    var wap = packages.queryBroadcastReceivers(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
        .setDataAndType(null, "application/vnd.wap.mms-message").setPackage("dev.dan.androidsubsystem"), 0);
    assertEquals(Manifest.permission.BROADCAST_WAP_PUSH, wap.get(0).activityInfo.permission);
    // GET_META_DATA is needed for metaData to be filled; without it the getBoolean call below
    // would have no bundle to read.
    var inCall = packages.resolveService(new Intent("android.telecom.InCallService")
        .setPackage("dev.dan.androidsubsystem"), PackageManager.GET_META_DATA).serviceInfo;
    assertEquals(Manifest.permission.BIND_INCALL_SERVICE, inCall.permission);
    assertTrue(inCall.metaData.getBoolean("android.telecom.IN_CALL_SERVICE_UI"));
    var respond = packages.resolveService(new Intent("android.intent.action.RESPOND_VIA_MESSAGE",
        Uri.parse("smsto:5550100")).setPackage("dev.dan.androidsubsystem"), 0).serviceInfo;
    assertEquals(Manifest.permission.SEND_RESPOND_VIA_MESSAGE, respond.permission);
  }
}
