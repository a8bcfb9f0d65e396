/*
 * Runs a foreground service that owns one SIP client, its call audio and a message store, driven
 * by action intents sent through command. Every action and every client callback is queued onto
 * one worker thread, so client, audio and focus change in order on that thread only. Results go
 * out through public static volatile fields, and revision is bumped on each change so screens can
 * poll it; updated also refreshes the ongoing notification. A generation counter, advanced on
 * every connect, disconnect and destroy, makes callbacks from a replaced client drop themselves.
 */
package dev.dan.androidsubsystem.sip;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.IBinder;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class SipService extends Service {
public static final String CONNECT = "connect";
public static final String CALL = "call";
public static final String ANSWER = "answer";
public static final String HANGUP = "hangup";
public static final String MUTE = "mute";
public static final String SEND = "send";
public static final String DISCONNECT = "disconnect";
/**
 * Fixed notification ids: ONGOING is the foreground notification that updated re-posts, while
 * INCOMING and MESSAGE are replaced by each new call or message rather than stacked.
 */
private static final int ONGOING = 7100;
private static final int INCOMING = 7101;
private static final int MESSAGE = 7102;

/**
 * Shared with the screens as plain statics; revision changes whenever any of these or the message
 * list change, so a reader can compare it with a value it saved earlier.
 */
public static volatile boolean connected;
public static volatile boolean incoming;
public static volatile boolean inCall;
public static volatile boolean muted;
public static volatile String state = "Disconnected";
public static volatile String callState = "No active call";
public static volatile String caller = "";
public static volatile long revision;
/**
 * Set in onCreate and cleared by the destroying instance's last worker task; endAudio and the
 * catch in onStartCommand check it so a late-running old instance does not reset call fields a
 * newer instance now owns.
 */
private static volatile SipService currentService;

/**
 * A single thread runs intents and SIP callbacks one at a time in arrival order; once onDestroy
 * calls shutdown, new tasks are rejected and execute drops them.
 */
private final ExecutorService worker = Executors.newSingleThreadExecutor();
private SipClient client;
private RtpAudio audio;
private MessageStore messages;
private AudioManager audioManager;
private AudioFocusRequest focus;
private volatile boolean destroyed;
/**
 * Bumped by connect, disconnect and onDestroy; each client listener captures the value it had and
 * ignores events once it differs.
 */
private int generation;

/**
 * Starts the service in the foreground with the command as the intent action; null target or body
 * is simply not added, so the handlers read it back as null.
 */
public static void command(Context context, String command, String target, String body) {
    Intent intent = new Intent(context, SipService.class).setAction(command);
    if (target != null) intent.putExtra("target", target);
    if (body != null) intent.putExtra("body", body);
    context.startForegroundService(intent);
}

/**
 * Tasks arriving after worker.shutdown are discarded silently instead of throwing into the caller,
 * which may be a client or audio callback.
 */
private void execute(Runnable task) {
    try {
        worker.execute(task);
    } catch (RejectedExecutionException ignored) {
    }
}

/**
 * The channels must exist before foreground posts on sip-connection, and startForeground runs here
 * because command always starts the service with startForegroundService.
 */
@Override public void onCreate() {
    super.onCreate();
    currentService = this;
    messages = new MessageStore(this);
    audioManager = getSystemService(AudioManager.class);
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel("sip-connection", "SIP account", NotificationManager.IMPORTANCE_LOW));
    NotificationChannel calls = new NotificationChannel("sip-calls", "SIP incoming calls", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Incoming calls while your SIP account is connected");
    notifications.createNotificationChannel(calls);
    notifications.createNotificationChannel(new NotificationChannel("sip-messages", "SIP messages", NotificationManager.IMPORTANCE_DEFAULT));
    foreground(false);
}

/**
 * Distinct request codes keep the phone and messages PendingIntents apart; FLAG_UPDATE_CURRENT
 * refreshes an existing one with the same code.
 */
private PendingIntent screen(Class<?> type, int code) {
    Intent intent = new Intent(this, type).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(this, code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
}

private Notification ongoing() {
    // The Disconnect button sends a DISCONNECT intent straight to this service, where it is
    // handled like any other command.
    PendingIntent disconnect = PendingIntent.getService(this, 3, new Intent(this, SipService.class).setAction(DISCONNECT), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "sip-connection")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("SIP Phone and Messages")
            .setContentText(state + " · " + callState)
            .setContentIntent(screen(PhoneActivity.class, 1))
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Disconnect", disconnect).build())
            .build();
}

/**
 * The phone call type is always set; the microphone type is added only while prepareAudio sets up
 * a call and dropped again by endAudio.
 */
private void foreground(boolean microphone) {
    int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    if (microphone) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    startForeground(ONGOING, ongoing(), type);
}

/**
 * After destroy the notification is not re-posted, so the removed foreground notification stays
 * gone.
 */
private void updated() {
    revision++;
    if (!destroyed) getSystemService(NotificationManager.class).notify(ONGOING, ongoing());
}

@Override public int onStartCommand(Intent intent, int flags, int startId) {
    // With no intent there is no action to run, so the service stops itself.
    if (intent == null) {
        stopSelf();
        return START_NOT_STICKY;
    }
    String action = intent.getAction();
    // The action is read here, but the extras are read later inside the task on the worker.
    execute(() -> {
        if (destroyed) return;
        // Set just before prepareAudio, so a CALL or ANSWER refused earlier leaves a call in
        // progress alone.
        boolean preparing = false;
        try {
            if (DISCONNECT.equals(action)) {
                disconnect();
                stopSelf();
                return;
            }
            if (CONNECT.equals(action)) {
                connect();
                return;
            }
            // HANGUP and MUTE work even while disconnected; endAudio runs even if hangup throws,
            // and that failure still reaches the catch below and becomes the state text.
            if (HANGUP.equals(action)) {
                try {
                    if (client != null) client.hangup();
                } finally {
                    endAudio();
                }
                return;
            }
            if (MUTE.equals(action)) {
                if (audio != null) {
                    // Toggles only when a stream exists; prepareAudio and endAudio both reset
                    // muted to false.
                    muted = !muted;
                    audio.setMuted(muted);
                    updated();
                }
                return;
            }
            // CALL, ANSWER and SEND need a registered client; this IOException lands in the catch
            // and becomes the visible state.
            if (client == null || !connected) throw new IOException("Connect your SIP account first");
            if (CALL.equals(action)) {
                if (inCall || incoming) throw new IOException("Finish the current call first");
                String address = intent.getStringExtra("target");
                // Validated before prepareAudio, so an empty or emergency target never takes audio
                // focus or the microphone.
                checkEmergency(address);
                preparing = true;
                prepareAudio();
                caller = address;
                inCall = true;
                callState = "Calling " + address;
                updated();
                // Audio is opened before signalling so its local port can be offered; the stream
                // itself starts in onCallEstablished.
                client.call(address, audio.getLocalPort(), client.getLocalAddress());
            } else if (ANSWER.equals(action)) {
                if (!incoming) throw new IOException("There is no incoming call to answer");
                preparing = true;
                prepareAudio();
                inCall = true;
                callState = "Answering " + caller;
                updated();
                client.answer(audio.getLocalPort(), client.getLocalAddress());
            } else if (SEND.equals(action)) {
                String address = intent.getStringExtra("target");
                String body = intent.getStringExtra("body");
                // The id returned by the client is stored with the message so onMessageStatus can
                // later update that same entry.
                String id = client.sendMessage(address, body);
                messages.add(id, address, body, false, "Waiting for SIP server");
                revision++;
            }
        } catch (Exception exception) {
            // Errors from a destroyed or superseded instance are dropped. A failed SEND is still
            // recorded under a fresh random id, since the client returned none, and a CALL or
            // ANSWER that failed once preparing audio releases it.
            if (destroyed || currentService != this) return;
            if (SEND.equals(action)) messages.add(UUID.randomUUID().toString(), intent.getStringExtra("target"), intent.getStringExtra("body"), false, "Failed: " + safe(exception));
            state = safe(exception);
            if (preparing) endAudio();
            updated();
        }
    });
    return START_NOT_STICKY;
}

/**
 * Falls back to fixed text when the exception has no message, for example a bare IOException.
 */
private static String safe(Exception exception) {
    String message = exception.getMessage();
    return message == null || message.isEmpty() ? "SIP operation failed" : message;
}
private static void checkEmergency(String address) throws IOException {
    // The tel: prefix is stripped case-insensitively and the rest must equal a listed number
    // exactly: "TEL:911" becomes "911" and is refused, while "9110" passes.
    if (address == null || address.trim().isEmpty()) throw new IOException("Enter a SIP address or number");
    String number = address.replaceFirst("(?i)^tel:", "");
    if (number.matches("112|911|999|000|110|119|120")) {
        throw new IOException("Emergency calling is not supported. Use a carrier phone.");
    }
}

private void connect() throws IOException {
    // Always tears down any previous client first, which also bumps generation; current is then
    // one newer still.
    disconnect();
    final int current = ++generation;
    state = "Connecting";
    updated();
    client = new SipClient(new AccountStore(this).load(), new SipClient.Listener() {
        // Every callback is re-queued on the worker and runs only if no connect, disconnect or
        // destroy has happened since and the service is alive.
        private void event(Runnable work) {
            SipService.this.execute(() -> {
                if (generation == current && !destroyed) work.run();
            });
        }

        @Override public void onState(String newState) { event(() -> {
            // Only the exact state registered counts as connected; any other value is shown
            // verbatim, and disconnected or an error-prefixed state also ends audio.
            connected = "registered".equals(newState);
            state = connected ? "Connected" : newState;
            if (!connected && ("disconnected".equals(newState) || newState.startsWith("error"))) endAudio();
            updated();
        }); }
        @Override public void onIncomingCall(String from) { event(() -> {
            caller = from;
            incoming = true;
            callState = "Incoming call from " + from;
            updated();
            getSystemService(NotificationManager.class).notify(INCOMING, new Notification.Builder(SipService.this, "sip-calls")
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle("Incoming SIP call")
                    .setContentText(from)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setContentIntent(screen(PhoneActivity.class, 1))
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build());
        }); }
        @Override public void onCallEstablished(String remoteAddress, int remotePort, int payloadType) { event(() -> {
            try {
                // audio is null when no CALL or ANSWER prepared it or it has already ended, so the
                // call is hung up rather than left without sound.
                if (audio == null) throw new IOException("Microphone access is required before answering");
                audio.start(remoteAddress, remotePort, payloadType);
                incoming = false;
                inCall = true;
                callState = "In call with " + caller;
                getSystemService(NotificationManager.class).cancel(INCOMING);
                updated();
            } catch (Exception exception) {
                state = safe(exception);
                try { if (client != null) client.hangup(); } catch (IOException ignored) { }
                endAudio();
                updated();
            }
        }); }
        @Override public void onCallEnded(String reason) { event(() -> {
            endAudio();
            callState = reason;
            updated();
        }); }
        @Override public void onMessage(String from, String body) { event(() -> {
            // Bodies over 8192 characters are cut and marked; the notification then shows at most
            // the first 160 characters of the result.
            String safeBody = body.length() > 8192 ? body.substring(0, 8192) + "\n[Message truncated]" : body;
            messages.add(UUID.randomUUID().toString(), from, safeBody, true, "Received over SIP");
            revision++;
            getSystemService(NotificationManager.class).notify(MESSAGE, new Notification.Builder(SipService.this, "sip-messages")
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle("SIP message from " + from)
                    .setContentText(safeBody.substring(0, Math.min(160, safeBody.length())))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(screen(MessagesActivity.class, 2))
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build());
        }); }
        @Override public void onMessageStatus(String id, boolean accepted, String reason) { event(() -> {
            messages.status(id, accepted ? "Accepted by SIP server" : "Failed: " + reason);
            revision++;
        }); }
    });
    client.connect();
}

private void prepareAudio() throws IOException {
    // Fails before any foreground, mode or focus change when the microphone permission is missing.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        throw new IOException("Allow microphone access in SIP Phone before calling");
    }
    foreground(true);
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
            .setOnAudioFocusChangeListener(change -> { })
            .build();
    // On refusal focus is still set and the mode changed; the caller's catch runs endAudio, which
    // abandons focus and restores normal mode.
    if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        throw new IOException("Another app is using call audio");
    }
    // Closes any leftover stream so only one RtpAudio exists at a time.
    if (audio != null) audio.close();
    audio = new RtpAudio();
    muted = false;
    RtpAudio opened = audio;
    // opened pins this stream, so a failure reported after it was replaced or closed is ignored.
    audio.setFailureListener(exception -> execute(() -> {
        if (audio != opened || destroyed) return;
        state = safe(exception);
        try { if (client != null) client.hangup(); } catch (IOException ignored) { }
        endAudio();
        updated();
    }));
}

