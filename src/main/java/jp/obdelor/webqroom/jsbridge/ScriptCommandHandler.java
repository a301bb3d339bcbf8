package jp.obdelor.webqroom.jsbridge;

import java.util.Map;

import jp.obdelor.webqroom.BaseGameActivity;

/**
 * JSからの命令を受けて処理を行う{@link ScriptCommandHandler}の基本インターフェイス。<br/>
 * getSchemeから返す文字列と、getPathから返す文字列が対になった文字列からなるURIをJSで叩いた時に、
 * {@link ScriptCommandHandler}を通じての{@link BaseGameActivity}上での実装をホストアプリ側に提供できる。<br/>
 * スキーマを自身の名前空間を持つ文字列にしておくなど、他ライブラリやプレイヤーのコール処理等と被らないように注意すること。
 *
 */
public interface ScriptCommandHandler {

   /**
    * このクラス固有のスキームを認識するURIの一部を文字列で返す。
    *
    * @return このクラス固有のスキームを認識するURIの一部
    */
   String getScheme();

   /**
    * JSから{@link BaseGameActivity}上での処理を実行する対になる{@link BaseGameActivity}上でのパスを返す。<br/>
    * このパスは必須です。パスが被ると上書きされるので注意してください。
    *
    * @return このクラスでコマンドを受け付けるパスの一部
    */
   String getPath();

   /**
    * JS上で呼べるように登録しなければならないスクリプトを文字列で返す。<br/>
    * nullまたは空文字の場合は何も埋め込まれない。
    *
    * @return JS上で呼べるようにしたいスクリプトを文字列で返す。
    */
   String getScript();

   /**
    * dispatchで呼ばれる処理。getPath()が一致するURIが呼ばれたときにdispatch()される。
    *
    * @param host dispatch先のコマンド群を抱えた{@code Activity}
    * @param params パースされたフラグメント部分。
    */
   void execute(BaseGameActivity host, Map<String, String> params);

   /**
    * attachAll時に呼ばれる処理。
    *
    * @param host コマンドを受ける{@code Activity}
    */
   void attach(BaseGameActivity host);
}
