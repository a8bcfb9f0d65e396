/*
 * Runs one SIP account as a user agent over a single TCP or TLS connection: connect opens the
 * socket, starts a daemon reader thread and a one-second maintenance timer, then sends REGISTER.
 * The reader parses each CRLF-framed message and, while holding stateLock, hands responses to the
 * outgoing request that owns their Via branch and hands requests to the incoming-request handler.
 * At most one call dialog exists at a time; the pending map, the two retransmission caches and the
 * dialog are shared by the public methods, the reader and the timer, and every Listener callback
 * runs with stateLock held. Any transport or parse failure tears the whole connection down through
 * disconnect.
 */
package dev.dan.androidsubsystem.sip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Single-account SIP signaling over TLS or TCP.
 */
public final class SipClient {
    /**
     * Caps the start line plus all header lines of one received message, counted in characters
     * with two extra per header line for its CRLF.
     */
    private static final int MAX_HEADERS = 64 * 1024;
    /**
     * Upper bound on a received Content-Length; readMessage's seven-digit pattern already keeps
     * the value from overflowing an int before this check.
     */
    private static final int MAX_BODY = 1024 * 1024;
    /**
     * Sent as the Allow header of every request and every response this client builds.
     */
    private static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE";

    /**
     * Callbacks arrive on the signaling thread, the maintenance thread or the caller's own thread,
     * always while stateLock is held, so a slow callback stalls all signaling until it returns.
     */
    public interface Listener {
        /**
         * Receives "connecting", "registered", "disconnected" or a text starting with "error: ".
         */
        void onState(String state);
        void onIncomingCall(String from);
        /**
         * payloadType is 0 or 8, the only formats media() accepts.
         */
        void onCallEstablished(String remoteAddress, int remotePort, int payloadType);
        void onCallEnded(String reason);
        void onMessage(String from, String body);
        /**
         * messageId is the value sendMessage returned; each id is reported once, on a final
         * response, on a 32 s timeout or on disconnect.
         */
        void onMessageStatus(String messageId, boolean accepted, String reason);
    }

    /**
     * Immutable account settings, checked on construction so later header and URI building can
     * embed them as they are.
     */
    public static final class Config {
        public final String host;
        public final int port;
        public final boolean tls;
        public final String domain;
        public final String username;
        public final String password;
        public final String displayName;

        public Config(String host, int port, boolean tls, String domain, String username,
                String password, String displayName) {
            // clean throws IllegalArgumentException for null and for CR, LF or NUL, so host,
            // domain and username are mandatory while password and display name fall back to
            // empty.
            this.host = clean(host, "SIP server");
            this.domain = clean(domain, "SIP domain");
            this.username = clean(username, "SIP username");
            this.password = password == null ? "" : clean(password, "SIP password");
            this.displayName = displayName == null ? "" : clean(displayName, "Display name");
            // The checks read the constructor arguments, which equal the fields because clean
            // returns its input unchanged. The domain pattern admits bracketed IPv6 and a port;
            // the username pattern keeps it insertable into a SIP URI without escaping; the host
            // may not contain whitespace, '/', '<', '>' or '@'.
            if (host.isEmpty() || domain.isEmpty() || username.isEmpty()
                    || port < 1 || port > 65535 || !domain.matches("[A-Za-z0-9.\\-\\[\\]:]+")
                    || !username.matches("[A-Za-z0-9_.!~*'()+%\\-]+")
                    || host.matches(".*[\\s/<>@].*")) {
                throw new IllegalArgumentException("Invalid SIP account");
            }
            // Port and transport flag are stored only once every check has passed, so a thrown
            // constructor leaves no object behind.
            this.port = port;
            this.tls = tls;
        }
    }

    /**
     * A prebuilt packet kept for replay; maintain drops any entry whose created time is more than
     * 64 s old.
     */
    private static final class CachedResponse {
        final long created = System.currentTimeMillis();
        final byte[] packet;
        CachedResponse(byte[] packet) { this.packet = packet; }
    }

    /**
     * One parsed SIP message. Header names are lowercase long forms, each received header line
     * adds one value in arrival order, and status is positive only for responses, whose method and
     * uri stay null.
     */
    private static final class Message {
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        String method;
        String uri;
        int status;
        byte[] body;
        /**
         * Returns "" rather than null for an absent header, so callers can feed the result
         * straight into parameter, address or equals.
         */
        String first(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }
        List<String> all(String name) {
            List<String> values = headers.get(name);
            return values == null ? Collections.emptyList() : values;
        }
        /**
         * Key of the server transaction a request belongs to, for example "z9hG4bKab|c1@h|7
         * INVITE". An ACK carries "7 ACK" and therefore never collides with its INVITE's key.
         */
        String transaction() {
            return parameter(first("via"), "branch") + "|" + first("call-id") + "|" + first("cseq");
        }
    }

    /**
     * State of one outgoing request. It sits in the pending map under its current branch until a
     * final response or a timeout, and after a 401 or 407 the same object is sent again with new
     * credentials, CSeq and branch.
     */
    private static final class Pending {
        final String method;
        final String uri;
        final String callId;
        int cseq;
        String branch;
        String from;
        String to;
        String authorization;
        boolean proxyAuthorization;
        int retries;
        /**
         * Negative means requestBytes writes no Expires header; only register sets it.
         */
        int expires = -1;
        /**
         * Empty by default so a request without a body still announces Content-Length: 0.
         */
        byte[] body = new byte[0];
        String type;
        String messageId;
        Dialog dialog;
        List<String> routes = Collections.emptyList();
        /**
         * Set on every transmit; maintain compares it against now to expire unanswered requests
         * after 32 s.
         */
        long sentAt;
        Pending(String method, String uri, String callId, int cseq) {
            this.method = method;
            this.uri = uri;
            this.callId = callId;
            this.cseq = cseq;
        }
    }

    /**
     * Remote RTP endpoint taken from an SDP body; payload is 0 or 8.
     */
    private static final class Media {
        final String address;
        final int port;
        final int payload;
        Media(String address, int port, int payload) {
            this.address = address;
            this.port = port;
            this.payload = payload;
        }
    }

    /**
     * The single call, either placed here (invite set) or received (incoming and incomingInvite
     * set). A dialog that has ended is dropped from the client field but may still be read through
     * its pending INVITE or BYE.
     */
    private static final class Dialog {
        String callId;
        String localTag;
        /**
         * Empty until the remote tag is known, so tag comparisons for BYE and ACK never see null.
         */
        String remoteTag = "";
        /**
         * Request-URI for in-dialog requests; starts as the dialled URI or the caller's URI and is
         * replaced by the remote Contact when one is given.
         */
        String remoteTarget;
        String localFrom;
        String remoteTo;
        List<String> routes = Collections.emptyList();
        Pending invite;
        Message incomingInvite;
        Media media;
        boolean incoming;
        /**
         * True once a 1xx answers the outgoing INVITE; a CANCEL is only sent after this point.
         */
        boolean provisional;
        boolean accepted;
        boolean established;
        boolean ended;
        /**
         * Set by hangup before a final answer; response() reads it later to stop or tear down the
         * call.
         */
        boolean cancelled;
        /**
         * Guards against sending a second CANCEL when more 1xx responses arrive.
         */
        boolean cancelSent;
        long created = System.currentTimeMillis();
        /**
         * Time the 200 OK was sent; maintain ends the call if no matching ACK arrives within 32 s
         * of it.
         */
        long acceptedAt;
    }

