/*
 * Runs hand-assembled SWF 4 action bytecode through the player under Robolectric and checks the
 * resulting variables, clip state, button key handlers and colour transforms. Each test builds a
 * movie with TestSwf, and play parses it onto a 200 x 100 px bitmap canvas before stepping it
 * once. The checks then read root or clip variables back as text. withSprite supplies a two-frame
 * sprite whose second frame increments k, which lets a test see how often that frame's actions
 * ran.
 */
package jp.telravan;

import static jp.telravan.TestSwf.cond;
import static jp.telravan.TestSwf.jump;
import static jp.telravan.TestSwf.len;
import static jp.telravan.TestSwf.op;
import static jp.telravan.TestSwf.push;
import static jp.telravan.TestSwf.record;
import static jp.telravan.TestSwf.set;
import static jp.telravan.TestSwf.solid;
import static jp.telravan.TestSwf.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;

import jp.b.a.render.MovieClip;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfColorTransform;
import jp.telravan.TestSwf.Bits;

@RunWith(RobolectricTestRunner.class)
public class SwfActionsTest {
    /**
     * Sized to match the 4000 x 2000 twip stage, which TestSwf.start passes on as 200 x 100 px.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

    /** A 2-frame sprite (id 5) whose second frame counts k = k + 1 on the root. */
    private static TestSwf withSprite() {
        // k is read and written through the root path /:k, so the increment lands on the root
        // whichever clip runs it; frame 1 of the sprite has no actions, so only frame 2 changes k.
        return new TestSwf().rectShape(1, 0, 0, 400, 400, solid(0xff))
                .sprite(5, new Bits[0], new Bits[] {push("/:k", "/:k"), op(0x1C), push(1), op(0x0A), op(0x1D)});
    }

    private RenderContext play(TestSwf swf) throws Exception {
        // showFrame closes the caller's tags into a frame before start parses the movie and
        // readies the loop; the one advanceNext lets the tests read state after a full step.
        RenderContext ctx = TestSwf.start(swf.showFrame().bytes(), new TouchConfig(), canvas);
        ctx.engine.advanceNext(ctx);
        return ctx;
    }

    private static Bits setTarget(String path) {
        // SetTarget redirects the actions that follow to the clip at the path; the tests call it
        // with an empty path to switch back to the root.
        return record(0x8B, new Bits().str(path));
    }

    @Test
    public void runsActionScript() throws Exception {
        RenderContext ctx = play(withSprite().place(1, 5, "mc", 0, 0).doAction(
                push("s", "ab", "cd"), op(0x21), op(0x1D),
                push("n", 7, 6), op(0x0C), push(2), op(0x0B), op(0x1D),
                push("w", "a\u3042"), op(0x14), op(0x1D),
                push("c", "a\u3042"), op(0x31), op(0x1D),
                setTarget("/mc"), op(0x07), record(0x81, new Bits().u16(1)), setTarget(""),
                push("/mc:2"), record(0x9E, new Bits()),
                push("/mc", "mc2", 16394), op(0x24), push("/mc", "mc3", 16395), op(0x24), push("/mc3"), op(0x25),
                push(0, 1, "/mc"), op(0x27)));
        MovieClip root = ctx.rootLayer, mc = root.getChildByName("mc");

        assertEquals("abcd", var(ctx, "s"));
        assertEquals("40", var(ctx, "n"));
        assertEquals("3", var(ctx, "w"));
        assertEquals("2", var(ctx, "c"));
        assertFalse(mc.playing);
        assertEquals(2, mc.state.currentFrame);
        assertEquals("2", var(ctx, "k"));
        assertNotNull(root.getChildByName("mc2"));
        assertNull(root.getChildByName("mc3"));

        // The StartDrag above pops /mc, lock-centre 1 and constrain 0, so after a pointer move to
        // (60, 30) and one step the dragged clip is expected at the pointer position.
        ctx.engine.touchHandler.updatePosition(60, 30);
        ctx.engine.advanceNext(ctx);
        assertEquals(60f, mc.state.x, 0.01f);
        assertEquals(30f, mc.state.y, 0.01f);
    }

