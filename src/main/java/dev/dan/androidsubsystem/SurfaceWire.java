package dev.dan.androidsubsystem;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Frame messages of the "rgba-tcp-v1" transport, in the session's framing: one type byte, then a
 * big-endian int length of the body. Type 3 is JSON and 16 is control, so frames use type 1.
 */
final class SurfaceWire {
    static final int FRAME = 1;

    private SurfaceWire() {
    }

    /**
     * The body is width and height as ints, the image timestamp in nanoseconds as a long, then
     * the tightly packed RGBA rows, width * height * 4 bytes. The caller holds the session lock.
     */
    static void writeFrame(DataOutputStream output, int width, int height, long timestamp,
            byte[] pixels) throws IOException {
        output.writeByte(FRAME);
        output.writeInt(16 + pixels.length);
        output.writeInt(width);
        output.writeInt(height);
        output.writeLong(timestamp);
        output.write(pixels);
        output.flush();
    }
}
