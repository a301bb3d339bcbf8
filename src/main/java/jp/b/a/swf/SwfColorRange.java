package jp.b.a.swf;

public class SwfColorRange {
    public final SwfColor rangeStartColor;
    public final SwfColor rangeEndColor;
    public final int startIndex;
    public final int endIndex;

    public SwfColorRange(int startIndex, int endIndex, SwfColor rangeStartColor, SwfColor rangeEndColor) {
        this.rangeStartColor = rangeStartColor;
        this.rangeEndColor = rangeEndColor;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