    private final Config config;
    private final Listener listener;
    /**
     * stateLock orders all signaling state changes; outputLock keeps concurrent packet writes from
     * interleaving on the stream and guards the nulling of output in disconnect.
     */
    private final Object stateLock = new Object();
    private final Object outputLock = new Object();
    /**
     * One counter supplies CSeq numbers to every new request and retry, starting at 1.
     */
    private final AtomicInteger sequence = new AtomicInteger(1);
    /**
     * Keyed by Via branch, which is what a response echoes back and what response() looks up.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Keyed by Message.transaction(); a retransmitted request whose key is present gets the stored
     * response again instead of being processed twice.
     */
    private final Map<String, CachedResponse> responses = new ConcurrentHashMap<>();
    /**
     * Keyed by Call-ID, "N INVITE" CSeq and To tag; lets a retransmitted final INVITE response
     * whose transaction is gone be answered with the same ACK.
     */
    private final Map<String, CachedResponse> inviteAcks = new ConcurrentHashMap<>();
    /**
     * Fixed for the object's lifetime, so every REGISTER, including refreshes and those after a
     * reconnect, shares one Call-ID and From tag.
     */
    private final String registrationId = random() + "@aeroandroid";
    private final String registrationTag = random();

    private Socket socket;
    private OutputStream output;
    private ScheduledExecutorService timer;
    private Dialog dialog;
    /**
     * Starts true so the first connect proceeds; it also makes write and requireConnected refuse
     * work before that.
     */
    private volatile boolean closed = true;
    private volatile boolean registered;
    /**
     * Long.MAX_VALUE switches refresh off until a successful REGISTER sets a real deadline.
     */
    private volatile long refreshAt;
    /**
     * Time of the last packet written; maintain sends a keep-alive after 25 s without one.
     */
    private volatile long lastWrite;

    /**
     * Only stores its arguments; no network activity happens before connect.
     */
    public SipClient(Config config, Listener listener) {
        if (config == null || listener == null) {
            throw new IllegalArgumentException("A SIP account and listener are required");
        }
        this.config = config;
        this.listener = listener;
    }