    @Test
    public void pushedDoublesAreReadWholeAndPrintedWithAPoint() throws Exception {
        // The default locale is swapped for this test and restored in finally, so later tests keep
        // theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma decimal separator
        try {
            // a pushed double (type 6) is two little-endian words, the high word first
            long bits = Double.doubleToLongBits(0.1);
            // 0.1 has no exact float form, so a reader that took only one word or narrowed the
            // value to float would not print it back as 0.1.
            Bits pushD = record(0x96, new Bits().u8(0).str("d").u8(6).u32((int) (bits >>> 32)).u32((int) bits));
            // Divide pops the divisor 2 before the 5, giving 2.5; the check shows the decimal
            // point is printed rather than the German comma.
            RenderContext ctx = play(new TestSwf().doAction(pushD, op(0x1D), push("h", 5, 2), op(0x0D), op(0x1D)));

            assertEquals("0.1", var(ctx, "d"));
            assertEquals("2.5", var(ctx, "h"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void branchOffsetsJumpBackAndForward() throws Exception {
        // i = 0; do { i = i + 1 } while (i < 3); branch over bad = 1; done = "yes"
        // (the If runs first, so offsets left unfixed fail on an empty stack rather than loop)
        Bits body = new Bits().add(push("i", "i"), op(0x1C), push(1), op(0x0A), op(0x1D));
        // Less pops 3 and then i and pushes whether i < 3, which the If below consumes.
        Bits test = new Bits().add(push("i"), op(0x1C), push(3), op(0x0F));
        Bits bad = set("bad", 1);
        // The If record is 5 bytes (code, two-byte length, two-byte offset) and its offset counts
        // from its end, so -(len(body, test) + 5) lands on the start of body. The Branch skips
        // bad, which is 14 bytes: a 3-byte push header, 5 bytes for the string "bad", 5 for the
        // float 1 and one SetVariable byte.
        RenderContext ctx = play(new TestSwf().doAction(set("i", 0), body, test, jump(0x9D, -(len(body, test) + 5)),
                jump(0x99, len(bad)), bad, set("done", "yes")));

        // The body runs three times, taking i through 1, 2 and 3, and the test fails at 3.
        assertEquals("3", var(ctx, "i"));
        assertNull(var(ctx, "bad"));
        assertEquals("yes", var(ctx, "done"));
    }

    @Test
    public void stringActionsClampAndTakeEmptyText() throws Exception {
        // mbsubstring running past the end, substring starting beyond it, ord and mbord of ""
        RenderContext ctx = play(new TestSwf().doAction(
                push("a", "abc", 2, 5), op(0x35), op(0x1D),
                push("b", "abc", 5, 1), op(0x15), op(0x1D),
                push("c", ""), op(0x32), op(0x1D),
                push("d", ""), op(0x36), op(0x1D)));

        // mbsubstring of "abc" from 1-based index 2 for 5 characters clamps to "bc"; substring
        // from index 5 of a 3-character string yields empty text, and both ord actions give 0 for
        // empty input.
        assertEquals("bc", var(ctx, "a"));
        assertEquals("", var(ctx, "b"));
        assertEquals("0", var(ctx, "c"));
        assertEquals("0", var(ctx, "d"));
    }

    @Test
    public void pushedNullAndWaitForFrame2KeepTheStack() throws Exception {
        // a pushed null (type 2) popped again; WaitForFrame2 pops its frame, ToggleQuality pops nothing
        RenderContext ctx = play(new TestSwf().doAction(
                record(0x96, new Bits().u8(2)), op(0x17), set("n", 1),
                push("w", 7, 1), record(0x8D, new Bits().u8(0)), op(0x1D),
                push("q", 3), op(0x08), op(0x1D)));

        // Type 2 carries no payload bytes, so reading any would misparse the actions after it;
        // WaitForFrame2 must pop the 1 so that SetVariable pairs w with 7, and ToggleQuality must
        // leave 3 in place for q.
        assertEquals("1", var(ctx, "n"));
        assertEquals("7", var(ctx, "w"));
        assertEquals("3", var(ctx, "q"));
    }

    @Test
    public void variablePathsAndProperties() throws Exception {
        // Paths resolve against the current target: from the root, mc:b names the child's
        // variable, while under SetTarget /mc, ../:d reaches the root and a bare e stays on mc.
        RenderContext ctx = play(withSprite().place(1, 5, "mc", 0, 0).doAction(
                set("/mc:a", 1), set("mc:b", 2), set("/:c", 3),
                setTarget("/mc"), set("../:d", 4), set("e", 5), setTarget(""),
                push("ga", "/mc:a"), op(0x1C), op(0x1D),
                push("/mc", 0, 30), op(0x23), push("px", "/mc", 0), op(0x22), op(0x1D),
                push("/mc", 1, "x"), op(0x23), push("name", "/mc", 13), op(0x22), op(0x1D)));
        MovieClip mc = ctx.rootLayer.getChildByName("mc");

        assertEquals("1", mc.variables.getText(ctx, "a"));
        assertEquals("2", mc.variables.getText(ctx, "b"));
        assertEquals("5", mc.variables.getText(ctx, "e"));
        assertEquals("3", var(ctx, "c"));
        assertEquals("4", var(ctx, "d"));
        assertEquals("1", var(ctx, "ga"));
        // SetProperty pops value, index and target: index 0 sets x to 30, which GetProperty reads
        // back as "30"; index 1 receives the non-numeric "x", after which y is still expected at
        // 0; GetProperty index 13 yields the instance name.
        assertEquals("30", var(ctx, "px"));
        assertEquals(0f, mc.state.y, 0f);
        assertEquals("mc", var(ctx, "name"));
    }

    @Test
    public void buttonConditions() throws Exception {
        // DefineButton (tag 7) body: id 2, one record showing character 1 in states 0x0F at depth
        // 1, a 0 ending the records, then its action list, which ends in 0.
        Bits v1 = new Bits().u16(2).u8(0x0F).u16(1).u16(1).matrix(0, 0).u8(0).add(set("v", 1)).u8(0);
        RenderContext ctx = play(new TestSwf().rectShape(1, 0, 0, 400, 400, solid(0xff)).tag(7, v1)
                .button2(3, 1, cond(0x01, 0, set("v", 2)))
                .button2(4, 1, cond(0x80, '#', set("v", 3)), cond(0x02, 13, set("v", 4)))
                .place(1, 2, null, 0, 0).place(2, 3, null, 0, 0).place(3, 4, null, 0, 0));

        // Layers 0, 1 and 2 follow depths 1, 2 and 3: the plain DefineButton actions register
        // under VK_KEY_RELEASE, the IdleToOverUp condition with key 0 adds no key handler, and key
        // codes '#' and 13 map to POUND and ENTER whatever the other condition bits are.
        assertEquals(Collections.singleton(Key.VK_KEY_RELEASE), ctx.layers.get(0).keyHandlers.keySet());
        assertEquals(Collections.emptySet(), ctx.layers.get(1).keyHandlers.keySet());
        assertEquals(new java.util.HashSet<Key>(java.util.Arrays.asList(Key.POUND, Key.ENTER)),
                ctx.layers.get(2).keyHandlers.keySet());
    }

    @Test
    public void colourTransforms() throws Exception {
        // PlaceObject: CXFORM adding red 255 and blue -255; PlaceObject2: CXFORMWITHALPHA halving alpha
        Bits cxform = new Bits().ub(1, 1).ub(0, 1).ub(9, 4).ub(255, 9).ub(0, 9).ub(-255, 9);
        // CXFORM with add terms only: 9-bit signed fields hold 255, 0 and -255 for red, green and
        // blue. CXFORMWITHALPHA with multiply terms only needs 10 bits for 256, which is 1.0 in
        // 8.8 fixed point, and its 128 gives alpha 0.5.
        Bits withAlpha = new Bits().ub(0, 1).ub(1, 1).ub(10, 4).ub(256, 10).ub(256, 10).ub(256, 10).ub(128, 10);
        // PlaceObject puts character 1 at depth 1 with the CXFORM; PlaceObject2 with flags 0x2E
        // places sprite 5 at depth 2 as mc, with matrix, colour transform and name; SetProperty
        // index 6 then sets mc's alpha to 25.
        RenderContext ctx = play(withSprite()
                .tag(4, new Bits().u16(1).u16(1).matrix(0, 0).add(cxform))
                .tag(26, new Bits().u8(0x2E).u16(2).u16(5).matrix(0, 0).add(withAlpha).str("mc"))
                .doAction(push("/mc", 6, 25), op(0x23)));
        MovieClip root = ctx.rootLayer;

        SwfColorTransform added = root.placeObjects.get(1).colorTransform;
        assertEquals(1f, added.multiplyRed, 0f);
        assertEquals(255, added.addRed);
        assertEquals(-255, added.addBlue);
        assertEquals(0.5f, root.placeObjects.get(2).colorTransform.multiplyAlpha, 0f);
        SwfColorTransform alpha = root.getChildByName("mc").getColorTransform();
        // The alpha property of 25 gives the clip 0.25, while the placement record above keeps its
        // 0.5.
        assertEquals(0.25f, alpha.multiplyAlpha, 0f);
        // Concatenating with the add-only transform keeps the 0.25 alpha and takes on its red
        // offset of 255.
        SwfColorTransform both = alpha.concat(added);
        assertEquals(0.25f, both.multiplyAlpha, 0f);
        assertEquals(255, both.addRed);
    }
}
