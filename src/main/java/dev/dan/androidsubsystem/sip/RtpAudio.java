/*
 * Runs two-way RTP audio for one call over a single UDP socket. start checks the codec and peer,
 * connects the socket, opens an 8 kHz mono 16-bit voice recorder and a streaming player, then
 * launches a capture thread that sends 160-sample RTP packets and a receive thread that filters,
 * decodes and plays incoming ones. Both threads loop while running is set and report errors
 * through fail, which closes the session and notifies the FailureListener. An instance can be
 * started at most once, and close may be called any number of times.
 */
package dev.dan.androidsubsystem.sip;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

/** Full-duplex 8 kHz PCMU/PCMA RTP audio for one active call. */
public final class RtpAudio implements Closeable {
  public interface FailureListener { void onFailure(IOException exception); }

  private static final int RATE = 8_000;
  /**
   * 160 samples is 20 ms at 8 kHz, and at one encoded byte per sample it is also the payload size
   * of each sent packet.
   */
  private static final int SAMPLES = 160;
  /**
   * 1,920 samples is 240 ms; incoming payloads longer than this are skipped, not truncated.
   */
  private static final int MAX_AUDIO = 1_920;

  /**
   * Guards started, closed and the device and thread fields in start and close; the workers get
   * their devices as parameters and otherwise read volatile fields.
   */
  private final Object lock = new Object();
  private final DatagramSocket socket;
  private AudioRecord recorder;
  private AudioTrack player;
  private Thread captureThread;
  private Thread receiveThread;
  private volatile boolean running;
  private volatile boolean muted;
  private volatile FailureListener failureListener;
  private boolean started;
  private volatile boolean closed;

  public RtpAudio() throws IOException {
    socket = new DatagramSocket();
    // The timeout wakes the receive thread every 500 ms so it can recheck running on a silent
    // line.
    socket.setSoTimeout(500);
  }

  public int getLocalPort() {
    return socket.getLocalPort();
  }

  public void setFailureListener(FailureListener listener) {
    failureListener = listener;
  }

  public void setMuted(boolean value) {
    // The capture thread reads this once per frame, so a change applies from the next packet;
    // muted frames are still sent, encoding 0 for every sample.
    muted = value;
  }