    /**
     * Does nothing when already open. Otherwise connects with a 10 s timeout, completes a TLS
     * handshake when configured, publishes the socket, starts the reader and the timer, and sends
     * the first REGISTER. Any failure closes the new socket, reports an "error: " state through
     * fail and rethrows.
     */
    public void connect() throws IOException {
        synchronized (stateLock) {
            if (!closed) {
                return;
            }
            listener.onState("connecting");
            Socket candidate = config.tls
                    ? SSLSocketFactory.getDefault().createSocket()
                    : new Socket();
            try {
                candidate.connect(new InetSocketAddress(config.host, config.port), 10_000);
                candidate.setTcpNoDelay(true);
                candidate.setKeepAlive(true);
                if (candidate instanceof SSLSocket tls) {
                    SSLParameters tlsParameters = tls.getSSLParameters();
                    // With the "HTTPS" identification algorithm the TLS stack checks the server
                    // certificate against the configured host name during the handshake.
                    tlsParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    tls.setSSLParameters(tlsParameters);
                    // The 10 s read timeout applies only to the handshake; resetting it to 0 lets
                    // the reader block indefinitely between signaling messages.
                    tls.setSoTimeout(10_000);
                    tls.startHandshake();
                    tls.setSoTimeout(0);
                }
                // The socket and stream are stored only after a finished handshake, so nothing is
                // written to an unauthenticated connection.
                socket = candidate;
                output = candidate.getOutputStream();
                closed = false;
                registered = false;
                refreshAt = Long.MAX_VALUE;
                timer = Executors.newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "SIP maintenance");
                    thread.setDaemon(true);
                    return thread;
                });
                // The reader is bound to this socket; readLoop stops as soon as the field points
                // elsewhere, so a thread from an earlier connection cannot touch a newer one.
                Thread reader = new Thread(() -> readLoop(candidate), "SIP signaling");
                reader.setDaemon(true);
                reader.start();
                // maintain first runs 1 s after connecting and then once per second.
                timer.scheduleAtFixedRate(this::maintain, 1000, 1000, TimeUnit.MILLISECONDS);
                register();
            } catch (IOException | RuntimeException e) {
                // Closing the socket also unblocks the reader if it has already started.
                try { candidate.close(); } catch (IOException ignored) { }
                // If the socket was already published, fail tears down the timer and state;
                // otherwise it only reports the error state.
                fail("SIP connection failed");
                throw e;
            }
        }
    }

    /**
     * Local IP of the live connection, for example for building SDP; throws IOException when not
     * connected.
     */
    public String getLocalAddress() throws IOException {
        synchronized (stateLock) {
            requireConnected();
            return socket.getLocalAddress().getHostAddress();
        }
    }

    private String localEndpoint() throws IOException {
        requireConnected();
        String address = socket.getLocalAddress().getHostAddress();
        return (address.indexOf(':') >= 0 ? "[" + address + "]" : address) + ":" + socket.getLocalPort();
    }

    private String ownUri() {
        return "sip:" + config.username + "@" + config.domain;
    }

    /**
     * Built from the live socket each time, so Contact always names the address and port this
     * connection really uses, plus the transport parameter.
     */
    private String contact() throws IOException {
        return "<sip:" + config.username + "@" + localEndpoint() + ";transport="
                + (config.tls ? "tls" : "tcp") + ">";
    }

    /**
     * Builds a From value; a display name "Desk" and tag t1 give "\"Desk\"
     * <sip:user@domain>;tag=t1", and an empty display name drops the quoted part.
     */
    private String from(String tag) {
        return (config.displayName.isEmpty() ? "" : quote(config.displayName) + " ")
                + "<" + ownUri() + ">;tag=" + tag;
    }

    /**
     * Every REGISTER gets a fresh CSeq, a 600 s Expires request and the shared Call-ID and tag.
     */
    private void register() throws IOException {
        Pending request = new Pending("REGISTER", "sip:" + config.domain,
                registrationId, sequence.getAndIncrement());
        request.from = from(registrationTag);
        request.to = "<" + ownUri() + ">";
        request.expires = 600;
        transmit(request);
        // Refresh stays off until the response arrives, so maintain does not resend every second
        // while the REGISTER is outstanding.
        refreshAt = Long.MAX_VALUE;
    }

    /**
     * Validates the destination and builds an SDP offer of PCMU and PCMA before taking the lock;
     * the caller must be registered and have no active dialog.
     */
    public void call(String destination, int localRtpPort, String localAddress) throws IOException {
        String remoteUri = target(destination);
        String localSdp = sdp(localRtpPort, localAddress, -1);
        synchronized (stateLock) {
            requireRegistered();
            if (dialog != null) {
                throw new IOException("Another SIP call is active");
            }
            Dialog candidate = new Dialog();
            candidate.callId = random() + "@aeroandroid";
            candidate.localTag = random();
            candidate.remoteTarget = remoteUri;
            candidate.localFrom = from(candidate.localTag);
            candidate.remoteTo = "<" + remoteUri + ">";
            Pending invite = new Pending("INVITE", remoteUri, candidate.callId,
                    sequence.getAndIncrement());
            invite.from = candidate.localFrom;
            invite.to = candidate.remoteTo;
            invite.body = localSdp.getBytes(StandardCharsets.UTF_8);
            invite.type = "application/sdp";
            invite.dialog = candidate;
            candidate.invite = invite;
            // The dialog is installed before the INVITE is written so that the first response
            // finds it, and is removed again if the write fails.
            dialog = candidate;
            try {
                transmit(invite);
            } catch (IOException e) {
                dialog = null;
                throw e;
            }
        }
    }

    /**
     * Answers the ringing incoming call with a 200 OK whose SDP offers only the payload chosen
     * from the caller's offer. The response reuses the tag sent with 180 Ringing, replaces the
     * cached response for that INVITE, and starts the 32 s wait for the ACK.
     */
    public void answer(int localRtpPort, String localAddress) throws IOException {
        synchronized (stateLock) {
            requireConnected();
            Dialog active = dialog;
            if (active == null || !active.incoming || active.accepted) {
                throw new IOException("No incoming SIP call to answer");
            }
            String localSdp = sdp(localRtpPort, localAddress, active.media.payload);
            active.accepted = true;
            respond(active.incomingInvite, 200, "OK", active.localTag,
                    localSdp.getBytes(StandardCharsets.UTF_8), "application/sdp");
            active.acceptedAt = System.currentTimeMillis();
        }
    }

    /**
     * Ends whatever call exists: a BYE for an established or answered call, 486 for an unanswered
     * incoming call, and for an unanswered outgoing call a CANCEL once any 1xx has arrived.
     * Returns quietly when there is no dialog.
     */
    public void hangup() throws IOException {
        synchronized (stateLock) {
            Dialog active = dialog;
            if (active == null) {
                return;
            }
            if (active.established || (active.incoming && active.accepted)) {
                sendBye(active);
                endCall(active, "Call ended");
            } else if (active.incoming) {
                respond(active.incomingInvite, 486, "Busy Here", active.localTag, null, null);
                endCall(active, "Call declined");
            } else {
                // The pending INVITE still refers to this dialog, so response() sees the flag
                // later: it sends CANCEL on the first 1xx, skips an authentication retry, or sends
                // ACK then BYE if a 2xx still arrives.
                active.cancelled = true;
                if (active.provisional) {
                    sendCancel(active);
                }
                endCall(active, "Call cancelled");
            }
        }
    }

    /**
     * Sends a text MESSAGE in its own Call-ID with a new From tag and returns an id that later
     * appears in onMessageStatus. A null body or one over 64 KiB of UTF-8 is refused with the same
     * exception.
     */
    public String sendMessage(String destination, String body) throws IOException {
        String remoteUri = target(destination);
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 64 * 1024) {
            throw new IOException("Message exceeds 64 KiB");
        }
        synchronized (stateLock) {
            requireRegistered();
            Pending request = new Pending("MESSAGE", remoteUri, random() + "@aeroandroid",
                    sequence.getAndIncrement());
            request.from = from(random());
            request.to = "<" + remoteUri + ">";
            request.body = body.getBytes(StandardCharsets.UTF_8);
            request.type = "text/plain; charset=utf-8";
            request.messageId = random();
            transmit(request);
            return request.messageId;
        }
    }

    /**
     * Repeated calls are ignored; the first one reports the "disconnected" state.
     */
    public void close() {
        synchronized (stateLock) {
            if (closed) {
                return;
            }
            disconnect("disconnected");
        }
    }

    private void requireConnected() throws IOException {
        if (closed || socket == null || socket.isClosed()) {
            throw new IOException("SIP account is not connected");
        }
    }

    private void requireRegistered() throws IOException {
        requireConnected();
        if (!registered) {
            throw new IOException("SIP account is not registered");
        }
    }

    /**
     * Each transmission gets a new branch, including retries, so a response to an older attempt no
     * longer matches. The request is entered into pending before the write and removed if the
     * write fails.
     */
    private void transmit(Pending request) throws IOException {
        requireConnected();
        // "z9hG4bK" is the branch prefix RFC 3261 requires so other SIP elements treat the branch
        // as a transaction identifier.
        request.branch = "z9hG4bK" + random();
        request.sentAt = System.currentTimeMillis();
        pending.put(request.branch, request);
        try {
            write(requestBytes(request));
        } catch (IOException e) {
            pending.remove(request.branch);
            throw e;
        }
    }

    /**
     * Serializes a request; Via and Contact come from the current local socket, and rport asks the
     * server to answer to the port the request came from.
     */
    private byte[] requestBytes(Pending request) throws IOException {
        StringBuilder headers = new StringBuilder()
                .append(request.method).append(' ').append(request.uri).append(" SIP/2.0\r\n")
                .append("Via: SIP/2.0/").append(config.tls ? "TLS" : "TCP").append(' ')
                .append(localEndpoint()).append(";branch=").append(request.branch).append(";rport\r\n")
                .append("Max-Forwards: 70\r\n")
                .append("From: ").append(request.from).append("\r\n")
                .append("To: ").append(request.to).append("\r\n")
                .append("Call-ID: ").append(request.callId).append("\r\n")
                .append("CSeq: ").append(request.cseq).append(' ').append(request.method).append("\r\n")
                .append("Contact: ").append(contact()).append("\r\n")
                .append("User-Agent: aeroandroid\r\n")
                .append("Allow: ").append(ALLOW).append("\r\n");
        if (request.expires >= 0) {
            headers.append("Expires: ").append(request.expires).append("\r\n");
        }
        // Route headers go out in list order, which is the already ordered route set of the
        // dialog.
        for (String route : request.routes) {
            headers.append("Route: ").append(route).append("\r\n");
        }
        if (request.authorization != null) {
            headers.append(request.proxyAuthorization ? "Proxy-Authorization: " : "Authorization: ")
                    .append(request.authorization).append("\r\n");
        }
        if (request.type != null) {
            headers.append("Content-Type: ").append(request.type).append("\r\n");
        }
        // Content-Length is the byte length of the body, not a character count, so UTF-8 message
        // text is framed correctly.
        headers.append("Content-Length: ").append(request.body.length).append("\r\n\r\n");
        return packet(headers.toString(), request.body);
    }

    /**
     * Refuses to write once disconnect has run, and stamps lastWrite for the keep-alive timer.
     */
    private void write(byte[] packet) throws IOException {
        synchronized (outputLock) {
            if (closed || output == null) {
                throw new IOException("SIP transport is closed");
            }
            output.write(packet);
            output.flush();
            lastWrite = System.currentTimeMillis();
        }
    }

    /**
     * Reads messages until the client closes or the socket is replaced. Each message is handled
     * under stateLock; an error reports "SIP transport disconnected" only when this socket is
     * still the current one, so a deliberate close stays silent.
     */
    private void readLoop(Socket expected) {
        try {
            BufferedInputStream input = new BufferedInputStream(expected.getInputStream());
            while (!closed && socket == expected) {
                Message message = readMessage(input);
                synchronized (stateLock) {
                    // Checked again under the lock because close or a reconnect may have happened
                    // while readMessage was blocked.
                    if (closed || socket != expected) {
                        return;
                    }
                    if (message.status > 0) {
                        response(message);
                    } else {
                        incoming(message);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            synchronized (stateLock) {
                if (!closed && socket == expected) {
                    fail("SIP transport disconnected");
                }
            }
        }
    }

    /**
     * Matches a response to the request that owns its Via branch and acts by method: registration
     * state, message status, or the INVITE dialog. Provisional responses keep the request pending;
     * a final one removes it.
     */
    private void response(Message message) throws IOException {
        String branch = parameter(message.first("via"), "branch");
        Pending request = pending.get(branch);
        // No owner means a retransmitted or stray response. A final one is answered with a cached
        // ACK when one exists for its Call-ID, CSeq and To tag, for example "c1@h|5 INVITE|t9".
        if (request == null) {
            CachedResponse ack = inviteAcks.get(message.first("call-id") + "|" + message.first("cseq")
                    + "|" + parameter(message.first("to"), "tag"));
            if (ack != null && message.status >= 200) {
                write(ack.packet);
            }
            return;
        }
        // A response whose Call-ID or CSeq differs from what was sent under that branch is
        // ignored.
        if (!request.callId.equals(message.first("call-id"))
                || !message.first("cseq").equals(request.cseq + " " + request.method)) {
            return;
        }
        Dialog active = request.dialog;
        if (message.status < 200) {
            if (active != null && request.method.equals("INVITE")) {
                active.provisional = true;
                // A CANCEL may only follow a provisional response, so a hangup before this point
                // is acted on here.
                if (active.cancelled) {
                    sendCancel(active);
                }
            }
            return;
        }
        pending.remove(branch);
        // Only one authentication attempt is made; a second 401 or 407 falls through to the normal
        // failure handling for the method.
        if ((message.status == 401 || message.status == 407) && request.retries == 0) {
            if (request.method.equals("INVITE")) {
                // A challenged INVITE still completes its transaction with an ACK before the new
                // INVITE goes out.
                acknowledgeFailure(request, message);
            }
            String challenge = message.first(message.status == 407
                    ? "proxy-authenticate" : "www-authenticate");
            try {
                request.authorization = digest(challenge, request.method, request.uri);
            } catch (IOException challengeRejected) {
                rejected(request, "SIP authentication is not supported by this server");
                return;
            }
            request.proxyAuthorization = message.status == 407;
            request.retries++;
            // The retry is a new request: REGISTER CSeq 1 answered by 401 goes out again as, say,
            // CSeq 2 with an Authorization header, and transmit gives it a new branch.
            request.cseq = sequence.getAndIncrement();
            if (request.method.equals("INVITE") && active != null && active.cancelled) {
                endCall(active, "Call cancelled");
                return;
            }
            transmit(request);
            return;
        }
        boolean success = message.status >= 200 && message.status < 300;
        if (request.method.equals("REGISTER")) {
            if (success) {
                registered = true;
                // Refresh is scheduled at 80% of the granted expiry: 600 s gives 480 s, while 1 s
                // gives max(1, 0) = 1 s.
                int expires = expiry(message, 600);
                refreshAt = System.currentTimeMillis() + Math.max(1, expires * 8L / 10L) * 1000L;
                listener.onState("registered");
            } else {
                rejected(request, "Registration rejected (" + message.status + ")");
            }
            return;
        }
        if (request.method.equals("MESSAGE")) {
            listener.onMessageStatus(request.messageId, success,
                    success ? "Accepted by SIP server" : "Message rejected (" + message.status + ")");
            return;
        }
        // BYE and other non-INVITE responses need nothing beyond leaving pending.
        if (!request.method.equals("INVITE") || active == null) {
            return;
        }
        if (!success) {
            acknowledgeFailure(request, message);
            endCall(active, "Call rejected (" + message.status + ")");
            return;
        }
        // The 2xx fixes the dialog: its To carries the remote tag, its Contact becomes the remote
        // target and its Record-Route, reversed, becomes the route set.
        active.remoteTo = message.first("to");
        active.remoteTag = parameter(active.remoteTo, "tag");
        String contactTarget = address(message.first("contact"));
        if (!contactTarget.isEmpty()) {
            // A Contact that does not pass safeUri throws here, and readLoop then closes the
            // connection.
            active.remoteTarget = safeUri(contactTarget);
        }
        active.routes = routeHeaders(message, true);
        Media media;
        try {
            // An answer without a usable G.711 endpoint is still acknowledged and then ended with
            // BYE.
            media = media(message);
        } catch (IOException unsupported) {
            sendAck(active, request.cseq);
            sendBye(active);
            endCall(active, "Unsupported audio offer");
            return;
        }
        active.media = media;
        active.established = true;
        // Sent for every 2xx handled here and cached, so a retransmitted 2xx receives the
        // identical ACK.
        sendAck(active, request.cseq);
        // A 2xx can win the race with CANCEL; the call is then hung up with BYE, and since hangup
        // already ended the dialog the listener hears nothing twice.
        if (active.cancelled) {
            sendBye(active);
            endCall(active, "Call cancelled");
        } else {
            listener.onCallEstablished(media.address, media.port, media.payload);
        }
    }

    /**
     * Reports a failed request by method: registration errors change the state, messages report a
     * failed status and call requests end their dialog.
     */
    private void rejected(Pending request, String reason) {
        if (request.method.equals("REGISTER")) {
            registered = false;
            refreshAt = Long.MAX_VALUE;
            listener.onState("error: " + reason);
        } else if (request.method.equals("MESSAGE")) {
            listener.onMessageStatus(request.messageId, false, reason);
        } else if (request.dialog != null) {
            endCall(request.dialog, reason);
        }
    }

    /**
     * Handles one incoming request in a fixed order: replay of a cached response, structural
     * checks, OPTIONS, MESSAGE, INVITE, then requests that must belong to the current dialog.
     */
    private void incoming(Message message) throws IOException {
        String method = message.method;
        String transaction = message.transaction();
        CachedResponse cached = responses.get(transaction);
        // ACK is never answered, so it is never replayed; everything else that matches a cached
        // transaction is assumed to be a retransmission.
        if (cached != null && !method.equals("ACK")) {
            write(cached.packet);
            return;
        }
        // The CSeq method must repeat the request-line method, as in "12 BYE". A malformed request
        // throws, and readLoop then drops the whole connection.
        if (message.first("via").isEmpty() || message.first("from").isEmpty()
                || message.first("to").isEmpty() || message.first("call-id").isEmpty()
                || !message.first("cseq").matches("[0-9]+ " + method)) {
            throw new IOException("Malformed SIP request");
        }
        if (method.equals("OPTIONS")) {
            respond(message, 200, "OK", null, null, null);
            return;
        }
        if (method.equals("MESSAGE")) {
            // Only text/plain bodies up to 64 KiB are accepted; the body is decoded as UTF-8 and
            // passed on with the sender's URI from From.
            if (!message.first("content-type").toLowerCase(Locale.ROOT).startsWith("text/plain")) {
                respond(message, 415, "Unsupported Media Type", null, null, null);
                return;
            }
            if (message.body.length > 64 * 1024) {
                respond(message, 413, "Content Too Large", null, null, null);
                return;
            }
            respond(message, 200, "OK", null, null, null);
            listener.onMessage(address(message.first("from")), new String(message.body, StandardCharsets.UTF_8));
            return;
        }
        Dialog active = dialog;
        if (method.equals("INVITE")) {
            // Only one dialog can exist, so any INVITE arriving while one is present, even one
            // with the same Call-ID, is refused as busy.
            if (active != null) {
                respond(message, 486, "Busy Here", null, null, null);
                return;
            }
            Media media;
            try {
                // An offer without a G.711 endpoint is refused with 488 and creates no dialog.
                media = media(message);
            } catch (IOException unsupported) {
                respond(message, 488, "Not Acceptable Here", null, null, null);
                return;
            }
            active = new Dialog();
            active.incoming = true;
            active.incomingInvite = message;
            active.media = media;
            active.callId = message.first("call-id");
            active.localTag = random();
            // Roles are mirrored for a received call: the caller's From tag is the remote tag, the
            // received To plus a new local tag becomes this side's From, and the caller's From
            // becomes the To of later BYEs.
            active.remoteTag = parameter(message.first("from"), "tag");
            active.localFrom = withTag(message.first("to"), active.localTag);
            active.remoteTo = message.first("from");
            String contactTarget = address(message.first("contact"));
            // The remote target is the Contact URI, or the caller's From URI when no Contact
            // exists.
            active.remoteTarget = safeUri(contactTarget.isEmpty()
                    ? address(active.remoteTo) : contactTarget);
            // A callee keeps Record-Route in received order, whereas a caller reverses it.
            active.routes = routeHeaders(message, false);
            dialog = active;
            // The 180 is cached under the INVITE transaction, so a retransmitted INVITE gets
            // Ringing again until the 200, 486, 487 or 480 replaces it.
            respond(message, 180, "Ringing", active.localTag, null, null);
            listener.onIncomingCall(address(message.first("from")));
            return;
        }
        // Requests for any other Call-ID, or with no dialog, get 481; a stray ACK is dropped
        // silently.
        if (active == null || !active.callId.equals(message.first("call-id"))) {
            if (!method.equals("ACK")) {
                respond(message, 481, "Call/Transaction Does Not Exist", null, null, null);
            }
            return;
        }
        if (method.equals("CANCEL") && active.incoming) {
            // A CANCEL must repeat the INVITE's CSeq number and Via branch; otherwise it belongs
            // to another transaction.
            if (!message.first("cseq").split(" ")[0].equals(active.incomingInvite.first("cseq").split(" ")[0])
                    || !parameter(message.first("via"), "branch")
                    .equals(parameter(active.incomingInvite.first("via"), "branch"))) {
                respond(message, 481, "Call/Transaction Does Not Exist", null, null, null);
                return;
            }
            respond(message, 200, "OK", active.localTag, null, null);
            // Once the call is answered the CANCEL is only confirmed and the call continues;
            // before that the INVITE is closed with 487.
            if (!active.accepted) {
                respond(active.incomingInvite, 487, "Request Terminated", active.localTag, null, null);
                endCall(active, "Caller cancelled");
            }
            return;
        }
        if (method.equals("ACK") && active.incoming && active.accepted && !active.established) {
            // Only an ACK carrying both dialog tags and the INVITE's CSeq number establishes the
            // call; any other ACK is ignored.
            if (active.localTag.equals(parameter(message.first("to"), "tag"))
                    && active.remoteTag.equals(parameter(message.first("from"), "tag"))
                    && message.first("cseq").split(" ")[0].equals(active.incomingInvite.first("cseq").split(" ")[0])) {
                active.established = true;
                listener.onCallEstablished(active.media.address, active.media.port, active.media.payload);
            }
            return;
        }
        if (method.equals("BYE")) {
            // The tag check works for both directions because localTag and remoteTag are always
            // this side's and the peer's tag.
            if (!active.localTag.equals(parameter(message.first("to"), "tag"))
                    || !active.remoteTag.equals(parameter(message.first("from"), "tag"))) {
                respond(message, 481, "Call/Transaction Does Not Exist", null, null, null);
                return;
            }
            respond(message, 200, "OK", active.localTag, null, null);
            endCall(active, "Remote party ended the call");
            return;
        }
        // Other in-dialog requests get 405; ACKs that reach this point, for instance repeats after
        // establishment, are ignored.
        if (!method.equals("ACK")) {
            respond(message, 405, "Method Not Allowed", active.localTag, null, null);
        }
    }

    /**
     * Builds and sends a response: Via headers are copied in order, Record-Route is echoed only
     * for INVITE, and To gets localTag unless it already has a tag. The packet is cached under the
     * request's transaction, replacing any earlier response to it.
     */
    private void respond(Message request, int status, String reason, String localTag,
            byte[] body, String type) throws IOException {
        if (body == null) {
            body = new byte[0];
        }
        StringBuilder response = new StringBuilder()
                .append("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
        for (String via : request.all("via")) {
            response.append("Via: ").append(via).append("\r\n");
        }
        if (request.method.equals("INVITE")) {
            for (String record : request.all("record-route")) {
                response.append("Record-Route: ").append(record).append("\r\n");
            }
        }
        response.append("From: ").append(request.first("from")).append("\r\n")
                .append("To: ").append(localTag == null ? request.first("to")
                : withTag(request.first("to"), localTag)).append("\r\n")
                .append("Call-ID: ").append(request.first("call-id")).append("\r\n")
                .append("CSeq: ").append(request.first("cseq")).append("\r\n")
                .append("Contact: ").append(contact()).append("\r\n")
                .append("Allow: ").append(ALLOW).append("\r\n");
        if (type != null) {
            response.append("Content-Type: ").append(type).append("\r\n");
        }
        response.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        byte[] packet = packet(response.toString(), body);
        responses.put(request.transaction(), new CachedResponse(packet));
        write(packet);
    }

    /**
     * ACK for a non-2xx INVITE response belongs to the INVITE transaction, so it reuses the
     * INVITE's branch, CSeq, Request-URI and routes and takes To from the response. It is cached
     * for replay and never entered into pending because ACK gets no response.
     */
    private void acknowledgeFailure(Pending invite, Message response) throws IOException {
        Pending ack = new Pending("ACK", invite.uri, invite.callId, invite.cseq);
        ack.from = invite.from;
        ack.to = response.first("to");
        ack.branch = invite.branch;
        ack.routes = invite.routes;
        byte[] packet = requestBytes(ack);
        inviteAcks.put(invite.callId + "|" + invite.cseq + " INVITE|"
                + parameter(response.first("to"), "tag"), new CachedResponse(packet));
        write(packet);
    }

    /**
     * ACK for a 2xx is a new in-dialog request with its own branch but the INVITE's CSeq number,
     * sent to the remote target through the route set. It is cached under the To tag learned from
     * the 2xx.
     */
    private void sendAck(Dialog active, int cseq) throws IOException {
        Pending ack = dialogRequest(active, "ACK", cseq);
        ack.branch = "z9hG4bK" + random();
        byte[] packet = requestBytes(ack);
        inviteAcks.put(active.callId + "|" + cseq + " INVITE|"
                + parameter(active.remoteTo, "tag"), new CachedResponse(packet));
        write(packet);
    }

    /**
     * BYE uses a fresh CSeq and goes through pending, so an unanswered BYE times out after 32 s.
     */
    private void sendBye(Dialog active) throws IOException {
        transmit(dialogRequest(active, "BYE", sequence.getAndIncrement()));
    }

    /**
     * CANCEL copies the INVITE's Request-URI, Call-ID, CSeq number, branch, From and To, so it
     * names the current INVITE attempt, including after an authentication retry. It is written
     * without a pending entry, so its 200 finds no owner and no cached ACK.
     */
    private void sendCancel(Dialog active) throws IOException {
        if (active.cancelSent) {
            return;
        }
        Pending invite = active.invite;
        Pending cancel = new Pending("CANCEL", invite.uri, invite.callId, invite.cseq);
        cancel.from = invite.from;
        cancel.to = invite.to;
        cancel.branch = invite.branch;
        cancel.routes = invite.routes;
        write(requestBytes(cancel));
        active.cancelSent = true;
    }

    /**
     * Builds a request inside the dialog from its stored From, To, remote target and route set;
     * the caller supplies the CSeq.
     */
    private Pending dialogRequest(Dialog active, String method, int cseq) {
        Pending request = new Pending(method, active.remoteTarget, active.callId, cseq);
        request.from = active.localFrom;
        request.to = active.remoteTo;
        request.routes = active.routes;
        request.dialog = active;
        return request;
    }

    /**
     * Clears the client's dialog only when this is still the current one, and reports onCallEnded
     * at most once per dialog through the ended flag.
     */
    private void endCall(Dialog active, String reason) {
        if (dialog == active) {
            dialog = null;
        }
        if (!active.ended) {
            active.ended = true;
            listener.onCallEnded(reason);
        }
    }

    private void maintain() {
        synchronized (stateLock) {
            if (closed) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                // A request unanswered for 32 s is abandoned; an INVITE that has a provisional
                // response rings on until its final response or a CANCEL. remove(key, value) makes
                // sure each timeout is reported only once.
                for (Map.Entry<String, Pending> entry : pending.entrySet()) {
                    Dialog ringing = entry.getValue().dialog;
                    if (now - entry.getValue().sentAt > 32_000 && (ringing == null || !ringing.provisional)
                            && pending.remove(entry.getKey(), entry.getValue())) {
                        rejected(entry.getValue(), "SIP request timed out");
                    }
                }
                // Cached responses and ACKs live 64 s, long enough to answer retransmissions of
                // the transactions they belong to.
                responses.entrySet().removeIf(entry -> now - entry.getValue().created > 64_000);
                inviteAcks.entrySet().removeIf(entry -> now - entry.getValue().created > 64_000);
                // Re-registers once the deadline passes; register switches refresh off again until
                // the next success.
                if (registered && now >= refreshAt) {
                    register();
                }
                // A blank CRLFCRLF keep-alive is written after 25 s without traffic; readMessage
                // skips such empty lines when they arrive.
                if (now - lastWrite > 25_000) {
                    write("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                Dialog active = dialog;
                if (active != null && active.incoming) {
                    // An answered call whose ACK has not come within 32 s is given up with BYE.
                    if (active.accepted && !active.established && now - active.acceptedAt > 32_000) {
                        sendBye(active);
                        endCall(active, "Call acknowledgement timed out");
                    } else if (!active.accepted && now - active.created > 60_000) {
                        respond(active.incomingInvite, 480, "Temporarily Unavailable",
                                active.localTag, null, null);
                        endCall(active, "Incoming call timed out");
                    }
                }
            } catch (IOException | RuntimeException e) {
                fail("SIP transport disconnected");
            }
        }
    }

    private void fail(String reason) {
        disconnect("error: " + reason);
    }

    /**
     * Tears the connection down: stops the timer, closes the socket so the reader exits, ends the
     * call, fails outstanding messages and clears every cache before reporting the state. When
     * nothing is open it only reports the state.
     */
    private void disconnect(String reason) {
        if (closed && socket == null) {
            listener.onState(reason);
            return;
        }
        closed = true;
        registered = false;
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        Socket existing = socket;
        socket = null;
        synchronized (outputLock) {
            output = null;
        }
        if (existing != null) {
            try { existing.close(); } catch (IOException ignored) { }
        }
        if (dialog != null) {
            endCall(dialog, "SIP connection closed");
        }
        // Only MESSAGE requests carry a messageId; other pending requests are dropped without a
        // callback.
        for (Pending request : pending.values()) {
            if (request.messageId != null) {
                listener.onMessageStatus(request.messageId, false, "SIP connection closed");
            }
        }
        pending.clear();
        responses.clear();
        inviteAcks.clear();
        listener.onState(reason);
    }

    /**
     * Normalizes a destination to a SIP URI: "1001" becomes "sip:1001@" plus the account domain,
     * "1001@host" becomes "sip:1001@host", and a sips: URI is refused on a TCP account.
     */
    private String target(String destination) throws IOException {
        if (destination == null) {
            throw new IOException("Enter a SIP destination");
        }
        String value = destination.trim();
        if (!value.startsWith("sip:") && !value.startsWith("sips:")) {
            value = "sip:" + value + (value.indexOf('@') < 0 ? "@" + config.domain : "");
        }
        value = safeUri(value);
        if (value.startsWith("sips:") && !config.tls) {
            throw new IOException("This destination requires a TLS account");
        }
        return value;
    }

    /**
     * Accepts only user@host URIs of at most 2048 characters with simple ;name=value parameters,
     * leaving no spaces, angle brackets, quotes or CRLF that could break the request line or a
     * header.
     */
    private static String safeUri(String uri) throws IOException {
        if (uri == null || uri.length() > 2048
                || !uri.matches("sips?:[A-Za-z0-9_.!~*'()+%\\-]+@[A-Za-z0-9.\\-\\[\\]:]+"
                + "(?:;[A-Za-z0-9_-]+(?:=[A-Za-z0-9._~!$&'()*+,:=@%\\[\\]\\-]+)?)*")) {
            throw new IOException("Invalid SIP destination");
        }
        return uri;
    }

    /**
     * Answers an HTTP Digest challenge. HA1 is H(user:realm:password), extended to
     * H(HA1:nonce:cnonce) for -sess; HA2 is H(method:uri); the response is H(HA1:nonce:HA2), or
     * with qop=auth H(HA1:nonce:00000001:cnonce:auth:HA2). The nonce count is fixed at 1 because
     * each challenge is answered once, and the algorithm is echoed as the server wrote it.
     */
    private String digest(String challenge, String method, String uri) throws IOException {
        // The scheme name is matched case-insensitively over its seven characters including the
        // space.
        if (!challenge.regionMatches(true, 0, "Digest ", 0, 7)) {
            throw new IOException("Unsupported SIP authentication");
        }
        Map<String, String> values = digestParameters(challenge.substring(7));
        String realm = values.get("realm");
        String nonce = values.get("nonce");
        if (realm == null || nonce == null || nonce.isEmpty()) {
            throw new IOException("Invalid SIP challenge");
        }
        String requestedAlgorithm = values.containsKey("algorithm")
                ? values.get("algorithm") : "MD5";
        String normalized = requestedAlgorithm.toUpperCase(Locale.ROOT);
        boolean session = normalized.endsWith("-SESS");
        // "SHA-256-sess" becomes "SHA-256", which is also the MessageDigest name hash passes on; a
        // missing algorithm means MD5.
        String base = session ? normalized.substring(0, normalized.length() - 5) : normalized;
        if (!base.equals("MD5") && !base.equals("SHA-256")) {
            throw new IOException("Unsupported SIP digest algorithm");
        }
        String qop = values.get("qop");
        if (qop != null) {
            boolean auth = false;
            // qop is a list such as "auth,auth-int"; only auth is supported, so the list must
            // contain it.
            for (String option : qop.split(",")) {
                if (option.trim().equalsIgnoreCase("auth")) {
                    auth = true;
                }
            }
            if (!auth) {
                throw new IOException("Unsupported SIP digest quality of protection");
            }
            qop = "auth";
        }
        String cnonce = random();
        String ha1 = hash(base, config.username + ":" + realm + ":" + config.password);
        if (session) {
            ha1 = hash(base, ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = hash(base, method + ":" + uri);
        String payload = qop == null ? ha1 + ":" + nonce + ":" + ha2
                : ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2;
        String response = hash(base, payload);
        String header = "Digest username=" + quote(config.username)
                + ", realm=" + quote(realm)
                + ", nonce=" + quote(nonce)
                + ", uri=" + quote(uri)
                + ", response=" + quote(response)
                + ", algorithm=" + requestedAlgorithm;
        if (qop != null) {
            header += ", qop=auth, nc=00000001, cnonce=" + quote(cnonce);
        } else if (session) {
            header += ", cnonce=" + quote(cnonce);
        }
        if (values.containsKey("opaque")) {
            header += ", opaque=" + quote(values.get("opaque"));
        }
        return header;
    }

    /**
     * Parses comma-separated name=value pairs into lowercase names, later duplicates overwriting
     * earlier ones. Quoted values drop their quotes and unescape backslashes, so realm="a, b",
     * nonce=xy gives realm "a, b" and nonce "xy". A missing '=', an unclosed quote, a bad name or
     * text after a value throws.
     */
    private static Map<String, String> digestParameters(String input) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        int position = 0;
        while (position < input.length()) {
            while (position < input.length() && (input.charAt(position) == ','
                    || Character.isWhitespace(input.charAt(position)))) {
                position++;
            }
            if (position == input.length()) {
                break;
            }
            int equals = input.indexOf('=', position);
            if (equals < 0) {
                throw new IOException("Invalid SIP digest parameter");
            }
            String name = input.substring(position, equals).trim().toLowerCase(Locale.ROOT);
            position = equals + 1;
            while (position < input.length() && Character.isWhitespace(input.charAt(position))) {
                position++;
            }
            StringBuilder value = new StringBuilder();
            if (position < input.length() && input.charAt(position) == '"') {
                position++;
                // Local flag for the closing quote; it shadows the client's closed field only
                // inside this block.
                boolean closed = false;
                while (position < input.length()) {
                    char character = input.charAt(position++);
                    if (character == '"') {
                        closed = true;
                        break;
                    }
                    if (character == '\\' && position < input.length()) {
                        character = input.charAt(position++);
                    }
                    value.append(character);
                }
                if (!closed) {
                    throw new IOException("Invalid quoted SIP digest parameter");
                }
            } else {
                // An unquoted value runs to the next comma and is trimmed.
                int comma = input.indexOf(',', position);
                int end = comma < 0 ? input.length() : comma;
                value.append(input.substring(position, end).trim());
                position = end;
            }
            if (!name.matches("[a-z0-9_-]+")) {
                throw new IOException("Invalid SIP digest parameter");
            }
            values.put(name, value.toString());
            while (position < input.length() && Character.isWhitespace(input.charAt(position))) {
                position++;
            }
            // After a value only a comma or the end may follow, so realm="x" y throws.
            if (position < input.length() && input.charAt(position) != ',') {
                throw new IOException("Invalid SIP digest separator");
            }
        }
        return values;
    }

    /**
     * Returns the digest as lowercase hex; masking with 255 prints a negative byte such as -1 as
     * "ff", giving 32 characters for MD5 and 64 for SHA-256.
     */
    private static String hash(String base, String value) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(base);
            StringBuilder result = new StringBuilder();
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            for (byte b : bytes) {
                result.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SIP digest algorithm is unavailable", e);
        }
    }

    /**
     * Builds an audio SDP for a literal IP address; IP6 is chosen when the address has a colon. A
     * negative payload offers both 0 and 8, otherwise only the given one, while both rtpmap lines
     * are always listed.
     */
    private static String sdp(int port, String address, int payload) throws IOException {
        if (port < 1 || port > 65535 || address == null
                || !address.matches("[0-9A-Fa-f:.]+")) {
            throw new IOException("Invalid local audio endpoint");
        }
        String family = address.indexOf(':') >= 0 ? "IP6" : "IP4";
        String formats = payload < 0 ? "0 8" : Integer.toString(payload);
        return "v=0\r\n"
                + "o=- " + System.currentTimeMillis() + " 1 IN " + family + " " + address + "\r\n"
                + "s=aeroandroid\r\n"
                + "c=IN " + family + " " + address + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + port + " RTP/AVP " + formats + "\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n"
                + "a=sendrecv\r\n"
                + "a=ptime:20\r\n";
    }

    /**
     * Takes the first audio RTP/AVP m-line and picks the first of payloads 0 or 8 in its listed
     * order, so "m=audio 4000 RTP/AVP 18 8 0" selects 8. A c= line inside that section overrides
     * one seen before it, and parsing stops at the next m-line.
     */
    private static Media media(Message message) throws IOException {
        if (!message.first("content-type").toLowerCase(Locale.ROOT).startsWith("application/sdp")) {
            throw new IOException("SIP call has no SDP");
        }
        String connection = null;
        String mediaConnection = null;
        int port = 0;
        int selected = -1;
        boolean inAudio = false;
        boolean sawAudio = false;
        String[] lines = new String(message.body, StandardCharsets.UTF_8).split("\\r?\\n");
        for (String line : lines) {
            if (line.startsWith("m=")) {
                if (sawAudio) {
                    break;
                }
                String[] fields = line.substring(2).trim().split("\\s+");
                inAudio = fields.length >= 4 && fields[0].equals("audio")
                        && fields[2].equals("RTP/AVP");
                if (inAudio) {
                    sawAudio = true;
                    try {
                        port = Integer.parseInt(fields[1]);
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid remote audio port");
                    }
                    for (int i = 3; i < fields.length; i++) {
                        if (fields[i].equals("0") || fields[i].equals("8")) {
                            selected = Integer.parseInt(fields[i]);
                            break;
                        }
                    }
                }
            } else if (line.startsWith("c=IN IP4 ") || line.startsWith("c=IN IP6 ")) {
                String value = line.substring(9).trim();
                if (!sawAudio) {
                    connection = value;
                } else if (inAudio) {
                    mediaConnection = value;
                }
            } else if (sawAudio && (line.equals("a=inactive") || line.equals("a=sendonly")
                    || line.equals("a=recvonly"))) {
                throw new IOException("One-way audio and hold are not supported");
            }
        }
        String address = mediaConnection != null ? mediaConnection : connection;
        if (!sawAudio || selected < 0 || port < 1 || port > 65535 || address == null
                || !address.matches("[0-9A-Fa-f:.]+") || address.equals("0.0.0.0")
                || address.equals("::")) {
            throw new IOException("No supported G.711 audio endpoint");
        }
        return new Media(address, port, selected);
    }

    /**
     * Reads one message from the stream. Leading empty lines such as keep-alives are skipped,
     * folded header lines are joined, compact header names are expanded and the body is read to
     * exactly Content-Length bytes, which defaults to zero when the header is absent.
     */
    private static Message readMessage(InputStream input) throws IOException {
        String start;
        do {
            start = line(input);
        } while (start.isEmpty());
        Message message = new Message();
        boolean response = start.startsWith("SIP/2.0 ");
        if (response) {
            // Status codes must be 100 to 699, and the three digits always sit at characters 8 to
            // 10 after "SIP/2.0 ".
            if (!start.matches("SIP/2\\.0 [1-6][0-9]{2}(?: .*)?")) {
                throw new IOException("Invalid SIP response");
            }
            message.status = Integer.parseInt(start.substring(8, 11));
        } else {
            String[] parts = start.split(" ", -1);
            // A request line needs exactly three single-space-separated parts, an uppercase method
            // and the SIP/2.0 version.
            if (parts.length != 3 || !parts[0].matches("[A-Z]+") || !parts[2].equals("SIP/2.0")) {
                throw new IOException("Invalid SIP request line");
            }
            message.method = parts[0];
            message.uri = parts[1];
        }
        int consumed = start.length();
        String current = null;
        while (true) {
            String header = line(input);
            consumed += header.length() + 2;
            if (consumed > MAX_HEADERS) {
                throw new IOException("SIP headers are too large");
            }
            if (header.isEmpty()) {
                int length = 0;
                List<String> lengthHeaders = message.all("content-length");
                if (!lengthHeaders.isEmpty()) {
                    // More than one Content-Length, or a value that is not one to seven digits, is
                    // refused rather than guessed.
                    if (lengthHeaders.size() != 1 || !lengthHeaders.get(0).matches("[0-9]{1,7}")) {
                        throw new IOException("Invalid SIP content length");
                    }
                    length = Integer.parseInt(lengthHeaders.get(0));
                }
                if (length > MAX_BODY) {
                    throw new IOException("SIP body is too large");
                }
                message.body = new byte[length];
                int offset = 0;
                // read may return fewer bytes than asked, so the loop runs until the body is full
                // or the stream ends.
                while (offset < length) {
                    int read = input.read(message.body, offset, length - offset);
                    if (read < 0) {
                        throw new EOFException("Incomplete SIP body");
                    }
                    offset += read;
                }
                return message;
            }
            // A line starting with a space or tab continues the previous header's last value,
            // joined with a single space.
            if ((header.charAt(0) == ' ' || header.charAt(0) == '\t') && current != null) {
                List<String> values = message.headers.get(current);
                values.set(values.size() - 1, values.get(values.size() - 1) + " " + header.trim());
                continue;
            }
            int colon = header.indexOf(':');
            if (colon < 1) {
                throw new IOException("Invalid SIP header");
            }
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9-]+")) {
                throw new IOException("Invalid SIP header name");
            }
            // Compact names are stored under their long forms so lookups such as first("via") find
            // both spellings.
            current = canonical(name);
            if (!message.headers.containsKey(current)) {
                message.headers.put(current, new ArrayList<>());
            }
            message.headers.get(current).add(header.substring(colon + 1).trim());
        }
    }

    /**
     * Reads one CRLF-terminated line byte by byte and returns it without the CRLF, decoded as
     * UTF-8. A bare LF, a NUL byte or more than 8192 bytes throws, and end of stream raises
     * EOFException.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            int value = input.read();
            if (value < 0) {
                throw new EOFException("SIP transport closed");
            }
            if (value == '\n') {
                byte[] raw = bytes.toByteArray();
                if (raw.length == 0 || raw[raw.length - 1] != '\r') {
                    throw new IOException("SIP requires CRLF framing");
                }
                return new String(raw, 0, raw.length - 1, StandardCharsets.UTF_8);
            }
            if (value == 0 || bytes.size() >= 8192) {
                throw new IOException("Invalid SIP header line");
            }
            bytes.write(value);
        }
    }

    /**
     * Maps the RFC 3261 compact header forms used by this client to their full names.
     */
    private static String canonical(String name) {
        switch (name) {
            case "v": return "via";
            case "f": return "from";
            case "t": return "to";
            case "i": return "call-id";
            case "m": return "contact";
            case "l": return "content-length";
            case "c": return "content-type";
            default: return name;
        }
    }

    /**
     * Finds a ;name=value parameter case-insensitively and returns "" when it is absent. The Via
     * value "SIP/2.0/TCP h:5060;branch=z9hG4bKx;rport" yields "z9hG4bKx" for branch.
     */
    private static String parameter(String value, String name) {
        String[] parts = value.split(";");
        for (String part : parts) {
            int separator = part.indexOf('=');
            if (separator > 0 && part.substring(0, separator).trim().equalsIgnoreCase(name)) {
                return part.substring(separator + 1).trim();
            }
        }
        return "";
    }

    /**
     * Extracts the URI from a name-addr or addr-spec: "\"X\" <sip:a@b>;tag=1" and "sip:a@b;tag=1"
     * both give "sip:a@b".
     */
    private static String address(String value) {
        int start = value.indexOf('<');
        int end = value.indexOf('>');
        if (start >= 0 && end > start) {
            return value.substring(start + 1, end);
        }
        int parameters = value.indexOf(';');
        return (parameters >= 0 ? value.substring(0, parameters) : value).trim();
    }

    /**
     * Adds the tag only when the header has none, so a To that already carries the peer's tag is
     * never given a second one.
     */
    private static String withTag(String header, String tag) {
        return parameter(header, "tag").isEmpty() ? header + ";tag=" + tag : header;
    }

    /**
     * Splits Record-Route values only at commas followed by '<', so "<sip:p1;lr>, <sip:p2;lr>"
     * yields two routes. A caller reading a response reverses them to get its route set.
     */
    private static List<String> routeHeaders(Message message, boolean reverse) {
        List<String> routes = new ArrayList<>();
        for (String header : message.all("record-route")) {
            for (String route : header.split(",(?=\\s*<)")) {
                routes.add(route.trim());
            }
        }
        if (reverse) {
            Collections.reverse(routes);
        }
        return routes;
    }

    /**
     * The Contact expires parameter wins over the Expires header; the result is clamped to
     * 1..86400 s, and a missing or non-numeric value returns the fallback.
     */
    private static int expiry(Message response, int fallback) {
        String value = parameter(response.first("contact"), "expires");
        if (value.isEmpty()) {
            value = response.first("expires");
        }
        try {
            return Math.max(1, Math.min(86_400, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Rejects null and any CR, LF or NUL, so a value cannot end a header line early or inject
     * another header.
     */
    private static String clean(String value, String label) {
        if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid " + label);
        }
        return value;
    }

    /**
     * Backslashes are escaped before quotes; the reverse order would double the backslashes just
     * added for the quotes.
     */
    private static String quote(String value) {
        return "\"" + clean(value, "SIP header")
                .replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Returns 32 lowercase hex characters from a random UUID, used for tags, Call-IDs, branches,
     * cnonces and message ids.
     */
    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Joins the UTF-8 header text and the raw body into the single array that write sends in one
     * call.
     */
    private static byte[] packet(String headers, byte[] body) {
        byte[] head = headers.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[head.length + body.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(body, 0, packet, head.length, body.length);
        return packet;
    }
}