/**
 * Each resource is released only if still held, so repeated calls, as from hangup and then
 * onCallEnded, do no extra work.
 */
private void endAudio() {
    if (audio != null) {
        audio.close();
        audio = null;
    }
    if (focus != null) {
        audioManager.abandonAudioFocusRequest(focus);
        focus = null;
    }
    // Only the current instance resets the shared call fields and audio mode, so an old instance
    // finishing late cannot clear a newer service's call.
    if (currentService == this) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        incoming = false;
        inCall = false;
        muted = false;
        callState = "No active call";
        getSystemService(NotificationManager.class).cancel(INCOMING);
    }
    // Returns the foreground type to phone call only, dropping the microphone, unless the service
    // is being destroyed.
    if (!destroyed) foreground(false);
}

private void disconnect() {
    // Advances generation first so callbacks already queued by the closed client are ignored.
    generation++;
    connected = false;
    if (client != null) {
        client.close();
        client = null;
    }
    endAudio();
    caller = "";
    state = "Disconnected";
    updated();
}

@Override public void onDestroy() {
    // Shared fields are cleared at once on the main thread, while the client and audio are closed
    // by a last worker task; shutdown still lets that queued task finish.
    destroyed = true;
    generation++;
    connected = false;
    incoming = false;
    inCall = false;
    state = "Disconnected";
    callState = "No active call";
    revision++;
    execute(() -> {
        if (client != null) {
            client.close();
            client = null;
        }
        endAudio();
        if (currentService == this) currentService = null;
    });
    worker.shutdown();
    getSystemService(NotificationManager.class).cancel(INCOMING);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
}

@Override public IBinder onBind(Intent intent) { return null; }
}
