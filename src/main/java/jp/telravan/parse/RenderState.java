package jp.telravan.parse;

import android.util.SparseArray;

import java.util.Stack;

import jp.telravan.PlayerContext;
import jp.b.a.f.command.CommandFactory;
import jp.telravan.shape.DisplayTag;
import jp.b.a.swf.SwfColor;

/**
 * 描画時の状態を保持しておくためのクラス。
 */
public class RenderState implements PlayerContext {
	/** プレイヤーインスタンス */
	public final SwfParser owner;
	/** 出力するキャンバス */
	public final Canvas2 canvas;
	
	/** ロケール文字コード */
	public LocaleCharset localeCharset;

	/** play対象のフレーム */
	public int frame;

	public int tagCount;
	
	/** このフレームで利用する深度 */
	public short depth;
	/** このフレームで利用するワークバッファ */
	public byte[] buffer;
	
	/** 現在もっている色状態 */
	public SwfColor color;
	/** クリップフラグ */
	public boolean clipped;
	/** 画像用の変換 */
	public short ratio;
	/** ステータスフラグ */
	public short flags;
	/** ストローク用のキャップ */
	public byte cap;
	/** ストローク用のジョイント */
	public byte join;
	/** 次に読むバイト列のポインタ位置 */
	public int index;
	
	public SparseArray<DisplayTag> entries = new SparseArray<DisplayTag>();
	
	public Stack<LayerTable> stateStack = new Stack<LayerTable>();
	
	public BitmapCache resources = new BitmapCache();

	public RenderState(SwfParser owner) {
		this.owner = owner;
		this.canvas = owner.context.canvasFactory.createCanvas();
	}

	public void addEntry(DisplayTag shapeTag) {
		// この時点で重複警告
		if(entries.indexOfKey(shapeTag.getTagType()) >= 0) {
			throw new RuntimeException("Duplicate entry: identifier=" + shapeTag.getTagType());
		}
		entries.put(shapeTag.getTagType(), shapeTag);
	}

	public LayerTable currentLayer() {
		return stateStack.peek();
	}
	
	@Override
	public BitmapCache getFontTable() {
		return resources;
	}

	@Override
	public SparseArray<DisplayTag> getShapeCache() {
		return entries;
	}

	@Override
	public Canvas2 getStage() {
		return canvas;
	}

	@Override
	public CommandFactory getCanvas() {
		return owner.pool;
	}
}
