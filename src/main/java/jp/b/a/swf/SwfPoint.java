package jp.b.a.swf;

/**
 * ポイントデータ(SWF座標系のint値)
 */
public class SwfPoint {
    public final int x;

    public final int y;

    public SwfPoint(int x, int y) {
        super();
        this.x = x;
        this.y = y;
    }
}
