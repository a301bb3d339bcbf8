/*
 * Exercises the player end to end under Robolectric: parsing, frame timing, drawing onto a
 * shadowed Canvas, touch and key input reaching button conditions, and host callbacks for URLs,
 * variable loads and FSCommand2. Most tests build movie() (a background, a red rectangle, a push
 * button over it and a frame-1 script), start it with TestSwf.start and step it with advanceNext
 * or advanceIfDue. Host hooks are set on TouchConfig fields before start. Results are read back as
 * root variables or as strings the hooks record.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import jp.b.a.render.AndroidRenderer;
import jp.b.a.render.MovieClip;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfCharacter;
import jp.norvetra.action.ActionLoadVariables;
import jp.telravan.parse.SwfParser;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.shape.ButtonTag;
import jp.telravan.shape.StyledShape;
import jp.telravan.TestSwf.Bits;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwfPlayerTest {
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

    /** Background, a red rectangle, a button over it and, in frame 1, x = 5; if (x == 5) skip y = "bad"; z = "ok". */
    static TestSwf movie() {
        Bits skipped = set("y", "bad");
        // The rectangle spans 0..2000 by 0..1000 twips, 100 x 50 px in the stage's upper-left
        // corner, and the button shows shape 1 in every state. Conditions 0x04 and 0x08 fire on
        // press and release, and the third on key '5'. In the script, Equals compares x with 5 and
        // If jumps over the skipped bytes when true, so y stays unset and z becomes "ok".
        return new TestSwf().background(0x336699)
                .rectShape(1, 0, 0, 2000, 1000, solid(0xff0000))
                .button2(2, 1, cond(0x04, 0, set("v", "press")), cond(0x08, 0, set("v", "release")),
                        cond(0, '5', set("v", "key")))
                .place(1, 1, null, 0, 0).place(2, 2, null, 0, 0)
                .doAction(set("x", 5), push("x"), op(0x1C), push(5), op(0x0E), jump(0x9D, len(skipped)), skipped,
                        set("z", "ok"))
                .showFrame();
    }

    @Test
    public void parsesMovie() throws Exception {
        // The parser gets a Player over a fake surface holder; only parsing is exercised here.
        SwfParser parser = new SwfParser(new Player(new AndroidRenderer(new ShadowSurfaceView.FakeSurfaceHolder())));
        // The GetURL to _self makes a second frame, so the parsed movie has two ShowFrames.
        byte[] bytes = movie().doAction(record(0x83, new Bits().str("http://host/next").str("_self"))).showFrame().bytes();
        SwfCharacter movie = parser.parse(new ByteArrayInputStream(bytes));

        assertEquals(TestSwf.W, movie.bounds.xMax);
        assertEquals(10, movie.format);
        // The RGB background is expected back as an opaque ARGB colour.
        assertEquals(0xff336699, movie.fillColor.toArgb());
        assertTrue(movie.images.get(1) instanceof StyledShape);
        assertTrue(movie.images.get(2) instanceof ButtonTag);
        assertEquals(2, movie.lineStyle.currentId - 1);
        assertEquals(2, movie.lineStyle.getLayers(1).size());
        assertEquals(1, movie.lineStyle.getDrawLists(2).size());

        // Changing the signature to CWS declares a zlib-compressed body that these plain bytes are
        // not; parse is expected to return null rather than throw.
        bytes[0] = 'C';
        assertNull(parser.parse(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void playsFramesAtTheMovieRateAndEndsOnGetUrl() throws Exception {
        final List<String> opened = new ArrayList<String>();
        TouchConfig config = new TouchConfig();
        // Recording each GetURL request shows when the URL is opened and with which method.
        config.frame = new ActionHandler() {
            @Override
            public void handle(MovieClip clip, String url, ActionLoadVariables.HttpMethod method) {
                opened.add(url + " " + method);
            }
        };
        RenderContext ctx = TestSwf.start(movie().doAction(record(0x83, new Bits().str("http://host/next").str("_self")))
                .showFrame().bytes(), config, canvas);
        Player player = ctx.engine;

        // With the frame clock reset to now no frame is due, yet frame 1's script has already run:
        // x and z are set, the If kept y unset, and no URL has been opened.
        ctx.frameStartTime = System.currentTimeMillis();
        assertFalse(player.advanceIfDue(ctx));
        assertEquals(1, ctx.rootLayer.state.currentFrame);
        assertEquals("5", var(ctx, "x"));
        assertEquals("ok", var(ctx, "z"));
        assertNull(var(ctx, "y"));
        assertTrue(opened.isEmpty());

        // 10 fps: 150 ms after the start the second frame is due
        ctx.frameStartTime = System.currentTimeMillis() - 150;
        // Advancing runs frame 2's GetURL, which reaches the handler with GET because plain GetURL
        // carries no method.
        assertTrue(player.advanceIfDue(ctx));
        assertEquals(2, ctx.rootLayer.state.currentFrame);
        assertEquals("[http://host/next GET]", opened.toString());
    }

    @Test
    public void drawsShapesBitmapsAndText() throws Exception {
        // Edit text (tag 37): id 4, bounds 2000..3000 by 0..400 twips, flag bytes, font id 9 at
        // height 240, variable msg and initial text Hi. Frame 1 sets msg to Hello, so the drawn
        // text is expected to follow the variable. Shape 3 fills its 400 x 400 twip rectangle with
        // bitmap 2, a 2 x 2 green image.
        byte[] swf = new TestSwf().background(0x336699)
                .rectShape(1, 200, 200, 1000, 600, solid(0xff0000))
                .bitmap(2, 2, 2, 0x00ff00)
                .rectShape(3, 0, 1000, 400, 1400, TestSwf.bitmapFill(2))
                .tag(37, new Bits().u16(4).rect(2000, 3000, 0, 400).u8(0x81).u8(0).u16(9).u16(240).str("msg").str("Hi"))
                .place(1, 1, null, 0, 0).place(2, 3, null, 0, 0).place(3, 4, null, 0, 0)
                .doAction(set("msg", "Hello")).showFrame().bytes();
        RenderContext ctx = TestSwf.start(swf, new TouchConfig(), canvas);
        ctx.engine.advanceNext(ctx);

        ShadowCanvas drawn = shadowOf(canvas);
        // The background fill is the first rect drawn.
        assertEquals(0xff336699, drawn.getDrawnRect(0).paint.getColor());
        boolean red = false, bitmapFilled = false;
        // The path bounds are compared with the shapes' twip coordinates: the red path must be a
        // solid fill over 200..1000 by 200..600, and the bitmap path must use a BitmapShader.
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            Paint paint = drawn.getDrawnPathPaint(i);
            RectF bounds = new RectF();
            drawn.getDrawnPath(i).computeBounds(bounds, true);
            red |= paint.getStyle() == Paint.Style.FILL && paint.getColor() == 0xffff0000
                    && bounds.equals(new RectF(200, 200, 1000, 600));
            bitmapFilled |= paint.getShader() instanceof BitmapShader && bounds.equals(new RectF(0, 1000, 400, 1400));
        }
        assertTrue(red);
        assertTrue(bitmapFilled);
        // TestSwf.bitmap leaves each pixel's leading byte 0, yet the cached bitmap is expected to
        // be fully opaque green.
        assertEquals(0xff00ff00, ctx.getBitmapCache().get(2).getPixel(1, 1));
        assertEquals("Hello", drawn.getDrawnTextEvent(0).text);
    }

    @Test
    public void touchesAndKeysReachButtonHandlers() throws Exception {
        RenderContext ctx = TestSwf.start(movie().bytes(), new TouchConfig(), canvas);
        Player player = ctx.engine;
        player.advanceNext(ctx);

        // On the 200 x 100 px canvas, (150, 80) lies outside the 100 x 50 px button, so neither
        // press nor release fires.
        player.touchHandler.beginTouch(150, 80); // outside the button
        player.touchHandler.endTouch(150, 80);
        player.advanceNext(ctx);
        assertNull(var(ctx, "v"));

        // A press inside the button fires condition 0x04 on the next step; the release a couple of
        // pixels away, still inside, fires 0x08.
        player.touchHandler.beginTouch(50, 25);
        player.advanceNext(ctx);
        assertEquals("press", var(ctx, "v"));
        player.touchHandler.endTouch(52, 26);
        player.advanceNext(ctx);
        assertEquals("release", var(ctx, "v"));
        // The key condition matches the character code of '5'.
        player.touchHandler.pressKey('5');
        player.advanceNext(ctx);
        assertEquals("key", var(ctx, "v"));
    }

    @Test
    public void hostHandlersGetLoadVariablesAndFsCommand2() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // Port 0 gives a free loopback port; the handler records each request's method, content
        // type and body, and replies with r=ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vars", exchange -> {
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] reply = "r=ok".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vars";
            TouchConfig config = new TouchConfig();
            // The resolver is asked before each load: for GET it returns variable text directly,
            // and for POST it returns null, so only the POST reaches the server.
            config.clipState = new StringResolver() {
                @Override
                public String resolve(MovieClip clip, String u, ActionLoadVariables.HttpMethod method) {
                    calls.add("resolve " + u + " " + method);
                    return method == ActionLoadVariables.HttpMethod.GET ? "a=1&b=x%20y" : null;
                }
            };
            config.listener = new ActionCallback() {
                @Override
                public boolean handleCommand(RenderContext c, ActionFrame frame, String cmd, List<String> args) {
                    calls.add(cmd + args);
                    return true;
                }
            };
            // The POST sends the root's q=1 as a form body. The FSCommand2 push lists the
            // argument, then the command name, then the count 2, which is popped first.
            byte[] swf = new TestSwf().doAction(set("q", 1),
                    push(url, "_level0"), record(0x9A, new Bits().u8(0x82)),   // loadVariablesNum POST
                    push(url, "/"), record(0x9A, new Bits().u8(0xC1)),   // loadVariables GET
                    push("arg", "JavaScript", 2), op(0x2D)).showFrame().bytes();
            RenderContext ctx = TestSwf.start(swf, config, canvas);
            ctx.engine.advanceNext(ctx);

            assertEquals("resolve " + url + " POST", calls.get(0));
            assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 q=1", calls.get(1));
            // r=ok from the POST reply is already a root variable when the GET is built, so its
            // query holds both variables; the regex accepts them in either order.
            assertTrue(calls.get(2), calls.get(2).matches("resolve " + url + "\\?(q=1&r=ok|r=ok&q=1) GET"));
            assertEquals("JavaScript[arg]", calls.get(3));
            assertEquals("1", var(ctx, "a"));
            // The resolver's text is URL-decoded, so x%20y becomes x y.
            assertEquals("x y", var(ctx, "b"));
            assertEquals("ok", var(ctx, "r"));
        } finally {
            server.stop(0);
        }
    }
}
