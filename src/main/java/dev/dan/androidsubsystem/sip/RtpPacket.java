/*
 * Reads and writes the fixed 12-byte RTP header: payloadOffset and payloadLength locate the
 * payload of a received packet, returning -1 when it is malformed, and header fills in the first
 * 12 bytes of an outgoing packet.
 */
package dev.dan.androidsubsystem.sip;

/** Conservative RTP header parser/builder. */
public final class RtpPacket {
  private RtpPacket() { }

  public static int payloadOffset(byte[] packet, int length) {
    if (length < 12 || length > packet.length || ((packet[0] & 0xff) >>> 6) != 2) {
      return -1;
    }
    // The low four bits count the 4-byte CSRC entries that follow the fixed header.
    int offset = 12 + 4 * (packet[0] & 0x0f);
    if (offset > length) {
      return -1;
    }
    if ((packet[0] & 0x10) != 0) {
      if (length - offset < 4) {
        return -1;
      }
      // The extension length is given in 32-bit words and follows the extension's own 4-byte
      // header.
      int extensionWords = ((packet[offset + 2] & 0xff) << 8) | (packet[offset + 3] & 0xff);
      if (extensionWords > (length - offset - 4) / 4) {
        return -1;
      }
      offset += 4 + extensionWords * 4;
    }
    return payloadLength(packet, length, offset) > 0 ? offset : -1;
  }

  public static int payloadLength(byte[] packet, int length, int offset) {
    if (offset < 12 || length > packet.length || length < offset) {
      return -1;
    }
    int padding = 0;
    if ((packet[0] & 0x20) != 0) {
      // With the padding bit set, the last byte gives the padding count, which must be at least 1
      // and fit after the offset; for example 172 bytes, offset 12 and padding 4 leave 156.
      padding = packet[length - 1] & 0xff;
    }
    if ((packet[0] & 0x20) != 0 && (padding == 0 || padding > length - offset)) {
      return -1;
    }
    return length - offset - padding;
  }

  public static void header(
      byte[] packet, int payloadType, boolean marker, int sequence, long timestamp,
      int synchronizationSource) {
    if (packet.length < 12) {
      throw new IllegalArgumentException("RTP header is too short");
    }
    // 0x80 means version 2 with no padding, extension or CSRCs; only the low 32 bits of timestamp
    // are written.
    packet[0] = (byte) 0x80;
    packet[1] = (byte) (payloadType | (marker ? 0x80 : 0));
    packet[2] = (byte) (sequence >>> 8);
    packet[3] = (byte) sequence;
    packet[4] = (byte) (timestamp >>> 24);
    packet[5] = (byte) (timestamp >>> 16);
    packet[6] = (byte) (timestamp >>> 8);
    packet[7] = (byte) timestamp;
    packet[8] = (byte) (synchronizationSource >>> 24);
    packet[9] = (byte) (synchronizationSource >>> 16);
    packet[10] = (byte) (synchronizationSource >>> 8);
    packet[11] = (byte) synchronizationSource;
  }
}
