/*
 * Mutable context for one SWF parse. It holds the current tag's type and end, bit widths from
 * shape and text records, and the caches that PlayerContext callers reach: entries for display
 * tags, resources for bitmaps, canvas built by the owner's renderer, and the owner's pool as
 * command factory. stateStack holds LayerTable instances, and currentLayer works only after one is
 * pushed.
 */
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
	public final ShapeBuilder canvas;
	
	/** ロケール文字コード */
	public LocaleCharset localeCharset;

	/** 読み込み中のタグの種類 */
	public int tagType;

	public int actionLength;
	
	/** SWFのバージョン */
	public short version;
	/** JPEGTablesタグのデータ */
	public byte[] jpegTables;
	
	/** 背景色 */
	public SwfColor background;
	/** 分岐先のオフセットを補正するか */
	public boolean needsOffsetFix;
	/** DefineTextのグリフのビット数 */
	public short glyphBits;
	/** DefineTextのアドバンスのビット数 */
	public short advanceBits;
	/** シェイプのフィルスタイルのビット数 */
	public byte fillBits;
	/** シェイプのラインスタイルのビット数 */
	public byte lineBits;
	/** 読み込み中のタグの終端位置 */
	public int tagEnd;
	
	public SparseArray<DisplayTag> entries = new SparseArray<DisplayTag>();
	
	public Stack<LayerTable> stateStack = new Stack<LayerTable>();
	
	public BitmapCache resources = new BitmapCache();

	public RenderState(SwfParser owner) {
		this.owner = owner;
		this.canvas = owner.context.renderer.createShapeBuilder();
	}

	/**
	 * Entries are keyed by getTagType(); a second tag with the same key throws instead of
	 * replacing the first.
	 */
	public void addEntry(DisplayTag shapeTag) {
		// この時点で重複警告
		if(entries.indexOfKey(shapeTag.getTagType()) >= 0) {
			throw new RuntimeException("Duplicate entry: identifier=" + shapeTag.getTagType());
		}
		entries.put(shapeTag.getTagType(), shapeTag);
	}

	public LayerTable currentLayer() {
		// Stack.peek throws EmptyStackException while nothing has been pushed.
		return stateStack.peek();
	}
	
	@Override
	public BitmapCache getBitmapCache() {
		return resources;
	}

	@Override
	public SparseArray<DisplayTag> getShapeCache() {
		return entries;
	}

	@Override
	public ShapeBuilder getShapeBuilder() {
		return canvas;
	}

	@Override
	public CommandFactory getCommandFactory() {
		return owner.pool;
	}
}
