package dev.dan.androidsubsystem.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import dev.dan.androidsubsystem.BridgeActivityTest;

/** Jobs 13 to 17 through the SIP screens and SipService, against kamailio (stubs/kamailio.cfg). */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
  /**
   * One server process is shared by every test in the class.
   */
  private static Process kamailio;
  private Application context;
  private ServiceController<SipService> service;
  /**
   * Start IDs passed to onStartCommand; this counts up across all deliveries within one test.
   */
  private int starts;
  /**
   * Every far-party client is kept here so that tearDown closes it even when a test fails halfway.
   */
  private final List<SipClient> farParties = new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception {
    // A stale pid file from an earlier run is removed before launch; the server's output and
    // errors both go to target/kamailio.log.
    File pid = new File("target/kamailio.pid").getAbsoluteFile();
    pid.delete();
    kamailio = new ProcessBuilder("kamailio", "-f", "stubs/kamailio.cfg", "-DD", "-E", "-P",
        pid.getPath())
        .redirectOutput(new File("target/kamailio.log")).redirectErrorStream(true).start();
    // Polls with a TCP connect every 50 ms until the server accepts, rethrowing the last connect
    // error after about 100 tries (roughly 5 s).
    for (int tries = 0; ; tries++) {
      try (Socket ignored = new Socket("127.0.0.1", 15060)) {
        return;
      } catch (java.io.IOException notYet) {
        if (tries > 100) throw notYet;
        Thread.sleep(50);
      }
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    kamailio.destroy();
    // Waits at most 5 s for the process to exit so that a server that hangs cannot stall the run.
    kamailio.waitFor(5, TimeUnit.SECONDS);
  }

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Grants the microphone permission that PhoneActivity requests on setup.
    shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  @After
  public void tearDown() {
    farParties.forEach(SipClient::close);
    if (service != null) service.destroy();
  }

  /**
   * An account on the local kamailio at port 15060 in domain example.test, with an empty display
   * name; the users and passwords must be ones the server accepts.
   */
  static SipClient.Config account(String user, String password) {
    return new SipClient.Config("127.0.0.1", 15060, false, "example.test", user, password, "");
  }

  /** Runs the intents that the app started for SipService, as Android would. */
  private void deliver() {
    Intent intent;
    // Drains every queued start: the first intent also creates the service, and later intents,
    // including ones sent from notifications, reuse the same instance with a rising start ID.
    while ((intent = shadowOf(context).getNextStartedService()) != null) {
      if (service == null) service = Robolectric.buildService(SipService.class, intent).create();
      service.withIntent(intent).startCommand(0, ++starts);
    }
  }

  /**
   * After this returns, the command has reached SipService, but its network effect is
   * asynchronous, so callers follow it with await.
   */
  private void click(Activity screen, String label) {
    BridgeActivityTest.button(screen, label).performClick();
    deliver();
  }

  /**
   * Checks the condition every 20 ms and fails after 10 s; the condition is tested before the
   * deadline, so one that becomes true just before it still passes.
   */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
      if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** A second SIP client as the far party, recording what it is told. */
  private static final class FarParty implements SipClient.Listener {
    /**
     * A blocking queue because SipClient calls the listener from its own threads while the test
     * thread polls.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    @Override public void onState(String state) { events.add("state " + state); }
    @Override public void onIncomingCall(String from) { events.add("incoming " + from); }
    @Override public void onCallEstablished(String address, int port, int payload) { events.add("established"); }
    @Override public void onCallEnded(String reason) { events.add("ended " + reason); }
    @Override public void onMessage(String from, String body) { events.add("message " + from + " " + body); }
    @Override public void onMessageStatus(String id, boolean accepted, String reason) { events.add("status " + reason); }

    /**
     * Skips and drops unrelated events until the wanted one arrives; each poll waits up to 10 s,
     * so the limit starts again after every event skipped, and events consumed here are gone for
     * later calls.
     */
    void expect(String event) throws InterruptedException {
      for (String next; (next = events.poll(10, TimeUnit.SECONDS)) != null; ) {
        if (next.equals(event)) return;
      }
      fail("Far party never saw " + event);
    }
  }

  /**
   * Blocks until bob has registered, so calls and messages addressed to bob can reach him.
   */
  private SipClient farParty(FarParty events) throws Exception {
    SipClient client = new SipClient(account("bob", "bob-secret"), events);
    farParties.add(client);
    client.connect();
    events.expect("state registered");
    return client;
  }

  /**
   * The account is saved before the activity is built, so Connect registers as alice.
   */
  private PhoneActivity connectedPhone() throws Exception {
    new AccountStore(context).save(account("alice", "alice-secret"));
    PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
    click(phone, "Connect");
    await("registration", () -> SipService.connected);
    return phone;
  }

  @Test
  public void accountScreenSavesAndConnectsAndAWrongPasswordIsRejected() throws Exception {
    // Field order is host, port, domain, username, password and display name.
    AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
    String[] values = {"127.0.0.1", "15060", "example.test", "alice", "alice-secret", "Alice"};
    List<EditText> fields = SipScreensTest.fields(screen);
    for (int index = 0; index < values.length; index++) fields.get(index).setText(values[index]);
    click(screen, "Save");
    assertEquals("alice", new AccountStore(context).load().username);
    await("Connected", () -> "Connected".equals(SipService.state));

    // Only the password changes; CONNECT is sent directly, and the 401 reply must appear in the
    // state text.
    new AccountStore(context).save(account("alice", "wrong"));
    SipService.command(context, SipService.CONNECT, null, null);
    deliver();
    await("rejection", () -> SipService.state.equals("error: Registration rejected (401)"));
    assertFalse(SipService.connected);
  }

  @Test
  public void disconnectFromTheScreenAndFromTheNotification() throws Exception {
    PhoneActivity phone = connectedPhone();
    // Runs main-looper work due within 300 ms so the screen's status text has caught up before it
    // is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertTrue(SipScreensTest.texts(phone).contains("Connected\nNo active call"));
    click(phone, "Disconnect");
    await("Disconnected", () -> "Disconnected".equals(SipService.state) && !SipService.connected);

    click(phone, "Connect");
    await("registration again", () -> SipService.connected);
    // Notification 7100 is the one shown while connected; sending its first action queues a
    // service start, which deliver() then runs.
    var ongoing = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7100);
    assertEquals("Disconnect", ongoing.actions[0].title.toString());
    ongoing.actions[0].actionIntent.send();
    deliver();
    await("Disconnected by the notification", () -> !SipService.connected
        && "Disconnected".equals(SipService.state));
  }

  @Test
  public void outgoingCallCarriesAudioMutesAndHangsUp() throws Exception {
    FarParty bob = new FarParty();
    SipClient far = farParty(bob);
    PhoneActivity phone = connectedPhone();
    // Dialing 911 must set a refusal state and start no call.
    SipScreensTest.fields(phone).get(0).setText("911");
    click(phone, "Call");
    await("refusal", () -> SipService.state.startsWith("Emergency calling is not supported"));
    assertFalse(SipService.inCall);

    SipScreensTest.fields(phone).get(0).setText("bob");
    click(phone, "Call");
    bob.expect("incoming sip:alice@example.test");
    // Bob's media port; the 5 s receive timeout makes a missing RTP packet fail the test instead
    // of hanging it.
    try (DatagramSocket rtp = new DatagramSocket()) {
      rtp.setSoTimeout(5000);
      Thread.sleep(33_000); // rings past the 32 s request timeout
      assertEquals("Calling bob", SipService.callState);
      far.answer(rtp.getLocalPort(), "127.0.0.1");
      await("the call", () -> "In call with bob".equals(SipService.callState));
      DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
      rtp.receive(packet);
      // A 12-byte RTP header plus 160 G.711 bytes, which is 20 ms at 8000 one-byte samples per
      // second; the top two bits of the first byte are the RTP version, 2.
      assertEquals(12 + 160, packet.getLength());
      assertEquals(2, (packet.getData()[0] & 0xff) >> 6);
      // A second Call during a call must be refused with a state message.
      click(phone, "Call");
      await("the refusal of a second call", () -> "Finish the current call first".equals(SipService.state));
      click(phone, "Mute");
      await("mute", () -> SipService.muted);
      click(phone, "Hang up");
      bob.expect("ended Remote party ended the call");
      await("the end of the call", () -> !SipService.inCall && "Call ended".equals(SipService.callState));
    }
  }

  @Test
  public void incomingCallIsAnsweredDeclinedOrCancelledByTheCaller() throws Exception {
    FarParty bob = new FarParty();
    SipClient far = farParty(bob);
    PhoneActivity phone = connectedPhone();
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    DatagramSocket rtp = new DatagramSocket();
    far.call("alice", rtp.getLocalPort(), "127.0.0.1");
    // Notification 7101 announces the incoming call, and its text is the caller's SIP URI.
    await("the incoming call notification", () -> shadowOf(notifications).getNotification(7101) != null);
    assertEquals("sip:bob@example.test", shadowOf(notifications).getNotification(7101)
        .extras.getCharSequence("android.text").toString());
    click(phone, "Answer");
    bob.expect("established");
    await("the answered call", () -> "In call with sip:bob@example.test".equals(SipService.callState));
    // The remote side hangs up an answered call, so the reason is shown as the call state.
    far.hangup();
    await("the end of the call", () -> "Remote party ended the call".equals(SipService.callState));

    far.call("alice", rtp.getLocalPort(), "127.0.0.1");
    await("the second call", () -> SipService.incoming);
    // Hang up on a ringing call declines it, and bob sees it rejected with 486.
    click(phone, "Hang up");
    bob.expect("ended Call rejected (486)");
    await("the decline", () -> "Call declined".equals(SipService.callState) && !SipService.incoming);

    far.call("alice", rtp.getLocalPort(), "127.0.0.1");
    await("the third call", () -> SipService.incoming);
    // Bob hangs up before the call is answered, so alice's side reports a cancel and the call
    // stops ringing.
    far.hangup();
    await("the cancel", () -> "Caller cancelled".equals(SipService.callState) && !SipService.incoming);
    rtp.close();
  }

  @Test
  public void messagesAreSentReceivedAndFailWhileDisconnected() throws Exception {
    FarParty bob = new FarParty();
    SipClient far = farParty(bob);
    connectedPhone();
    MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    SipScreensTest.fields(screen).get(0).setText("bob");
    SipScreensTest.fields(screen).get(1).setText("Hello Bob");
    click(screen, "Send");
    bob.expect("message sip:alice@example.test Hello Bob");
    MessageStore store = new MessageStore(context);
    // Sending adds one stored entry, whose status changes once the server accepts the message.
    await("acceptance", () -> store.all().length() == 1
        && "Accepted by SIP server".equals(store.all().optJSONObject(0).optString("status")));

    far.sendMessage("alice", "Hi Alice");
    // The received message is stored as entry 1, after the sent one.
    await("the received message", () -> store.all().length() == 2);
    JSONObject received = store.all().getJSONObject(1);
    assertTrue(received.getBoolean("incoming"));
    assertEquals("sip:bob@example.test", received.getString("address"));
    assertEquals("Received over SIP", received.getString("status"));
    var notifications = shadowOf(context.getSystemService(NotificationManager.class));
    await("the message notification", () -> notifications.getNotification(7102) != null);
    assertEquals("Hi Alice", notifications.getNotification(7102).extras.getCharSequence("android.text").toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // The screen lists the newest message first, with a blank line between entries.
    assertTrue(SipScreensTest.texts(screen).contains("From sip:bob@example.test\nHi Alice\nReceived over SIP"
        + "\n\nTo bob\nHello Bob\nAccepted by SIP server"));

    SipService.command(context, SipService.DISCONNECT, null, null);
    deliver();
    await("Disconnected", () -> !SipService.connected);
    // The fields still hold bob and "Hello Bob"; while disconnected, Send stores a third entry
    // that records the failure.
    click(screen, "Send");
    await("the failure", () -> store.all().length() == 3);
    assertEquals("Failed: Connect your SIP account first", store.all().getJSONObject(2).getString("status"));
  }
}
