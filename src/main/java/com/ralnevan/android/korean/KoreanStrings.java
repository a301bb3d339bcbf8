package com.ralnevan.android.korean;

import com.ralnevan.android.utils.Text;

import java.util.HashMap;

/**
 * The texts of the SDK's dialogs for the Korea region. The keys are the Japanese texts the SDK
 * passes to Text.translate; a key without a Korean text here is shown as it is.
 */
public final class KoreanStrings extends Text {

    private final HashMap<String, String> texts = new HashMap<String, String>();

    private KoreanStrings() {
        texts.put("OK", "확인");
        texts.put("閉じる", "닫기");
        texts.put("キャンセル", "취소");
        texts.put("再試行", "재시도");
        texts.put("購入", "구매");
        texts.put("購入ページへ", "구매 페이지로");
        texts.put("購入制限", "구매 제한");
        texts.put("購入制限のため購入する事ができません", "구매 제한으로 구매할 수 없습니다");
        texts.put("が足りないため購入する事ができません", "이(가) 부족하여 구매할 수 없습니다");
        texts.put("アイテム購入確認", "아이템 구매 확인");
        texts.put("「%1$s」%2$d個を%3$d %4$sで購入します。\n現在の残高：%5$d %6$s",
                "「%1$s」%2$d개를 %3$d %4$s에 구매합니다.\n현재 잔액: %5$d %6$s");
        texts.put("販売停止", "판매 중지");
        texts.put("現在このゲームではアイテム販売を停止しております", "현재 이 게임에서는 아이템 판매를 중지하고 있습니다");
        texts.put("読み込み中\nしばらくお待ちください", "불러오는 중\n잠시 기다려 주십시오");
        texts.put("ネットワークエラー", "네트워크 오류");
        texts.put("サーバー接続エラー", "서버 연결 오류");
        texts.put("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。",
                "인터넷 연결을 확인해 주십시오. 연결되어 있다면 잠시 후 다시 시도해 주십시오.");
        texts.put("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。",
                "인터넷 연결을 확인해 주십시오. 인터넷에 연결되어 있다면 잠시 후 다시 시도해 주십시오.");
        texts.put("端末に該当アプリが設置されていません。", "기기에 해당 앱이 설치되어 있지 않습니다.");
        texts.put("ログアウト", "로그아웃");
        texts.put("ログアウトします。よろしいですか？", "로그아웃합니다. 계속하시겠습니까?");
    }

    public static KoreanStrings create() {
        return new KoreanStrings();
    }

    @Override
    protected String lookupKey(String key) {
        return texts.get(key);
    }
}
