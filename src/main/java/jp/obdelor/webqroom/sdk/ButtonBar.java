/*
 * Abstract bar exposing one ImageButton and a reset action; SocialListener results carry it.
 */
package jp.obdelor.webqroom.sdk;

import android.widget.ImageButton;

public abstract class ButtonBar {
  public abstract ImageButton getButton();
  public abstract void reset();
}
