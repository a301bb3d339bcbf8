/*
 * Inflates wq_eulapp, adds it full-screen over the host's content, and gives SlidePanel that same
 * view both to slide and to take touches.
 */
package jp.obdelor.webqroom;

import android.view.ViewGroup;

/**
 * 利用規約の案内パネル (wq_eulapp)。画面をタップすると右へ滑って消えます。
 */
public class EulaPanel extends SlidePanel {

    public EulaPanel(BaseGameActivity host) {
        this.host = host;
        slideView = host.getLayoutInflater().inflate(R.layout.wq_eulapp, null);
        touchView = slideView;
        host.addContentView(slideView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
