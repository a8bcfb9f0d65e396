package dev.dan.androidsubsystem.sip;

/** ITU-T G.711 companding: PCMU (mu-law, payload type 0) and PCMA (A-law, payload type 8). */
final class G711 {
  private static final int BIAS = 0x84;
  private static final int CLIP = 32_635;

  private G711() { }

  /** Compresses one 16-bit linear sample to one byte of the payload type's law. */
  static byte encode(short sample, int payloadType) {
    return payloadType == 8 ? alaw(sample) : ulaw(sample);
  }

  /** Expands one byte of the payload type's law to a 16-bit linear sample. */
  static short decode(byte value, int payloadType) {
    return payloadType == 8 ? linearFromAlaw(value) : linearFromUlaw(value);
  }

  private static byte ulaw(short sample) {
    int sign = sample < 0 ? 0x80 : 0;
    int magnitude = Math.min(Math.abs((int) sample), CLIP) + BIAS;
    // The exponent is the position of the highest set bit from bit 7 to bit 14.
    int exponent = 7;
    for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
    int mantissa = (magnitude >> (exponent + 3)) & 0x0f;
    return (byte) ~(sign | (exponent << 4) | mantissa);
  }

  private static short linearFromUlaw(byte value) {
    int bits = ~value & 0xff;
    int exponent = (bits >> 4) & 0x07;
    int magnitude = ((((bits & 0x0f) << 3) + BIAS) << exponent) - BIAS;
    return (short) ((bits & 0x80) != 0 ? -magnitude : magnitude);
  }

  private static byte alaw(short sample) {
    int sign = sample >= 0 ? 0x80 : 0;
    int magnitude = Math.min(sample >= 0 ? sample : -sample - 1, 32_767) >> 3;
    int exponent = 0;
    while (exponent < 7 && magnitude >= (32 << exponent)) exponent++;
    int mantissa = exponent == 0 ? magnitude >> 1 : (magnitude >> exponent) & 0x0f;
    return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
  }

  private static short linearFromAlaw(byte value) {
    int bits = (value ^ 0x55) & 0xff;
    int exponent = (bits >> 4) & 0x07;
    int mantissa = bits & 0x0f;
    int magnitude = exponent == 0
        ? (mantissa << 4) + 8
        : ((mantissa << 4) + 0x108) << (exponent - 1);
    return (short) ((bits & 0x80) != 0 ? magnitude : -magnitude);
  }
}
