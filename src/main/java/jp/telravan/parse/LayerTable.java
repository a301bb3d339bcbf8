/*
 * Tracks numbered layer maps. Each id in layers has a matching draw list in drawLists: the
 * constructor creates id 1, each pushLayer creates the next id, and currentId names the newest.
 * Names can be bound to ids, and lookupId resolves a name through those bindings or by parsing it
 * as a number. For unknown ids, getLayers and getDrawLists return an empty layer or list instead
 * of null.
 */
package jp.telravan.parse;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telravan.DepthRef;
import jp.telravan.FrameSpan;
import jp.norvetra.action.Action;
import jp.telravan.player.util.ReadOnlySparseArray;

/**
 * ムービー上のレイヤーを表現する。
 */
public class LayerTable {
	/**
	 * One empty layer, shared by every instance, that getLayers returns for unknown ids.
	 */
	private static final SparseArray<FrameSpan> emptyLayer = ReadOnlySparseArray.wrap(
			new SparseArray<FrameSpan>());
	
	/** このフレームで利用するレイヤーマップID */
	public int currentId;

	/** 文字列識別とマップのIDを相互参照するマップ */
	private final Map<String, Integer> nameToId = new HashMap<String, Integer>();

	/**
	 * 各レイヤーのフレーム情報を格納するための一覧。
	 * 
	 */public final SparseArray<SparseArray<FrameSpan>> layers = new SparseArray<SparseArray<FrameSpan>>();

	/** 各フレームの描画リクエストを格納する一覧 */
	public final SparseArray<List<Action[]>> drawLists = new SparseArray<List<Action[]>>();

	/**
	 * 最上位レイヤーのオブジェクトのステータス一覧
	 */
	public final SparseArray<DepthRef> states = new SparseArray<DepthRef>();

	public LayerTable() {
		// このフレームで利用するレイヤーマップを状態に合わせる
		currentId = 1;

		// レイヤー情報を保持
		layers.put(currentId, new SparseArray<FrameSpan>());
		drawLists.put(currentId, new ArrayList<Action[]>());
	}
	
	/**
	 * Ids only grow and nothing is removed, so earlier maps stay reachable by id.
	 */
	public void pushLayer() {
		// レイヤーマップIDをインクリメント
		currentId++;

		// レイヤーマップの追加
		layers.put(currentId, new SparseArray<FrameSpan>());
		drawLists.put(currentId, new ArrayList<Action[]>());
	}

	/**
	 * 現在のレイヤーへの名前付けを行う。
	 * @param outer
	 */
	public void bindCurrentId(String outer) {
		// Binds to the id current at this call; later pushLayer calls do not move the binding, and
		// rebinding a name replaces it.
		nameToId.put(outer, currentId);
	}

	public void bindName(String outer, int inner) {
		nameToId.put(outer, inner);
	}

	/**
	 * A bound name wins even if it looks numeric. Otherwise, with isParsable, "3" gives 3 and
	 * "abc" gives null. Without isParsable, any unbound name gives null.
	 */
	public Integer lookupId(String intId, boolean isParsable) {
		// マップからの変換を試みる
		Integer id = nameToId.get(intId);

		// ストリング変換を試みる
		if (id == null) {
			if (isParsable) {
				try {
					id = Integer.valueOf(intId);
				} catch (NumberFormatException e) {
					// 変換できない場合はnullとする
					id = null;
				}
			} else {
				id = null;
			}
		}

		return id;
	}

	/**
	 * 指定IDのレイヤーを取得する。
	 * @param id
	 * @return なければ空のレイヤー
	 */
	public SparseArray<FrameSpan> getLayers(int id) {
		SparseArray<FrameSpan> dest = layers.get(id);
		if (dest == null) {
			dest = emptyLayer;
		}
		return dest;
	}

	/**
	 * 描画リスト
	 * @param id
	 * @return
	 */
	public List<Action[]> getDrawLists(int id) {
		List<Action[]> dest = drawLists.get(id);
		if (dest == null) {
			// The returned empty list is immutable, so callers cannot add to it.
			dest = Collections.emptyList();
		}
		return dest;
	}
}
