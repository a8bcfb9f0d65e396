package dev.dan.androidsubsystem.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {
  /** Both laws give G.711's codes for silence and round-trip every sample within the law's step. */
  @Test
  public void bothLawsRoundTripWithinTheirStep() {
    assertEquals((byte) 0xff, G711.encode((short) 0, 0));
    assertEquals((byte) 0xd5, G711.encode((short) 0, 8));
    for (int payloadType : new int[] {0, 8}) {
      for (int sample = -32768; sample <= 32767; sample++) {
        int decoded = G711.decode(G711.encode((short) sample, payloadType), payloadType);
        // Each segment's step is at most a sixteenth of its samples (mu-law clips at 32635).
        int tolerance = Math.max(16, Math.min(Math.abs(sample), 32635) / 16)
            + Math.max(0, Math.abs(sample) - 32635);
        assertTrue(payloadType + ": " + sample + " gave " + decoded,
            Math.abs(decoded - sample) <= tolerance);
      }
    }
  }
}
