/*
 * Runs a loopback TCP service that shows one Android app, or one desktop widget host, on its own
 * virtual display per connection, streams that display's frames as raw RGBA, and injects the
 * client's input into it. main prepares the system-level context, the shared token and the
 * reflected input methods, then hands each accepted socket to a Session on its own thread. A
 * Session authenticates a JSON handshake, creates an ImageReader-backed virtual display, launches
 * the target with am start, and replies "ready". It then reads control messages until it closes.
 * Frames, throttled sends, resizes and widget updates run on the session's image thread, and every
 * socket write is serialized on the Session.
 */
package dev.dan.androidsubsystem;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SurfaceServer {
    private static final int PORT = 7900;
    // Hidden DisplayManager flags, not available in the public SDK.
    private static final int VIRTUAL_DISPLAY_FLAG_DESTROY_CONTENT_ON_REMOVAL = 1 << 8;
    private static final int VIRTUAL_DISPLAY_FLAG_SUPPORTS_TOUCH = 1 << 6;
    private static final int VIRTUAL_DISPLAY_FLAG_OWN_DISPLAY_GROUP = 1 << 11;
    private static final int VIRTUAL_DISPLAY_FLAG_ALWAYS_UNLOCKED = 1 << 12;
    private static final int VIRTUAL_DISPLAY_FLAG_TOUCH_FEEDBACK_DISABLED = 1 << 13;
    private static final int VIRTUAL_DISPLAY_FLAG_OWN_FOCUS = 1 << 14;
    private static final int VIRTUAL_DISPLAY_FLAG_TRUSTED = 1 << 10;
    /**
     * Combines the public DisplayManager flags with the hidden flags declared above; logDisplay
     * prints this requested value in hex next to the display's actual flags.
     */
    private static final int DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
            VIRTUAL_DISPLAY_FLAG_SUPPORTS_TOUCH |
            VIRTUAL_DISPLAY_FLAG_DESTROY_CONTENT_ON_REMOVAL |
            VIRTUAL_DISPLAY_FLAG_TRUSTED |
            VIRTUAL_DISPLAY_FLAG_OWN_DISPLAY_GROUP |
            VIRTUAL_DISPLAY_FLAG_ALWAYS_UNLOCKED |
            VIRTUAL_DISPLAY_FLAG_TOUCH_FEEDBACK_DISABLED |
            VIRTUAL_DISPLAY_FLAG_OWN_FOCUS;
    /**
     * Caps both the length of an incoming control frame and the bytes kept from am start output,
     * at 65,536 bytes each.
     */
    private static final int MAX_CONTROL = 64 * 1024;
    private static Context context;
    /**
     * Read once at startup from the token file and compared against every handshake; all sessions
     * share it.
     */
    private static byte[] token;
    /**
     * Resolved by reflection in main. inject relies on injectInput, setDisplay and inputManager
     * being set before any session starts.
     */
    private static Method injectInput;
    private static Method setDisplay;
    private static Object inputManager;

    /**
     * The main thread prepares and then runs the main looper, while a separate listener thread
     * accepts connections. Looper.loop at the end never returns, so the process stays alive after
     * main's setup.
     */
    public static void main(String[] arguments) throws Exception {
        Looper.prepareMainLooper();
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object systemMain = activityThread.getMethod("systemMain").invoke(null);
        // Gets the system context through the hidden ActivityThread.systemMain and
        // getSystemContext methods, then a package context for the shell package, which is used
        // for display, package, content and clipboard services.
        context = ((Context) activityThread.getMethod("getSystemContext").invoke(systemMain))
                .createPackageContext("com.android.shell", Context.CONTEXT_IGNORE_SECURITY);
        token = Files.readAllBytes(new File("/data/local/tmp/mac-surface/token").toPath());
        Class<?> input;
        // Uses InputManagerGlobal when it exists and falls back to InputManager otherwise; both
        // are expected to expose getInstance and injectInputEvent with the same signature.
        try {
            input = Class.forName("android.hardware.input.InputManagerGlobal");
        } catch (ClassNotFoundException error) {
            input = Class.forName("android.hardware.input.InputManager");
        }
        inputManager = input.getMethod("getInstance").invoke(null);
        injectInput = input.getMethod("injectInputEvent", InputEvent.class, int.class);
        setDisplay = InputEvent.class.getMethod("setDisplayId", int.class);
        new Thread(() -> {
            // Binds only to the IPv4 loopback address with a backlog of 8. Any failure here, such
            // as the port being in use, prints the error and exits the process with status 1.
            try (ServerSocket server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"))) {
                System.out.println("Mac Surface Bridge ready v1");
                while (true) {
                    Socket socket = server.accept();
                    socket.setTcpNoDelay(true);
                    socket.setSendBufferSize(4 * 1024 * 1024);
                    // The 10-second read timeout covers the handshake and setup; Session.run
                    // clears it after sending "ready" so an idle client is not dropped.
                    socket.setSoTimeout(10000);
                    // Each connection gets its own thread and Session. A failed session is logged,
                    // and the socket is closed in every case without affecting the listener or
                    // other sessions.
                    new Thread(() -> {
                        try {
                            new Session(socket).run();
                        } catch (Exception error) {
                            System.err.println("Session failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
                        } finally {
                            try { socket.close(); } catch (Exception ignored) {}
                        }
                    }, "surface-session").start();
                }
            } catch (Exception error) {
                System.err.println(error);
                System.exit(1);
            }
        }, "surface-listener").start();
        Looper.loop();
    }

    /**
     * Moves the event onto the session's display before injecting it, so input reaches the virtual
     * display rather than the default one. It passes mode 0 to injectInputEvent and turns any
     * result other than Boolean.TRUE into an exception, which ends the session through control's
     * caller.
     */
    private static void inject(InputEvent event, int displayId) throws Exception {
        setDisplay.invoke(event, displayId);
        Object accepted = injectInput.invoke(inputManager, event, 0);
        if (!Boolean.TRUE.equals(accepted)) {
            throw new IllegalStateException("Android rejected input injection");
        }
    }

    /**
     * Threading: the session thread reads control messages. The image handler thread runs frame
     * callbacks, throttled sends, resizes, visibility changes, display callbacks and the widget
     * observer. pending, sendScheduled, lastFrame and pixels are touched only on the image thread.
     * All socket writes synchronize on this object, so JSON messages and frames never interleave.
     */
    private static final class Session {
        /**
         * The socket and both streams are fixed at construction; output is written only while
         * holding this Session's monitor.
         */
        final Socket socket;
        final DataInputStream input;
        final DataOutputStream output;
        final AtomicBoolean closed = new AtomicBoolean();
        /**
         * display, displayId, reader, width, height and dpi are volatile because the image thread
         * replaces them on resize while the session thread reads them for input clamping and
         * injection.
         */
        volatile VirtualDisplay display;
        volatile int displayId;
        volatile ImageReader reader;
        HandlerThread imageThread;
        Handler imageHandler;
        volatile int width;
        volatile int height;
        volatile int dpi;
        int fps;
        String packageName;
        /**
         * Elapsed-realtime nanoseconds of the last sent frame; 0 means the next frame is sent at
         * once, which resize uses to restart throttling.
         */
        long lastFrame;
        boolean sendScheduled;
        /**
         * At most one acquired image waits to be sent; a newer one replaces it and the older one
         * is closed so the reader's three-image queue does not fill.
         */
        Image pending;
        /**
         * Reused copy buffer, reallocated only when the frame's byte length changes, for example
         * after a resize.
         */
        byte[] pixels;
        long framesSent;
        boolean imageCallbackLogged;
        int widgetId;
        boolean widgetConfigure;
        ContentObserver widgetObserver;
        /**
         * Uptime of the last pointer ACTION_DOWN, used as the down time of later MOVE and UP
         * events; it is 0 until the first DOWN arrives.
         */
        long pointerDown;

        Session(Socket socket) throws Exception {
            this.socket = socket;
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * A frame is one unsigned type byte, a big-endian int length, then that many UTF-8 bytes
         * of JSON. Only type 16 with a length from 2 to MAX_CONTROL is accepted, so a length of
         * 70,000 or a negative length fails before any allocation. readFully blocks until the
         * whole body arrives or throws at end of stream.
         */
        JSONObject readControl() throws Exception {
            int type = input.readUnsignedByte();
            int length = input.readInt();
            if (type != 16 || length < 2 || length > MAX_CONTROL) throw new IllegalArgumentException("Bad control frame");
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }

        /**
         * Replies mirror the request framing with type byte 3. Being synchronized, it cannot
         * interleave with sendPending's frame write, which locks the same object.
         */
        synchronized void json(JSONObject value) throws Exception {
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            output.writeByte(3);
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
        }

        /**
         * Produces the diagnostic string used in logs and in the "error", "display-state" and
         * "ready" messages.
         */
        String displayDetails() {
            if (display == null) return "display=not-created";
            try {
                Display current = display.getDisplay();
                return "display=" + current.getDisplayId()
                        + " valid=" + current.isValid()
                        + " state=" + current.getState()
                        + " flags=0x" + Integer.toHexString(current.getFlags());
            } catch (RuntimeException error) {
                // A released display can throw from getDisplay or its getters, so it falls back to
                // the cached displayId instead of failing the caller.
                return "display=" + displayId + " state=unavailable(" + error.getClass().getSimpleName() + ")";
            }
        }

        void logDisplay(String event) {
            System.out.println("Surface " + event
                    + " package=" + packageName
                    + " " + displayDetails()
                    + " requestedFlags=0x" + Integer.toHexString(DISPLAY_FLAGS));
        }

        /**
         * Reports only the first failure of a session: the compareAndSet lets later callers from
         * either thread return at once. It logs and sends an "error" message, then closes the
         * socket, which unblocks the session thread's read so run can clean up.
         */
        void signalFailure(String stage, Throwable error) {
            if (!closed.compareAndSet(false, true)) return;
            Throwable cause = error;
            // Walks to the innermost cause, at most 16 levels deep and stopping at a
            // self-referencing cause, so reflection wrappers such as InvocationTargetException
            // report the real error.
            for (int depth = 0;
                 depth < 16 && cause.getCause() != null && cause.getCause() != cause;
                 depth++) {
                cause = cause.getCause();
            }
            String message = cause.getClass().getSimpleName() + ": " + cause.getMessage();
            System.err.println("Surface " + stage + " failed package=" + packageName + " "
                    + displayDetails() + ": " + message);
            cause.printStackTrace(System.err);
            // Only the message sent to the client is truncated, to 4096 characters plus a pointer
            // to the log; the log lines above already hold the full text and stack trace.
            if (message.length() > 4096) {
                message = message.substring(0, 4096) + "… (see surface-bridge.log)";
            }
            try {
                JSONObject failure = new JSONObject();
                failure.put("event", "error");
                failure.put("stage", stage);
                failure.put("message", message);
                failure.put("display", displayId);
                failure.put("details", displayDetails());
                json(failure);
            } catch (Exception ignored) {
            } finally {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }

        /**
         * Runs on the image thread from the display callbacks. After close it does nothing, and a
         * failed send ends the session like any other failure.
         */
        void displayState(String stage) {
            if (closed.get()) return;
            logDisplay(stage);
            try {
                JSONObject state = new JSONObject();
                state.put("event", "display-state");
                state.put("stage", stage);
                state.put("display", displayId);
                state.put("details", displayDetails());
                json(state);
            } catch (Exception error) {
                signalFailure("display-state", error);
            }
        }

        /**
         * Setup order matters: authenticate, validate the request, start the image thread, create
         * the reader and display, register the widget observer, launch the target, send "ready",
         * then loop on control messages. Any Throwable goes to signalFailure, and the finally
         * block always releases whatever was created.
         */
        void run() throws Exception {
            try {
                JSONObject request = readControl();
                byte[] supplied = request.optString("token").getBytes(StandardCharsets.UTF_8);
                // Both the token and a protocol version of exactly 1 are required; a missing token
                // becomes an empty byte array and fails the comparison.
                if (!MessageDigest.isEqual(token, supplied) || request.optInt("version") != 1) {
                    throw new SecurityException("Authentication failed");
                }
                packageName = request.getString("package");
                // Requires a dotted name whose first segment starts with a letter:
                // "com.example.app" passes, while "app" or "1com.x" fail. The name later reaches
                // the display name and the log lines.
                if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) {
                    throw new IllegalArgumentException("Bad package");
                }
                if (request.has("widget_id")) {
                    widgetId = request.getInt("widget_id");
                    widgetConfigure = request.optBoolean("widget_configure", false);
                    // Widget sessions must use this subsystem's own package, a positive id, and an
                    // id that widgetRecord currently finds in the widget provider's list.
                    if (widgetId <= 0 || !"dev.dan.androidsubsystem".equals(packageName) || widgetRecord() == null) {
                        throw new IllegalArgumentException("Unknown desktop widget");
                    }
                }
                // Missing values default to 1280x960 at 200 dpi and 30 fps; validateSize and the
                // fps check below reject anything out of range.
                width = request.optInt("width", 1280);
                height = request.optInt("height", 960);
                dpi = request.optInt("dpi", 200);
                fps = request.optInt("fps", 30);
                validateSize(width, height, dpi);
                if (fps < 15 || fps > 60) throw new IllegalArgumentException("Bad frame rate");
                // The image thread must run before newReader and createVirtualDisplay, because
                // both register their callbacks on imageHandler.
                imageThread = new HandlerThread("surface-images");
                imageThread.start();
                imageHandler = new Handler(imageThread.getLooper());
                reader = newReader(width, height);
                DisplayManager manager = context.getSystemService(DisplayManager.class);
                // The display renders into the reader's surface, so each frame it composes arrives
                // at frame(). The callback runs on imageHandler, where it reports pause and resume
                // as display-state events and treats a stop as a session failure unless the
                // session is already closed.
                display = manager.createVirtualDisplay(
                        "MacApp:" + packageName,
                        width, height, dpi, reader.getSurface(), DISPLAY_FLAGS,
                        new VirtualDisplay.Callback() {
                            @Override public void onPaused() {
                                displayState("paused");
                            }

                            @Override public void onResumed() {
                                displayState("resumed");
                            }

                            @Override public void onStopped() {
                                if (!closed.get()) {
                                    signalFailure("display-stopped",
                                            new IllegalStateException("Android stopped the application display"));
                                }
                            }
                        },
                        imageHandler);
                // The id is cached here and used for am start, injection, logs and messages, even
                // after the display is released.
                if (display == null) throw new IllegalStateException("Virtual display creation failed");
                displayId = display.getDisplay().getDisplayId();
                logDisplay("created");
                if (widgetId > 0) {
                    // The observer runs on the image thread and republishes the widget's state
                    // whenever the widget provider's data changes, including descendant URIs.
                    widgetObserver = new ContentObserver(imageHandler) {
                        @Override public void onChange(boolean selfChange) {
                            publishWidgetState();
                        }
                    };
                    context.getContentResolver().registerContentObserver(
                            widgetUri(), true, widgetObserver);
                }
                // The target is launched before "ready", so a failed launch reaches the client as
                // an "error" message instead.
                startApplication();
                JSONObject ready = new JSONObject();
                ready.put("event", "ready");
                ready.put("display", displayId);
                ready.put("details", displayDetails());
                ready.put("width", width);
                ready.put("height", height);
                ready.put("transport", "rgba-tcp-v1");
                json(ready);
                // Sends the widget's current state right after "ready", rather than waiting for
                // the first provider change.
                if (widgetId > 0) publishWidgetState();
                // From here the loop ends through a "close" message, a thrown control error, or a
                // socket closed by signalFailure from another thread.
                socket.setSoTimeout(0);
                while (!closed.get()) control(readControl());
            } catch (Throwable error) {
                signalFailure("session", error);
            } finally {
                // Setting closed first makes image-thread callbacks still queued return early. The
                // display is released before its reader is closed, and quitSafely lets messages
                // already due run before the looper stops.
                closed.set(true);
                if (widgetObserver != null) context.getContentResolver().unregisterContentObserver(widgetObserver);
                if (display != null) {
                    try { display.release(); } catch (RuntimeException error) {
                        System.err.println("Surface display cleanup: " + error);
                    }
                }
                if (reader != null) {
                    try { reader.close(); } catch (RuntimeException error) {
                        System.err.println("Surface reader cleanup: " + error);
                    }
                }
                if (imageThread != null) imageThread.quitSafely();
            }
        }

        /**
         * Creates a reader of up to three RGBA_8888 images whose availability callback runs on the
         * image thread.
         */
        ImageReader newReader(int width, int height) {
            ImageReader value = ImageReader.newInstance(
                    width, height, PixelFormat.RGBA_8888, 3);
            value.setOnImageAvailableListener(this::frame, imageHandler);
            return value;
        }

        /**
         * Accepts 64 to 2560 pixels on each side and 100 to 640 dpi; the handshake and every
         * resize both go through it.
         */
        static void validateSize(int width, int height, int dpi) {
            if (width < 64 || height < 64 || width > 2560 || height > 2560 || dpi < 100 || dpi > 640) {
                throw new IllegalArgumentException("Bad display size");
            }
        }

        /**
         * Throttles frames to at most fps per second while always keeping the newest image.
         * Callbacks from a reader that resize already replaced are ignored.
         */
        void frame(ImageReader source) {
            if (closed.get() || source != reader) return;
            if (!imageCallbackLogged) {
                imageCallbackLogged = true;
                logDisplay("first-image-callback");
            }
            try {
                // acquireLatestImage drops any older queued images, and returns null when none is
                // ready.
                Image image = source.acquireLatestImage();
                if (image == null) return;
                if (pending != null) pending.close();
                pending = image;
                // At 30 fps the interval is 33,333,333 ns. If the last send was 13,333,333 ns ago,
                // delay is 20,000,000 ns, and one send is posted 20 + 1 = 21 ms later; newer
                // images arriving before then only replace pending.
                long interval = 1_000_000_000L / fps;
                // With lastFrame at 0, delay is far below zero, so the first frame, and the first
                // after a resize, is sent at once.
                long delay = lastFrame + interval - SystemClock.elapsedRealtimeNanos();
                if (delay <= 0) sendPending();
                else if (!sendScheduled) {
                    sendScheduled = true;
                    // sendScheduled keeps at most one delayed send queued; the +1 ms keeps the
                    // post from landing just before the interval ends because of integer division.
                    imageHandler.postDelayed(() -> {
                        sendScheduled = false;
                        sendPending();
                    }, delay / 1_000_000L + 1L);
                }
            } catch (Throwable error) {
                signalFailure("frame", error);
            }
        }

        /**
         * Takes ownership of pending and clears the field first, so a send from a delayed post and
         * one from frame cannot handle the same image. The image closes when the block ends,
         * whether sending succeeded or not.
         */
        void sendPending() {
            Image image = pending;
            pending = null;
            if (image == null) return;
            try (image) {
                if (closed.get()) return;
                lastFrame = SystemClock.elapsedRealtimeNanos();
                Image.Plane plane = image.getPlanes()[0];
                int frameWidth = image.getWidth();
                int frameHeight = image.getHeight();
                int rowStride = plane.getRowStride();
                int pixelStride = plane.getPixelStride();
                // Four bytes per pixel are assumed by the packed copy below; any other layout ends
                // the session.
                if (pixelStride != 4) throw new IllegalStateException("Expected RGBA8 surface");
                int length = frameWidth * frameHeight * 4;
                // Frame dimensions come from the image, not from width and height, so an image
                // from before a resize still copies correctly.
                if (pixels == null || pixels.length != length) pixels = new byte[length];
                ByteBuffer source = plane.getBuffer();
                int row = frameWidth * 4;
                // Rows may be padded. At 1280 pixels a packed row is 5120 bytes; with a 5376-byte
                // stride, row y is read from offset y * 5376 into offset y * 5120, dropping the
                // padding. A stride equal to the row width allows one bulk copy.
                if (rowStride == row) {
                    source.position(0);
                    source.get(pixels, 0, length);
                } else {
                    for (int y = 0; y < frameHeight; y++) {
                        source.position(y * rowStride);
                        source.get(pixels, y * row, row);
                    }
                }
                // Holding the Session lock keeps a JSON reply from being written in the middle of
                // this frame's bytes.
                synchronized (this) {
                    SurfaceWire.writeFrame(output, frameWidth, frameHeight,
                            image.getTimestamp(), pixels);
                }
                // Logs only the first frame sent; framesSent counts every frame after that.
                if (framesSent++ == 0) {
                    System.out.println("Surface first-frame package=" + packageName
                            + " display=" + displayId + " size=" + frameWidth
                            + "x" + frameHeight + " bytes=" + length);
                }
            } catch (Throwable error) {
                signalFailure("frame", error);
            }
        }

        /**
         * Starts the target on the virtual display with am start, which is the step that puts an
         * activity on the display. Widget sessions launch the subsystem's widget host activity
         * with the widget id as data and extras; other sessions use the package's launcher
         * component.
         */
        void startApplication() throws Exception {
            List<String> arguments = new ArrayList<>();
            Collections.addAll(arguments, "am", "start", "--display",
                    String.valueOf(displayId), "-n");
            if (widgetId > 0) {
                arguments.add("dev.dan.androidsubsystem/.WidgetHostActivity");
                Collections.addAll(
                        arguments,
                        "-d", "aeroandroid-widget:" + widgetId,
                        "--ei", "appWidgetId", String.valueOf(widgetId),
                        "--ez", "reconfigure", String.valueOf(widgetConfigure));
            } else {
                // Packages without a launcher activity are rejected here, before any process is
                // started.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch == null || launch.getComponent() == null) {
                    throw new IllegalArgumentException("No launcher activity for " + packageName);
                }
                arguments.add(launch.getComponent().flattenToString());
            }
            // Standard error is merged into standard output so that one read loop drains
            // everything, keeping the child from blocking on a full pipe.
            Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
            ByteArrayOutputStreamLimited output = new ByteArrayOutputStreamLimited();
            byte[] block = new byte[1024];
            int read;
            int exit;
            // destroy() also closes the process's pipes.
            try {
                while ((read = process.getInputStream().read(block)) != -1) output.add(block, read);
                // exit is definitely assigned when the print below runs, because an exception from
                // the read or the wait leaves the method through finally.
                exit = process.waitFor();
            } finally {
                process.destroy();
            }
            System.out.println("Surface launch package=" + packageName + " display=" + displayId + " exit=" + exit + " output=" + output.text().trim());
            // am start can print "Error:" yet still exit with 0, so the text is checked as well as
            // the exit code.
            if (exit != 0 || output.text().contains("Error:")) {
                throw new IllegalStateException("Launch failed: " + output.text());
            }
        }

        Uri widgetUri() {
            return Uri.parse("content://dev.dan.androidsubsystem.bridge/widgets");
        }

        /**
         * Reads the first row of the widget provider, base64-decodes its "payload" column into
         * JSON, and returns the "widgets" entry whose "id" matches widgetId, or null if none does.
         * No cursor or no rows throws instead, so the handshake fails with "Unknown desktop
         * widget".
         */
        JSONObject widgetRecord() throws Exception {
            try (Cursor cursor = context.getContentResolver().query(
                    widgetUri(), null, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IllegalStateException("Widget host is unavailable");
                }
                String payload = cursor.getString(cursor.getColumnIndexOrThrow("payload"));
                JSONObject state = new JSONObject(
                        new String(Base64.decode(payload, Base64.NO_WRAP), StandardCharsets.UTF_8));
                JSONArray widgets = state.getJSONArray("widgets");
                for (int index = 0; index < widgets.length(); index++) {
                    JSONObject widget = widgets.getJSONObject(index);
                    if (widget.getInt("id") == widgetId) return widget;
                }
            }
            return null;
        }

        /**
         * Sends "widget-removed" when the record is gone, otherwise the record itself tagged
         * "widget-state", plus "widget-ready" when it is configured, active and not configuring.
         * Errors here are only logged and do not end the session.
         */
        void publishWidgetState() {
            if (closed.get()) return;
            try {
                JSONObject widget = widgetRecord();
                if (widget == null) {
                    JSONObject removed = new JSONObject();
                    removed.put("event", "widget-removed");
                    removed.put("id", widgetId);
                    json(removed);
                    return;
                }
                widget.put("event", "widget-state");
                json(widget);
                if (widget.optBoolean("configured")
                        && widget.optBoolean("active")
                        && !widget.optBoolean("configuring")) {
                    JSONObject ready = new JSONObject();
                    ready.put("event", "widget-ready");
                    ready.put("id", widgetId);
                    json(ready);
                }
            } catch (Exception error) {
                System.err.println("Widget state unavailable: " + error.getClass().getSimpleName());
            }
        }

        /**
         * Handles at most 32 key entries, each a [code, action] pair, then one joystick move
         * carrying eight axes. Any invalid key throws, which ends the session; keys already
         * injected before it stay injected.
         */
        void gamepad(JSONObject message) throws Exception {
            long now = SystemClock.uptimeMillis();
            JSONArray keys = message.optJSONArray("keys");
            for (int index = 0; keys != null && index < Math.min(keys.length(), 32); index++) {
                JSONArray value = keys.getJSONArray(index);
                int code = value.getInt(0);
                int action = value.getInt(1);
                // Only gamepad button codes and plain DOWN or UP are accepted, so keyboard codes
                // cannot be sent through this path.
                if (!KeyEvent.isGamepadButton(code) || (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP)) {
                    throw new IllegalArgumentException("Bad gamepad key");
                }
                KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_GAMEPAD);
                inject(event, displayId);
            }
            JSONObject axes = message.optJSONObject("axes");
            if (axes == null) return;
            MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
            properties[0].id = 0;
            properties[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
            String[] names = {"x", "y", "z", "rz", "lt", "rt", "hx", "hy"};
            int[] android = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                    MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
            for (int index = 0; index < names.length; index++) {
                // Each axis defaults to 0 when absent and is clamped to the range -1 to 1, so "x":
                // 3.5 becomes 1 and "lt": -2 becomes -1.
                coords[0].setAxisValue(android[index], (float) Math.max(-1, Math.min(1, axes.optDouble(names[index], 0))));
            }
            MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, -1, 0, InputDevice.SOURCE_JOYSTICK, 0);
            inject(event, displayId);
            event.recycle();
        }

        /**
         * Runs on the session thread. Display changes are posted to the image thread so they stay
         * ordered with frame handling, while input is injected directly. Any exception ends the
         * session through run's catch.
         */
        void control(JSONObject message) throws Exception {
            String type = message.getString("type");
            // Only sets the flag; run's loop then exits and its finally block releases the
            // display, reader and thread.
            if ("close".equals(type)) {
                closed.set(true);
            } else if ("resize".equals(type)) {
                int nextWidth = message.getInt("width");
                int nextHeight = message.getInt("height");
                int nextDpi = message.optInt("dpi", dpi);
                validateSize(nextWidth, nextHeight, nextDpi);
                // Sizes are checked here so a bad request fails at once, but the change is applied
                // on the image thread. A request matching the current size and dpi is skipped.
                imageHandler.post(() -> {
                    if (closed.get() || (width == nextWidth && height == nextHeight && dpi == nextDpi)) {
                        return;
                    }
                    ImageReader createdReader = null;
                    try {
                        System.out.println("Surface resize package=" + packageName
                                + " display=" + displayId + " size="
                                + nextWidth + "x" + nextHeight + " dpi=" + nextDpi);
                        ImageReader oldReader = reader;
                        createdReader = newReader(nextWidth, nextHeight);
                        // The pending image belongs to the old reader, so it is closed rather than
                        // sent, before that reader closes.
                        if (pending != null) {
                            try { pending.close(); } catch (RuntimeException ignored) {}
                            pending = null;
                        }
                        // The display is pointed at the new surface before being resized, and
                        // reader is swapped only afterwards, so frame() drops late callbacks from
                        // the old reader.
                        display.setSurface(createdReader.getSurface());
                        display.resize(nextWidth, nextHeight, nextDpi);
                        reader = createdReader;
                        width = nextWidth;
                        height = nextHeight;
                        dpi = nextDpi;
                        // Resetting lastFrame makes the first frame at the new size go out without
                        // throttling delay.
                        lastFrame = 0;
                        oldReader.close();
                        logDisplay("resized");
                    } catch (Throwable error) {
                        // Only the new reader is closed on failure; the display and old reader are
                        // released by run's cleanup once signalFailure closes the socket.
                        if (createdReader != null) try {
                            createdReader.close();
                        } catch (Exception ignored) {}
                        signalFailure("resize", error);
                    }
                });
            } else if ("pointer".equals(type)) {
                // Single-touch events only. Coordinates are clamped to the current display, so on
                // 1280x960 an x of 2000 becomes 1279 and a y of -5 becomes 0.
                int action = message.getInt("action");
                if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_MOVE) {
                    throw new IllegalArgumentException("Bad pointer action");
                }
                long now = SystemClock.uptimeMillis();
                if (action == MotionEvent.ACTION_DOWN) pointerDown = now;
                float x = Math.max(0, Math.min(width - 1f, (float) message.getDouble("x")));
                float y = Math.max(0, Math.min(height - 1f, (float) message.getDouble("y")));
                MotionEvent event = MotionEvent.obtain(pointerDown, now, action, x, y, 0);
                event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                inject(event, displayId);
                event.recycle();
            } else if ("key".equals(type)) {
                int code = message.getInt("code");
                int action = message.optInt("action", KeyEvent.ACTION_DOWN);
                if (code < 0 || code > KeyEvent.getMaxKeyCode()
                        || (action != KeyEvent.ACTION_DOWN
                        && action != KeyEvent.ACTION_UP)) {
                    throw new IllegalArgumentException("Bad key event");
                }
                long now = SystemClock.uptimeMillis();
                KeyEvent event = new KeyEvent(
                        now, now, action, code, 0, message.optInt("meta", 0),
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                        InputDevice.SOURCE_KEYBOARD);
                inject(event, displayId);
            } else if ("text".equals(type)) {
                String text = message.getString("text");
                // Limits text to 8192 UTF-16 chars before anything is sent.
                if (text.length() > 8192) {
                    throw new IllegalArgumentException("Text too long");
                }
                Bundle injected = new Bundle();
                injected.putString("text", text);
                // First offers the text to the subsystem's provider "commit" method. When that is
                // unavailable or not accepted, it falls back to key events from the virtual
                // keyboard map.
                Bundle result = context.getContentResolver().call(
                        Uri.parse("content://dev.dan.androidsubsystem.bridge"),
                        "commit", null, injected);
                if (result == null || !result.getBoolean("accepted")) {
                    KeyEvent[] events = KeyCharacterMap.load(
                            KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
                    // getEvents gives null when the virtual keyboard map cannot type some
                    // character, so the client is warned instead of getting partial text.
                    if (events == null) {
                        JSONObject warning = new JSONObject();
                        warning.put("event", "input-warning");
                        warning.put("message", "Enable Mac Bridge IME for Unicode text input");
                        json(warning);
                    } else {
                        for (KeyEvent event : events) inject(event, displayId);
                    }
                }
            } else if ("gamepad".equals(type)) {
                gamepad(message);
            } else if ("focus".equals(type)) {
                // Relaunches the target so it returns to the foreground on its display; widget
                // sessions ignore focus.
                if (widgetId == 0) startApplication();
            } else if ("visibility".equals(type)) {
                // A null surface stops frame production. Becoming visible re-attaches the current
                // reader's surface. It runs on the image thread, after any resize posted before it.
                boolean visible = message.getBoolean("visible");
                imageHandler.post(() -> {
                    if (!closed.get()) display.setSurface(visible ? reader.getSurface() : null);
                });
            } else if ("clipboard-get".equals(type)) {
                // Replies with the first clip item as text, or an empty string when it cannot be
                // turned into text; an empty clipboard sends nothing. Runtime errors become a
                // warning, and the session continues.
                try {
                    ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        JSONObject response = new JSONObject();
                        response.put("event", "clipboard");
                        CharSequence text = clip.getItemAt(0).coerceToText(context);
                        response.put("text", text == null ? "" : text.toString());
                        json(response);
                    }
                } catch (RuntimeException error) {
                    JSONObject warning = new JSONObject();
                    warning.put("event", "input-warning");
                    warning.put("message", "Clipboard unavailable: "
                            + error.getClass().getSimpleName());
                    json(warning);
                }
            } else if ("scroll".equals(type)) {
                // Builds a mouse scroll at an unclamped x and y, with dy on the vertical axis and
                // dx on the horizontal.
                long now = SystemClock.uptimeMillis();
                MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
                properties[0].id = 0;
                properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
                MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
                coords[0].x = (float) message.getDouble("x");
                coords[0].y = (float) message.getDouble("y");
                coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, (float) message.getDouble("dy"));
                coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, (float) message.getDouble("dx"));
                MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
                inject(event, displayId);
                event.recycle();
            } else {
                // Unknown types throw, so run's catch reports them and ends the session.
                throw new IllegalArgumentException("Unknown control type");
            }
        }
    }

    /**
     * Collects process output up to MAX_CONTROL bytes and drops the rest, so the read loop keeps
     * draining the pipe without growing memory.
     */
    private static final class ByteArrayOutputStreamLimited {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        void add(byte[] source, int length) {
            // Writes only what still fits. With 65,000 bytes already stored, a 1024-byte block
            // adds 536 bytes, and later blocks add nothing.
            if (bytes.size() < MAX_CONTROL) bytes.write(source, 0, Math.min(length, MAX_CONTROL - bytes.size()));
        }

        /**
         * Decodes the kept bytes as UTF-8. A cut inside a multibyte character becomes a
         * replacement character.
         */
        String text() {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
