/*
 * Stand-in media for the game's server (not the game's files, which can't be had): a small but
 * valid SWF movie (header, background colour, a few frames that stop at the last) and a short WAV
 * tone for the sound package, built in code.
 */
package standin;

import java.io.ByteArrayOutputStream;

final class Swf {
    /** Frames of each stand-in movie. */
    static final int FRAMES = 4;

    private Swf() {
    }

    /** An uncompressed SWF 4 movie (the player reads versions up to 4), 240x320 px, 12 fps, on the given background: FRAMES frames, stopped at the last. */
    static byte[] movie(int rgb) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // RECT: 5-bit field size, then xMin, xMax, yMin, yMax in twips (14 bits each)
        int[] rect = {0, 240 * 20, 0, 320 * 20};
        int nbits = 5 + 4 * 14;
        long acc = 14L;
        for (int v : rect) acc = (acc << 14) | v;
        acc <<= (64 - nbits);
        for (int k = 0; k < (nbits + 7) / 8; k++) body.write((int) (acc >>> (56 - 8 * k)) & 0xff);
        body.write(0); body.write(12);          // frame rate 12.0 (8.8 fixed, little-endian)
        body.write(FRAMES); body.write(0);      // frame count
        body.write((9 << 6) | 3); body.write(9 >> 2);   // SetBackgroundColor, 3 bytes
        body.write(rgb >> 16 & 0xff); body.write(rgb >> 8 & 0xff); body.write(rgb & 0xff);
        for (int f = 1; f <= FRAMES; f++) {
            if (f == FRAMES) {
                body.write((12 << 6) | 2); body.write(12 >> 2);   // DoAction, 2 bytes: Stop, End
                body.write(0x07); body.write(0);
            }
            body.write(1 << 6); body.write(0);  // ShowFrame
        }
        body.write(0); body.write(0);           // End
        byte[] b = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('F'); out.write('W'); out.write('S'); out.write(4);
        le32(out, 8 + b.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** A 0.2 s, 8 kHz, 8-bit mono WAV square tone. */
    static byte[] wav(int hz) {
        int n = 1600;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le32(out, 36 + n);
        out.writeBytes("WAVEfmt ".getBytes());
        le32(out, 16);
        out.write(1); out.write(0); out.write(1); out.write(0);   // PCM, mono
        le32(out, 8000);
        le32(out, 8000);
        out.write(1); out.write(0); out.write(8); out.write(0);   // block align 1, 8 bits
        out.writeBytes("data".getBytes());
        le32(out, n);
        for (int k = 0; k < n; k++) out.write((k * 2 * hz / 8000) % 2 == 0 ? 0xa0 : 0x60);
        return out.toByteArray();
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        for (int k = 0; k < 4; k++) out.write(v >>> (8 * k) & 0xff);
    }
}
