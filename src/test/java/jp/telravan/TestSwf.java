/*
 * Assembles SWF 4 files byte by byte for the tests and starts them on a Robolectric canvas. Bits
 * packs unaligned fields MSB-first and pads to a byte boundary before every byte-sized write. A
 * TestSwf collects tag records in one Bits and counts its ShowFrames; bytes() then wraps them with
 * the End tag, stage rectangle, rate and FWS header. Static helpers build the action records
 * carried by DoAction and button conditions, and start parses the file through Player and returns
 * a ready RenderContext.
 */
package jp.telravan;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.Deflater;

import jp.b.a.render.AndroidRenderer;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfCharacter;

/** Builds uncompressed SWF 4 movies for the tests: a 200 x 100 px (4000 x 2000 twips) stage. */
final class TestSwf {
    /**
     * Twips, 20 to a pixel; start passes W / 20 and H / 20 as the pixel size.
     */
    static final int W = 4000, H = 2000;

    /** MSB-first bit writer, as SWF packs its records. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * acc holds the pending bits of a partial byte and count how many there are; a full byte
         * is flushed when count reaches 8.
         */
        private int acc, count;

        /**
         * Writes the low n bits of v, highest first; negative values come out in two's complement,
         * so signed fields work when n is wide enough, e.g. -255 in 9 bits is 100000001.
         */
        Bits ub(long v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                acc = (acc << 1) | (int) ((v >> i) & 1);
                if (++count == 8) {
                    out.write(acc);
                    acc = count = 0;
                }
            }
            return this;
        }

        /**
         * Pads the partial byte with zero bits; does nothing when already aligned.
         */
        Bits align() { return count > 0 ? ub(0, 8 - count) : this; }
        Bits u8(int v) { align(); out.write(v); return this; }
        /**
         * Little-endian, as SWF stores integers: 0x1234 is written as 34 12.
         */
        Bits u16(int v) { return u8(v & 0xff).u8((v >> 8) & 0xff); }
        Bits u32(int v) { return u16(v & 0xffff).u16(v >>> 16); }
        Bits raw(byte[] b) { align(); out.write(b, 0, b.length); return this; }
        Bits add(Bits... parts) { for (Bits p : parts) raw(p.bytes()); return this; }
        Bits rgb(int c) { return u8(c >> 16 & 0xff).u8(c >> 8 & 0xff).u8(c & 0xff); }
        Bits str(String s) { return raw(s.getBytes(Charset.forName("Windows-31J"))).u8(0); }
        /**
         * Always 16-bit fields: 5 + 64 bits padded to 9 bytes, with the x range before the y
         * range.
         */
        Bits rect(int x0, int x1, int y0, int y1) { return ub(16, 5).ub(x0, 16).ub(x1, 16).ub(y0, 16).ub(y1, 16).align(); }
        /** MATRIX with a translation only */
        Bits matrix(int tx, int ty) { return ub(0, 2).ub(17, 5).ub(tx, 17).ub(ty, 17).align(); }
        /**
         * Calling bytes aligns the stream, so anything written afterwards starts on a new byte.
         */
        byte[] bytes() { align(); return out.toByteArray(); }
    }

    private final Bits tags = new Bits();
    /**
     * Counts ShowFrame tags for the frame count in the header.
     */
    private int frames;
    private int width = W, height = H;

    /** Another stage size, in twips. */
    TestSwf stage(int w, int h) { width = w; height = h; return this; }

    /**
     * A body under 63 bytes gets a short header packing code and length into one 16-bit word; 63
     * in the length bits means a 32-bit length follows. An empty ShowFrame becomes 1 << 6 =
     * 0x0040.
     */
    TestSwf tag(int code, Bits body) {
        byte[] b = body.bytes();
        if (b.length < 63) {
            tags.u16(code << 6 | b.length);
        } else {
            tags.u16(code << 6 | 63).u32(b.length);
        }
        tags.raw(b);
        return this;
    }

    TestSwf background(int rgb) { return tag(9, new Bits().rgb(rgb)); }
    TestSwf showFrame() { frames++; return tag(1, new Bits()); }
    /**
     * The action list ends with a 0 byte.
     */
    TestSwf doAction(Bits... actions) { return tag(12, new Bits().add(actions).u8(0)); }

    /** PlaceObject2 of a new character, with an optional instance name. */
    TestSwf place(int depth, int id, String name, int tx, int ty) {
        // PlaceObject2 flags: 0x02 a character, 0x04 a matrix, 0x20 a name, so 0x26 is 0x06 plus
        // the name.
        Bits b = new Bits().u8(name != null ? 0x26 : 0x06).u16(depth).u16(id).matrix(tx, ty);
        return tag(26, name != null ? b.str(name) : b);
    }

    /** DefineShape of a rectangle with one fill style (see solid / bitmapFill). */
    TestSwf rectShape(int id, int x0, int y0, int x1, int y1, Bits fill) {
        // Fill and line style counts 1 and 0, then 1 fill bit and 0 line bits; the style-change
        // record 000101 moves to the corner (x0, y0) with 16-bit coordinates and selects fill
        // index 1.
        Bits b = new Bits().u16(id).rect(x0, x1, y0, y1).u8(1).add(fill).u8(0).ub(1, 4).ub(0, 4)
                .ub(0b000101, 6).ub(16, 5).ub(x0, 16).ub(y0, 16).ub(1, 1);
        // Four straight edges go right, down, left and up, back to the corner; 14 means 16-bit
        // deltas because the format adds 2, and the 1 flag marks a general line carrying both
        // deltas.
        int[][] edges = {{x1 - x0, 0}, {0, y1 - y0}, {x0 - x1, 0}, {0, y0 - y1}};
        for (int[] e : edges) {
            b.ub(0b11, 2).ub(14, 4).ub(1, 1).ub(e[0], 16).ub(e[1], 16);
        }
        // Six zero bits form the end-of-shape record.
        return tag(2, b.ub(0, 6));
    }

    /** DefineShape of one straight line from (x0, y0) to (x1, y1) with one black line style of the given width in twips. */
    TestSwf lineShape(int id, int x0, int y0, int x1, int y1, int width) {
        // No fill styles and one black line style of the given width, with 0 fill bits and 1 line
        // bit; the style-change record 001001 moves to (x0, y0) and selects line style 1, then one
        // straight edge runs to (x1, y1).
        Bits b = new Bits().u16(id).rect(x0, x1, y0, y1).u8(0).u8(1).u16(width).rgb(0).ub(0, 4).ub(1, 4)
                .ub(0b001001, 6).ub(16, 5).ub(x0, 16).ub(y0, 16).ub(1, 1)
                .ub(0b11, 2).ub(14, 4).ub(1, 1).ub(x1 - x0, 16).ub(y1 - y0, 16);
        return tag(2, b.ub(0, 6));
    }

    /**
     * Fill type 0 is a solid colour; 0x41 is a clipped bitmap fill, here with a zero-translation
     * matrix.
     */
    static Bits solid(int rgb) { return new Bits().u8(0).rgb(rgb); }
    static Bits bitmapFill(int bitmapId) { return new Bits().u8(0x41).u16(bitmapId).matrix(0, 0); }

    /** DefineBitsLossless, 24-bit, every pixel the given colour. */
    TestSwf bitmap(int id, int w, int h, int rgb) {
        // Format 5 stores four bytes per pixel: a leading 0, then red, green and blue.
        byte[] px = new byte[w * h * 4];
        for (int i = 0; i < px.length; i += 4) {
            px[i + 1] = (byte) (rgb >> 16); px[i + 2] = (byte) (rgb >> 8); px[i + 3] = (byte) rgb;
        }
        Deflater d = new Deflater();
        d.setInput(px);
        d.finish();
        // The 64 bytes above the raw size leave room for the zlib header and checksum; n is the
        // count actually written.
        byte[] z = new byte[px.length + 64];
        int n = d.deflate(z);
        return tag(20, new Bits().u16(id).u8(5).u16(w).u16(h).raw(java.util.Arrays.copyOf(z, n)));
    }

    /** DefineButton2 showing character charId in all states, with BUTTONCONDACTIONs (see cond). */
    TestSwf button2(int id, int charId, Bits... conds) {
        // Flags 0, then the action-offset field, which is 0 when no conditions follow; one record
        // shows charId in states 0x0F at depth 1, followed by an empty colour-transform byte and
        // the 0 that ends the records.
        Bits b = new Bits().u16(id).u8(0).u16(conds.length == 0 ? 0 : 18)
                .u8(0x0F).u16(charId).u16(1).matrix(0, 0).u8(0).u8(0);
        for (int i = 0; i < conds.length; i++) {
            byte[] c = conds[i].bytes();
            // Each condition is prefixed by its size including this 2-byte field, and the last one
            // by 0.
            b.u16(i == conds.length - 1 ? 0 : c.length + 2).raw(c);
        }
        return tag(34, b);
    }

    /** condition bits as written (IdleToOverDown is 0x80, IdleToOverUp 0x01), key code, actions */
    static Bits cond(int flags, int key, Bits... actions) {
        // The key code fills the upper seven bits of the second byte, so '5' (0x35) is written as
        // 0x6A.
        return new Bits().u8(flags).u8(key << 1).add(actions).u8(0);
    }

    /** DefineSprite with the given frames' actions (one DoAction per frame). */
    TestSwf sprite(int id, Bits[]... frameActions) {
        // Frames are built in a separate TestSwf, and tag(0) appends the End tag that closes the
        // sprite's tag list.
        TestSwf inner = new TestSwf();
        for (Bits[] actions : frameActions) {
            inner.doAction(actions).showFrame();
        }
        return tag(39, new Bits().u16(id).u16(frameActions.length).raw(inner.tag(0, new Bits()).tags.bytes()));
    }

    byte[] bytes() {
        // End tag after the last tag.
        byte[] t = new Bits().raw(tags.bytes()).u16(0).bytes();
        // Rate bytes 0 then 10 are 10.0 fps in 8.8 fixed point, low byte first.
        byte[] rest = new Bits().rect(0, width, 0, height).u8(0).u8(10).u16(frames).raw(t).bytes();
        // The length covers the whole file: 8 header bytes (signature, version, this length) plus
        // the rest.
        return new Bits().u8('F').u8('W').u8('S').u8(4).u32(8 + rest.length).raw(rest).bytes();
    }

    // ---- actions

    static Bits push(Object... values) {
        // Strings are type 0 and numbers type 1 as 32-bit floats, so an int such as 16394 is
        // pushed as a float.
        Bits v = new Bits();
        for (Object o : values) {
            if (o instanceof String) {
                v.u8(0).str((String) o);
            } else {
                v.u8(1).u32(Float.floatToIntBits(((Number) o).floatValue()));
            }
        }
        return record(0x96, v);
    }

    static Bits op(int code) { return new Bits().u8(code); }
    /** Branch (0x99) or If (0x9D) by a byte offset */
    static Bits jump(int code, int offset) { return record(code, new Bits().u16(offset)); }
    /**
     * Action records with a body are code, 16-bit body length and body; op writes codes that have
     * none.
     */
    static Bits record(int code, Bits body) { byte[] b = body.bytes(); return new Bits().u8(code).u16(b.length).raw(b); }
    static Bits set(String name, Object value) { return new Bits().add(push(name, value), op(0x1D)); }
    /**
     * Byte length of the parts as add would write them, used for branch offsets.
     */
    static int len(Bits... parts) { return new Bits().add(parts).bytes().length; }

    // ---- playing

    /** Parses the movie and readies it to play on the canvas through the Android renderer. */
    static RenderContext start(byte[] swf, TouchConfig config, final Canvas canvas) throws IOException {
        // lockCanvas returns the test canvas, so the renderer draws onto it.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };
        Player player = new Player(new AndroidRenderer(holder));
        SwfCharacter movie = player.loader.parse(new ByteArrayInputStream(swf));
        // The stage size is passed in pixels, 200 x 100.
        RenderContext ctx = new RenderContext(player, config, movie, W / 20, H / 20, 0);
        player.initLoop(ctx);
        return ctx;
    }

    static String var(RenderContext ctx, String name) {
        // Tests expect null here for a variable that was never set.
        return ctx.rootLayer.variables.getText(ctx, name);
    }
}
