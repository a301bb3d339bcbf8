/*
 * A balance button that paints its own face into an offscreen bitmap and shows it as the
 * background. The face is a blue rounded gradient panel with a coin icon on the right, the user's
 * name and the balance figure. initialize sets the frame, allocates the bitmap at the bounds'
 * size, paints a three-dash placeholder and calls update. update asks BalanceFactory for the
 * balance and repaints with the number on success. A tap opens the bank UI and refreshes when it
 * closes, and the button is registered with BalanceController while its window is visible.
 * drawBalance needs bounds and buffer, so initialize must run before any draw.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.RalnevanSdk;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.BalanceController;
import com.ralnevan.android.jp.BalanceFactory;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

public final class JPBalanceButton extends BalanceButton {
	public JPBalanceButton(Context context) {
		super(context);
	}

	public JPBalanceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JPBalanceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void initialize(Rect bounds) {
		// Copies the bounds, so later changes to the caller's Rect do not move the stored layout.
		Rect button_bounds = new Rect(bounds);

		this.bounds = button_bounds;
		this.setFrame(button_bounds.left, button_bounds.top,
				button_bounds.right, button_bounds.bottom);

		this.setAlpha(0xe5);
		// Width and height must both be positive, since createBitmap rejects zero sizes.
		buffer = Bitmap.createBitmap(button_bounds.width(),
				button_bounds.height(), Bitmap.Config.ARGB_8888);
		// The placeholder stays until update's success callback repaints the face with the real
		// number.
		this.drawBalance("---");
		this.update();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);

		// Each tap opens the bank UI and fetches the balance again once it is dismissed, so
		// changes made there show up on the button.
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Service.showBankUi(new Service.OnDialogComplete() {
					public void onDismiss() {
						JPBalanceButton.this.update();
					}
				});
			}
		});
	}

	@Override
	public void initialize(int widthDip, int heightDip) {
		// Same setup as initialize(Rect) with the frame at 0,0. The two values are used as they
		// are for the frame and the bitmap size in pixels; no density conversion happens here.
		Rect button_bounds = new Rect(0, 0, widthDip, heightDip);

		this.bounds = button_bounds;
		this.setFrame(button_bounds.left, button_bounds.top, button_bounds.right, button_bounds.bottom);

		this.setAlpha(0xe5);
		this.buffer = Bitmap.createBitmap(button_bounds.width(), button_bounds.height(), Bitmap.Config.ARGB_8888);
		this.drawBalance("---");
		this.update();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);

		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Service.showBankUi(new Service.OnDialogComplete() {
					public void onDismiss() {
						JPBalanceButton.this.update();
					}
				});
			}
		});
	}

	@Override
	public void update() {
		// On error only a log line is written, and the previous face, such as the dashes, stays as
		// it was.
		BalanceFactory.create(this).getBalance(
				new BalanceFactory.OnGetBalanceComplete() {
					public void onSuccess(BalanceFactory.Balance b) {
						Logger.debug("JPBalanceButton", "getBalance is successed! balance="
										+ b.balance + ", limitation="
										+ b.limitation + ", state=" + b.state);
						JPBalanceButton.this.drawBalance(Integer.toString(b.balance));
					}

					public void onError(com.ralnevan.android.Error error) {
						Logger.error("JPBalanceButton", "getBalance error:" + error.toString());
					}
				});
	}

	@Override
	public Bitmap getImage() {
		return buffer;
	}

	/**
	 * Redraws the whole face into buffer from scratch on each call, then installs the buffer as
	 * the background drawable.
	 */
	private void drawBalance(String balance) {
		class LayoutMetrics {
			public final class MetricBox {
				public float size = 0.0f;
				public float radius = 0.0f;
				public float offset = 0.0f;
				public RectF padding = new RectF();

				public void scale(float scale) {
					this.size *= scale;
					this.radius *= scale;
					this.offset *= scale;
					this.padding.top *= scale;
					this.padding.left *= scale;
					this.padding.bottom *= scale;
					this.padding.right *= scale;
				}
			}

			public MetricBox balanceBox = new MetricBox();
			public MetricBox labelBox = new MetricBox();
			public MetricBox iconBox = new MetricBox();
			public MetricBox nameBox = new MetricBox();

			public float cornerRadius;
			public int strokeWidth;
		}

		this.setBackgroundDrawable(null);
		Canvas canvas = new Canvas(this.buffer);

		// icon, font, padding, etc.
		LayoutMetrics metrics = new LayoutMetrics();
		{
			// All metrics are in a reference space 148 units wide and are multiplied by scale
			// further down to match the real fitted width.
			metrics.balanceBox.radius = 85.0f;
			metrics.balanceBox.offset = 40.0f;
			metrics.balanceBox.padding.left = 3.0f + 2.0f;
			metrics.balanceBox.padding.bottom = 2.0f;
			metrics.balanceBox.padding.right = 3.0f;
			metrics.balanceBox.padding.top = 3.0f;

			metrics.labelBox.radius = 42.0f;
			metrics.labelBox.offset = 42.0f;
			metrics.labelBox.padding.top = 3.0f;
			metrics.labelBox.padding.right = 3.0f + 2.0f;
			metrics.labelBox.padding.bottom = 1.0f;

			metrics.iconBox.offset = 15.0f;
			metrics.iconBox.padding.bottom = 1.0f + (float) 2.0f;
			metrics.iconBox.size = 11.0f;

			metrics.nameBox.size = 18.0f;

			metrics.cornerRadius = 6.0f;
			metrics.strokeWidth = 2;
		}

		/***********************************************************************
		 * Clear Current Image
		 **********************************************************************/
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		/***********************************************************************
		 * Fit 3:1 Button Frame in View
		 **********************************************************************/
		// get insets and rect
		Rect frame = this.bounds;

		// fit aspect (w:h)
		int fitWidth;
		int fitHeight;

		int srcWidth = frame.width();
		int srcHeight = frame.height();

		// Fits the largest 3:1 rectangle centered in the frame. Example: bounds of 300 by 150 give
		// 3 * 150 > 300, so fit is 300 by 100 with top 25 and left 0.
		if ((3 * srcHeight) > srcWidth) {
			fitWidth = srcWidth;
			fitHeight = (srcWidth / 3);
		} else {
			fitWidth = (srcHeight * 3);
			fitHeight = srcHeight;
		}

		Rect fit = new Rect();
		fit.top = (int) (((srcHeight - fitHeight) / 2));
		fit.left = (int) (((srcWidth - fitWidth) / 2));
		fit.bottom = fit.top + fitHeight;
		fit.right = fit.left + fitWidth;

		// And now scale all of the things
		float scale = ((float) fit.width()) / 148.0f;
		metrics.balanceBox.scale(scale);
		metrics.labelBox.scale(scale);
		metrics.iconBox.scale(scale);
		metrics.nameBox.scale(scale);
		metrics.cornerRadius *= scale;
		metrics.strokeWidth *= scale;

		/***********************************************************************
		 * Layout
		 **********************************************************************/

		// Split Column
		Rect[] r = splitHorizontal(fit,
				(int) Math.floor(metrics.balanceBox.padding.left
						+ metrics.balanceBox.radius
						+ metrics.balanceBox.padding.right));
		Rect progressColumn = r[1]; // right column
		// Drops the right padding from the left column, keeping padding.left + radius of width.
		r = splitHorizontal(r[0],
				(int) Math.floor(metrics.balanceBox.padding.left
						+ metrics.balanceBox.radius)); // left column
		// and "eject" air
		r = splitVertical(r[0],
				(int) Math.floor(metrics.balanceBox.padding.top
						+ metrics.balanceBox.offset));
		// carve left margin
		r = splitHorizontal(r[0],
				(int) Math.floor(metrics.balanceBox.padding.left));
		// carve top margin
		r = splitVertical(r[1],
				(int) Math.floor(metrics.balanceBox.padding.top));
		// balanceBox ends up as the top padding.top + offset band of the left column, minus its
		// left and top margins. It holds both the name line and the balance line.
		Rect balanceBox = r[1];

		Rect progressBox;
		{
			// From progressColumn, carve the box the coin icon is drawn into
			r = splitHorizontal(progressColumn,
					(int) Math.floor(metrics.labelBox.radius));
			// and "eject" air
			r = splitVertical(r[0],
					(int) Math.floor(metrics.labelBox.padding.top
							+ metrics.labelBox.radius));
			// carve top margin
			r = splitVertical(r[0],
					(int) Math.floor(metrics.labelBox.padding.top));
			// progressBox is roughly a labelBox.radius square at the top left of the right column,
			// below a padding.top margin. The icon is stretched to fill it.
			progressBox = r[1];
		}

		// From balanceBox, eject iconMargin and carve infoRow
		r = splitVertical(balanceBox,
				(int) Math.floor(metrics.iconBox.offset
						+ metrics.iconBox.padding.bottom));
		// infoRow takes everything below the iconBox.offset + padding.bottom band and receives the
		// balance figure. The top offset band, iconMargin, receives the name.
		Rect infoRow = r[1];
		// and then carve iconMargin
		r = splitVertical(r[0],
				(int) Math.floor(metrics.iconBox.offset));
		Rect v = r[0];
		Rect iconMargin = v;

		{// Build our colors
			makePaint(0xff000000);
			makePaint(0xffff0000);
			makePaint(0xff0000ff);
			makePaint(0xffff6600);
			makePaint(0xffffcc00);
		}

		// draw background
		{
			/*
			 * Draw Background
			 */
			frame = this.bounds;
			float radius = metrics.cornerRadius;
			int border = metrics.strokeWidth;

			canvas.drawARGB(0, 0, 0, 0);

			GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							0xFF2359AF, 0xFF1D3760 });
			gd.setCornerRadius(radius);
			gd.setStroke(border, 0xFF000A15);

			gd.setBounds(0, 0, frame.width(), frame.height());
			gd.setAlpha(0xe5);
			gd.draw(canvas);
		}

		// The icon is decoded once per button and cached together with its source rect. Google
		// Market builds use Platform.getGcIconId and all others Platform.getCoinIconId.
		if(icon==null){
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (Platform.isGoogleMarket()) {
				Resources resources = ActivityStorage.getInstance().getCurrentActivity().getResources();
				Platform.getInstance();
				icon = BitmapFactory.decodeResource(resources, Platform.getGcIconId(), options);
			} else {
				Resources resources = ActivityStorage.getInstance().getCurrentActivity().getResources();
				Platform.getInstance();
				icon = BitmapFactory.decodeResource(resources, Platform.getCoinIconId(), options);
			}
			iconBounds=new Rect(0, 0, icon.getWidth(), icon.getHeight());
		}

		// Draw Icon
		{
			Rect iconRect = progressBox;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
					| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			// Draws the whole icon bitmap scaled into progressBox; filtering and dithering smooth
			// the resize.
			canvas.drawBitmap(icon, iconBounds, iconRect, paint);
		}

		// info
		{
			{// name

				// The name's text size comes from iconBox.size, 11 reference units after scaling,
				// truncated to an int.
				int size = (int) metrics.iconBox.size;
				String name = getUserName();
				Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG
						| Paint.ANTI_ALIAS_FLAG);
				paint.setColor(0xffffffff);
				paint.setTextSize(size);
				paint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
				Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

				// The name is drawn on iconMargin's bottom edge, raised by the font's bottom
				// descent. With no user name available, the line is simply skipped.
				if (name != null)
					canvas.drawText(name, iconMargin.left, iconMargin.bottom
							- fontMetrics.bottom, paint);
			}

			{// coin
				int size = (int) metrics.nameBox.size;
				Paint paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG
						| Paint.ANTI_ALIAS_FLAG);
				paint.setColor(0xfff7da10);
				paint.setTextSize(size);
				paint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
				Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
				// fontMetrics.top is negative, so subtracting it puts the top of the tallest
				// glyphs at infoRow.top.
				canvas.drawText( balance, infoRow.left,
						infoRow.top - fontMetrics.top, paint);
			}
		}

		// Commit
		this.setBackgroundDrawable(new BitmapDrawable(ActivityStorage.getInstance().getCurrentActivity().getResources(), buffer));
	}

	/**
	 * Registers with BalanceController only while the window is visible and unregisters otherwise.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			BalanceController.getInstance().addButton(this);
		} else {
			BalanceController.getInstance().removeButton(this);
		}
	}

	private static void setRightFromWidth(Rect r, int width) {
		r.right = r.left + width;
	}

	private static void extendRight(Rect r, int pixels) {
		r.right += pixels;
	}

	private static void setBottomFromHeight(Rect r, int height) {
		r.bottom = r.top + height;
	}

	private static void extendBottom(Rect r, int pixels) {
		r.bottom += pixels;
	}

	/**
	 * Splits r into two side-by-side copies at splitLeft pixels from the left. A negative value
	 * measures from the right instead: the first result is the rightmost -splitLeft pixels and the
	 * second is the rest. Example: r from 0 to 100 split at 30 gives 0..30 and 30..100; split at
	 * -30 gives 70..100 and 0..70.
	 */
	private static Rect[] splitHorizontal(Rect r, int splitLeft) {
		Rect leftRect = new Rect(r);
		Rect rightRect = new Rect(r);

		if (splitLeft < 0) {
			setRightFromWidth(leftRect, -splitLeft);
			extendRight(rightRect, splitLeft);
			leftRect.offset(rightRect.width(), 0);
		} else {
			setRightFromWidth(leftRect, splitLeft);
			rightRect.offset(splitLeft, 0);
			extendRight(rightRect, -splitLeft);
		}

		return new Rect[] { leftRect, rightRect };
	}

	/**
	 * Vertical counterpart of splitHorizontal: the first result is the top splitTop pixels and the
	 * second the rest. A negative value measures the first band from the bottom instead.
	 */
	private static Rect[] splitVertical(Rect r, int splitTop) {
		Rect topRect = new Rect(r);
		Rect bottomRect = new Rect(r);

		if (splitTop < 0) {
			setBottomFromHeight(topRect, -splitTop);
			extendBottom(bottomRect, splitTop);
			topRect.offset(0, bottomRect.height());
		} else {
			setBottomFromHeight(topRect, splitTop);
			bottomRect.offset(0, splitTop);
			extendBottom(bottomRect, -splitTop);
		}

		return new Rect[] { topRect, bottomRect };
	}

	private static void makePaint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAlpha(0x33);
	}

	/**
	 * Caches the SDK user name after the first lookup. While the SDK throws, the lookup is retried
	 * on every draw and null comes back.
	 */
	private String getUserName() {
		String result = null;
		if (userName != null)
			result = userName;
		else {
			try {
				userName = RalnevanSdk.getInstance().getUserName();
			} catch (SDKException e) {
				Logger.error("JPBalanceButton",
						"Ralnevan is not initialized.");
			}
			result = userName;
		}
		return result;
	}

	/**
	 * Set by initialize and read by drawBalance as the area to paint.
	 */
	Rect bounds;
	/**
	 * buffer holds the painted face; icon is decoded lazily in drawBalance and reused after that.
	 */
	Bitmap buffer, icon;
	Rect iconBounds = null;
	String userName;

}
