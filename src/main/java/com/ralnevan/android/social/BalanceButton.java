/*
 * Abstract image button that keeps the three standard view constructors and leaves sizing,
 * refreshing and producing its Bitmap to subclasses through two initialize overloads (width and
 * height, or a Rect), update and getImage.
 */
package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

public abstract class BalanceButton extends ImageButton
{
  public BalanceButton(Context context)
  {
    super(context);
  }

  public BalanceButton(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  public BalanceButton(Context context, AttributeSet attributeSet, int paramInt)
  {
    super(context, attributeSet, paramInt);
  }
  
  public abstract void initialize(int width, int height);
  public abstract void initialize(Rect rect1);
  public abstract void update();
  public abstract Bitmap getImage();
}
