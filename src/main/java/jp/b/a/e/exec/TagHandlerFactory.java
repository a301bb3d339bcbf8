/*
 * Maps tag codes to one shared handler instance each, built once in the private constructor of the
 * singleton that getInstance returns. getHandler looks a code up and falls back to a single
 * UnknownTagHandler, which skips the tag, so callers never receive null. Every lookup for a code
 * returns the same object, so one handler serves all tags of that code.
 */
package jp.b.a.e.exec;

import android.util.SparseArray;

import jp.telravan.Logger;

public class TagHandlerFactory {
    /**
     * Created when the class loads, so the table is ready before the first getHandler call.
     */
    private static final TagHandlerFactory
            INSTANCE = new TagHandlerFactory();
    private static final Logger
            LOG = new Logger();
    private final SparseArray<TagHandler> handlers;
    private final TagHandler unknownHandler;

    public static TagHandlerFactory getInstance() {
        return INSTANCE;
    }

    private TagHandlerFactory() {
            final SparseArray<TagHandler> middlewares = new SparseArray<>();
                // keyed by SWF tag code
                middlewares.put(6, new DefineBitsTag());
                middlewares.put(21, new DefineBitsJpeg2Tag());
                middlewares.put(35, new DefineBitsJpeg3Tag());
                middlewares.put(20, new DefineBitsLosslessTag());
                middlewares.put(36, new DefineBitsLossless2Tag());
                middlewares.put(7, new DefineButtonTag());
                middlewares.put(34, new DefineButton2Tag());
                middlewares.put(37, new DefineEditTextTag());
                middlewares.put(10, new DefineFontTag());
                middlewares.put(48, new DefineFont2Tag());
                middlewares.put(46, new DefineMorphShapeTag());
                // Codes 2, 22 and 32 each get their own DefineShapeTag instance, as do codes 11
                // and 33 with DefineTextTag.
                middlewares.put(2, new DefineShapeTag());
                middlewares.put(22, new DefineShapeTag());
                middlewares.put(32, new DefineShapeTag());
                middlewares.put(39, new DefineSpriteTag());
                middlewares.put(11, new DefineTextTag());
                middlewares.put(33, new DefineTextTag());
                middlewares.put(12, new DoActionTag());
                middlewares.put(0, new EndTag());
                middlewares.put(43, new FrameLabelTag());
                middlewares.put(8, new JpegTablesTag());
                middlewares.put(4, new PlaceObjectTag());
                middlewares.put(26, new PlaceObject2Tag());
                middlewares.put(28, new RemoveObjectTag());
                middlewares.put(9, new SetBackgroundColorTag());
                middlewares.put(1, new ShowFrameTag());
                handlers = middlewares;
                unknownHandler = new UnknownTagHandler();
    }

    public TagHandler getHandler(int tagType) {
        TagHandler handler = this.handlers.get(tagType);
        // A missing code is logged at info level each time it appears; the tag is then skipped
        // instead of failing the parse.
        if (handler == null) {
            LOG.logInfo("Unknown tag type (" + tagType + ") was found. Ignore.");
            handler = unknownHandler;
        }
        return handler;
    }
}
