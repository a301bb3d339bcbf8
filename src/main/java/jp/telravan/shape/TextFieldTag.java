/*
 * Lays out and draws a text field whose contents come from a movie clip variable. place either
 * seeds that variable with initialText or reads its current value, and stores the text in the
 * context's label map. getVariableName re-reads the variable later and falls back to that stored
 * text. render turns the text into drawing commands and rebuilds them only when the text changes:
 * with hasFont it positions glyphs line by line, otherwise it emits one fill-text command.
 */
package jp.telravan.shape;

import java.util.ArrayList;
import java.util.List;

import jp.telravan.Logger;
import jp.telravan.PlayerContext;
import jp.telravan.TextUtils2;
import jp.b.a.render.MovieClip;
import jp.b.a.render.MovieClipAndName;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.RenderContext;
import jp.b.a.f.command.Command;
import jp.b.a.f.command.CommandFactory;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class TextFieldTag extends Tag {

    private static final Logger log = new Logger();
    private final PlayerContext factory;
    /**
     * Layout cache: renderedActions always belongs to lastText.
     */
    private Command[] renderedActions;
    private String lastText;

    public final Bounds bounds;
    public final boolean wordWrap;
    public final boolean multiline;
    public final boolean password;
    public final boolean readOnly;
    public final boolean autoSize;
    public final boolean noSelect;
    public final boolean border;
    public final boolean html;

    public final boolean hasFont;
    public final int fontId;
    public final int fontSize;
    public final SwfColor color;
    public final int maxLength;

    public final short alignment;

    public final int leading;
    public final int indent;
    public final int rightMargin;
    public final short letterSpacing;

    public final String variableName;
    public final String initialText;

    public TextFieldTag(PlayerContext factory, int tagType, Bounds bounds,
            boolean wordWrap, boolean multiline, boolean password, boolean readOnly,
            boolean autoSize, boolean noSelect, boolean border, boolean html, boolean hasFont,
            int fontId, int fontSize, SwfColor color, int maxLength,
            short alignment, int leading, int indent, int rightMargin,
            short letterSpacing, String variableName, String initialText) {
        super(tagType);
        this.factory = factory;
        this.bounds = bounds;
        this.wordWrap = wordWrap;
        this.multiline = multiline;
        this.password = password;
        this.readOnly = readOnly;
        this.autoSize = autoSize;
        this.noSelect = noSelect;
        this.border = border;
        this.html = html;
        this.hasFont = hasFont;
        this.fontId = fontId;
        this.fontSize = fontSize;
        this.color = color;
        this.maxLength = maxLength;
        this.alignment = alignment;
        this.leading = leading;
        this.indent = indent;
        this.rightMargin = rightMargin;
        this.letterSpacing = letterSpacing;
        this.variableName = variableName;
        this.initialText = initialText;
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public Bounds getBoundsWith(PlaceObject placeObject, RenderContext context) {
        return bounds;
    }

    @Override
    public void place(MovieClip parent, PlaceObject placeObject, boolean isInit, RenderContext context) {
        // The variable path is resolved against the parent clip, which yields the owning clip and
        // the bare variable name.
        MovieClipAndName moviecilpAndName = context.engine
                .actionRunner.resolveVariable(
                        context, parent, variableName);
        MovieClip clip = moviecilpAndName.getMovieClip();
        String name = moviecilpAndName.getVariableName();
        if (clip == null) {
            log.logError("[DefineTextField:variableName] unable to access: "
                    + variableName);
        } else {
            String initialText = this.initialText;
            // A variable that already exists wins over initialText, so re-placing the field keeps
            // its current value.
            if (!clip.variables.containsKey(name)) {
                // An empty resolved name gets no variable, but the text is still recorded below.
                if (name != null && name.length() > 0) {
                    clip.variables.putString(name, initialText);
                }
            } else {
                initialText = clip.variables.getText(context, name);
            }
            // Keyed by tagType; getVariableName returns this text when the variable cannot be
            // read.
            context.labelMap.put(tagType, initialText);
        }
    }

    @Override
    public String getVariableName(RenderContext context,
            MovieClip movieClip) {
        String text = context.labelMap.get(tagType);
        String var = variableName;
        if (var != null && var.length() > 0) {
            String varName = var;
            // Names that don't start with '/' or '.' are made relative to movieClip: for example,
            // score in a clip named /a becomes /a:score.
            if (varName.charAt(0) != '/' && varName.charAt(0) != '.') {
                varName = movieClip.absoluteName + ":" + varName;
            }
            MovieClipAndName moviecilpAndName;
            moviecilpAndName = context.engine
                    .actionRunner.resolveVariable(
                            context, movieClip, varName);
            MovieClip clip = moviecilpAndName.getMovieClip();
            String name = moviecilpAndName.getVariableName();
            // The holder goes back to pathCache only after its clip and name have been copied into
            // locals.
            context.pathCache.give(moviecilpAndName);
            if (clip != null) {
                String newText = clip.variables.getText(context, name);
                // If the variable is missing, an error is logged and the label-map text is kept.
                if (newText == null) {
                    log.logError("[renderDefineTextField] Cannot found: "
                            + var + ", " + movieClip + ", " + this);
                } else {
                    text = newText;
                }
            } else {
                log.logError("[renderDefineTextField] invalid movieclip name specified:"
                        + var + ", " + movieClip + ", " + this);
            }
        }
        return text;
    }

    @Override
    public void render(RenderContext context, boolean stroked,
            SwfMatrix matrix, SwfColorTransform colorTransform, String text) {
        // text must not be null. The first call always lays out, because lastText starts as null.
        if (!text.equals(lastText)) {
            renderedActions = layoutText(text);
            lastText = text;
        }
        for (Command action : renderedActions) {
            action.execute(context, matrix, colorTransform, stroked);
        }
    }

    private Command[] layoutText(String text) {
        CommandFactory builder = factory.getCommandFactory();
        List<Command> renderedActions = new ArrayList<Command>();
        if (hasFont) {
            renderedActions.add(builder.getSaveTransform());
            renderedActions.add(builder.createBeginClipGroup());
            // The box is inset by 40 units on the left, top and right, but not at the bottom.
            int xMin = bounds.xMin + 40, yMin = bounds.yMin + 40;
            int xMax = bounds.xMax - 40, yMax = bounds.yMax;
            // fontId must name a FontTag in the shape cache, or the cast fails.
            FontTag fontDef = (FontTag) factory.getShapeCache().get(fontId);
            // Glyphs are scaled by fontSize/1024; for example, 240 gives 0.234375. Every later
            // translate is in these unscaled glyph units.
            float scale = (float) (fontSize / 1024d);
            String t = TextUtils2.normalizeNewlines(text);
            renderedActions
                    .add(builder.createTransform(
                            SwfMatrix.create(0, 0, scale, scale, xMin, yMin)));
            int i = 0;
            // each pass lays out one line of glyphs
            while (i < t.length()) {
                List<Integer> matched = new ArrayList<Integer>();
                int x = 0;
                for (; i < t.length(); i++) {
                    char c = t.charAt(i);
                    // Newlines end a line only in multiline fields; elsewhere '\n' is looked up
                    // like any other character. i is advanced here because break skips the loop's
                    // own increment.
                    if (multiline && c == '\n') {
                        i++;
                        break;
                    }
                    int index = -1;
                    // Linear search of the code table; a character not found in it is skipped and
                    // takes no space.
                    for (int k = 0; k < fontDef.codeTable.length; k++) {
                        if (fontDef.codeTable[k] == c) {
                            index = k;
                            break;
                        }
                    }
                    if (index != -1) {
                        int advance = fontDef.advanceTable[index];
                        // The width is compared in glyph units: a box 2000 wide at scale 0.25
                        // holds 8000 per line. x > 0 keeps at least one glyph per line, so an
                        // over-wide glyph cannot loop forever. The breaking character starts the
                        // next line because i is not advanced.
                        if (multiline && wordWrap && x > 0
                                && x + advance > (xMax - xMin) / scale) {
                            break;
                        }
                        matched.add(index);
                        x += advance;
                    }
                }
                int paddingLeft;
                // Alignment 1 pushes the line to the right edge, and 2 or 3 center it. For
                // example, with 8000 available and x = 3000, the padding is 5000 or 2500. Any
                // other value is left-aligned.
                switch (alignment) {
                    case 1:
                        paddingLeft = (int) ((xMax - xMin) / scale - x);
                        break;
                    case 2:
                    case 3:
                        paddingLeft = (int) (((xMax - xMin) / scale - x) / 2);
                        break;
                    case 0:
                    default:
                        paddingLeft = 0;
                        break;
                }
                // Translates accumulate: this shifts right by paddingLeft and vertically by the
                // font's ascent.
                renderedActions.add(builder.createTransform(SwfMatrix
                        .createTranslate(paddingLeft, fontDef.ascent)));
                for (int j = 0; j < matched.size(); j++) {
                    int index = matched.get(j);
                    StyledShape shape = createGlyph(factory, fontDef, index,
                            color);
                    for (Command action : shape.drawers) {
                        renderedActions.add(action);
                    }
                    // After each glyph the pen moves right by its advance; over the whole line
                    // these add up to x.
                    renderedActions.add(builder.createTransform(SwfMatrix
                            .createTranslate(fontDef.advanceTable[index], 0)));
                }
                // Undoes the line's horizontal shift and moves by the descent, so each line starts
                // ascent plus descent below the previous one.
                renderedActions.add(builder.createTransform(SwfMatrix
                        .createTranslate(-(paddingLeft + x), fontDef.descent)));
            }
            // Closes the clip group and the transform opened before the loop; empty text yields
            // only these and the opening commands.
            renderedActions.add(builder.getEndClipGroup());
            renderedActions.add(builder.getRestoreTransform());
        } else {
            // Without a font, the whole text is drawn by a single fill-text command.
            renderedActions.add(builder.createFillText(this, text));
        }
        return renderedActions.toArray(new Command[renderedActions.size()]);
    }

}
