/*
 * Writes one frame with SurfaceWire.writeFrame after some unrelated bytes, then reads it back
 * field by field. The read pins the frame layout: FRAME byte, length, width, height, timestamp and
 * raw pixels, with nothing after them.
 */
package dev.dan.androidsubsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Job 12: the frame that SurfaceServer.sendPending writes, read back as the Mac client reads it. */
public class SurfaceWireTest {
  @Test
  public void aFrameCarriesItsSizeTimestampAndPackedRows() throws Exception {
    // A 3 by 2 frame at 4 bytes per pixel is 24 bytes, numbered 0..23 so any reordering shows.
    byte[] pixels = new byte[3 * 2 * 4];
    for (int index = 0; index < pixels.length; index++) pixels[index] = (byte) index;
    var bytes = new ByteArrayOutputStream();
    var output = new DataOutputStream(bytes);
    // Seven bytes already in the stream show that the frame is appended after them.
    output.writeByte(3);
    output.writeInt(2);
    output.writeBytes("{}");
    SurfaceWire.writeFrame(output, 3, 2, 123_456_789_012L, pixels);

    var input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    input.skipBytes(1 + 4 + 2);
    assertEquals(SurfaceWire.FRAME, input.readUnsignedByte());
    // The length counts what follows it: 4 + 4 + 8 + 24 = 40.
    assertEquals(4 + 4 + 8 + pixels.length, input.readInt());
    assertEquals(3, input.readInt());
    assertEquals(2, input.readInt());
    assertEquals(123_456_789_012L, input.readLong());
    byte[] rows = new byte[pixels.length];
    input.readFully(rows);
    assertArrayEquals(pixels, rows);
    assertEquals(-1, input.read());
  }
}