  /**
   * Payload type 0 is PCMU and 8 is PCMA. started is set before anything is opened, so after a
   * failed start the instance is closed for good.
   */
  public void start(String remoteAddress, int remotePort, int payloadType) throws IOException {
    if (payloadType != 0 && payloadType != 8) {
      throw new IOException("Only PCMU and PCMA audio are supported");
    }
    if (remotePort < 1 || remotePort > 65_535) {
      throw new IOException("Invalid remote audio port");
    }
    InetAddress remote = InetAddress.getByName(remoteAddress);
    synchronized (lock) {
      if (closed || started) {
        throw new IOException("Audio session has already been used");
      }
      started = true;
      try {
        socket.connect(remote, remotePort);
        int captureMinimum = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int playerMinimum = AudioTrack.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (captureMinimum <= 0 || playerMinimum <= 0) {
          throw new IOException("This device cannot provide 8 kHz call audio");
        }
        recorder = new AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            Math.max(captureMinimum, SAMPLES * 2 * 8));
        player = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(Math.max(playerMinimum, SAMPLES * 2 * 8))
            .build();
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED
            || player.getState() != AudioTrack.STATE_INITIALIZED) {
          throw new IOException("Call audio could not be initialized");
        }
        recorder.startRecording();
        player.play();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
          throw new IOException("Microphone recording did not start");
        }
        // running must be set before the threads start, because each loop exits at once when it is
        // false. The threads get local copies of the devices because close sets the fields to
        // null.
        running = true;
        AudioRecord capture = recorder;
        AudioTrack playback = player;
        captureThread = new Thread(
            () -> capture(capture, payloadType), "SIP microphone RTP");
        receiveThread = new Thread(
            () -> receive(playback, remote, remotePort, payloadType), "SIP speaker RTP");
        captureThread.setDaemon(true);
        receiveThread.setDaemon(true);
        captureThread.start();
        receiveThread.start();
      } catch (IOException exception) {
        close();
        throw exception;
      } catch (RuntimeException exception) {
        close();
        throw new IOException("Microphone or speaker could not be started", exception);
      }
    }
  }

  /**
   * Fills exactly 160 samples per pass, looping over short reads, then sends a 172-byte packet
   * with the marker bit set only on the first. Sequence, SSRC and timestamp start at random
   * values; for example sequence 65,535 is followed by 0, and the timestamp grows by 160 per
   * packet, wrapping as an unsigned 32-bit value.
   */
  private void capture(AudioRecord capture, int payloadType) {
    SecureRandom random = new SecureRandom();
    int sequence = random.nextInt(65_536);
    int synchronizationSource = random.nextInt();
    int timestamp = random.nextInt();
    byte[] packet = new byte[12 + SAMPLES];
    short[] pcm = new short[SAMPLES];
    boolean firstPacket = true;
    try {
      while (running) {
        int count = 0;
        while (running && count < SAMPLES) {
          int read = capture.read(pcm, count, SAMPLES - count);
          if (read <= 0) {
            throw new IOException("Microphone stopped providing call audio");
          }
          count += read;
        }
        // If close cleared running during a partial read, that partial frame is dropped instead of
        // sent.
        if (!running) {
          return;
        }
        RtpPacket.header(
            packet, payloadType, firstPacket, sequence, Integer.toUnsignedLong(timestamp),
            synchronizationSource);
        boolean quiet = muted;
        for (int index = 0; index < count; index++) {
          packet[12 + index] = G711.encode(quiet ? 0 : pcm[index], payloadType);
        }
        socket.send(new DatagramPacket(packet, 12 + count));
        sequence = (sequence + 1) & 0xffff;
        timestamp += count;
        firstPacket = false;
      }
    } catch (IOException | RuntimeException exception) {
      fail(exception);
    }
  }

  /**
   * Plays only packets from the connected peer that have a valid header, the negotiated payload
   * type and 1 to 1,920 payload bytes. Blocking writes pace the loop to playback, and the first
   * accepted packet fixes the SSRC that later ones must match.
   */
  private void receive(
      AudioTrack playback, InetAddress remote, int remotePort, int payloadType) {
    byte[] buffer = new byte[4096];
    short[] pcm = new short[MAX_AUDIO];
    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
    boolean started = false;
    int lastSequence = 0;
    int lastSynchronizationSource = 0;
    try {
      while (running) {
        try {
          datagram.setLength(buffer.length);
          socket.receive(datagram);
        } catch (SocketTimeoutException timeout) {
          continue;
        }
        if (!remote.equals(datagram.getAddress()) || remotePort != datagram.getPort()) {
          continue;
        }
        int length = datagram.getLength();
        int payloadOffset = RtpPacket.payloadOffset(buffer, length);
        // Masking with 0x7f removes the marker bit before comparing payload types.
        if (payloadOffset < 0 || (buffer[1] & 0x7f) != payloadType) {
          continue;
        }
        int audioLength = RtpPacket.payloadLength(buffer, length, payloadOffset);
        if (audioLength <= 0 || audioLength > pcm.length) {
          continue;
        }
        int synchronizationSource =
            ((buffer[8] & 0xff) << 24)
                | ((buffer[9] & 0xff) << 16)
                | ((buffer[10] & 0xff) << 8)
                | (buffer[11] & 0xff);
        // The signed 16-bit difference counts wraparound as newer: last 65,535 and new 0 gives 1
        // and is played, while a repeat gives 0 and an older number a negative value, so both are
        // dropped.
        int sequence = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
        // Drop packets from another source or that are late or repeated.
        if (started
            && (lastSynchronizationSource != synchronizationSource
                || (short) (sequence - lastSequence) <= 0)) {
          continue;
        }
        started = true;
        lastSequence = sequence;
        lastSynchronizationSource = synchronizationSource;
        for (int index = 0; index < audioLength; index++) {
          pcm[index] = G711.decode(buffer[payloadOffset + index], payloadType);
        }
        // A zero or negative write result, which includes error codes, ends the call audio.
        for (int offset = 0; running && offset < audioLength; ) {
          int written = playback.write(
              pcm, offset, audioLength - offset, AudioTrack.WRITE_BLOCKING);
          if (written <= 0) {
            throw new IOException("Speaker stopped accepting call audio");
          }
          offset += written;
        }
      }
    } catch (IOException | RuntimeException exception) {
      fail(exception);
    }
  }

  /**
   * Returns early once running is cleared, so errors caused by close itself, such as receive
   * failing on the closed socket, are not reported. Otherwise it closes first, then calls the
   * listener on the failing worker thread, wrapping non-IO errors in an IOException.
   */
  private void fail(Exception exception) {
    if (!running) {
      return;
    }
    close();
    FailureListener listener = failureListener;
    if (listener != null) {
      listener.onFailure(exception instanceof IOException failure
          ? failure
          : new IOException("Call audio failed", exception));
    }
  }

  @Override
  public void close() {
    // The lock covers only taking the state; the socket, devices and joins are handled after it is
    // released, so the lock is not held while waiting on workers. Closing the socket first ends a
    // blocked receive, and each release error is ignored so the later steps still run.
    AudioRecord capture;
    AudioTrack playback;
    Thread capturing;
    Thread receiving;
    synchronized (lock) {
      if (closed) {
        return;
      }
      closed = true;
      running = false;
      capture = recorder;
      playback = player;
      capturing = captureThread;
      receiving = receiveThread;
      recorder = null;
      player = null;
    }
    socket.close();
    if (capture != null) {
      try { capture.stop(); } catch (RuntimeException ignored) { }
      try { capture.release(); } catch (RuntimeException ignored) { }
    }
    if (playback != null) {
      try { playback.stop(); } catch (RuntimeException ignored) { }
      try { playback.release(); } catch (RuntimeException ignored) { }
    }
    join(capturing);
    join(receiving);
  }

  private static void join(Thread thread) {
    // close runs on a worker thread when reached through fail, so the calling thread is skipped
    // because it cannot wait for itself; waits are capped at 750 ms.
    if (thread == null || thread == Thread.currentThread()) {
      return;
    }
    try {
      thread.join(750);
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    }
  }
}
