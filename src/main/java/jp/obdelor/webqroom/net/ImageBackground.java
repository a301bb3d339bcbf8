/*
 * Decodes an image stream and sets it as a view's background. The image is shrunk to fit inside
 * the given size, centred, and padded with a solid colour.
 */
package jp.obdelor.webqroom.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;

public class ImageBackground {

    public static void drawScaledBackground(View view,
            int viewWidth, int viewHeight, InputStream stream,  int background) {
        // Create resized image
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        // A stream that cannot be decoded leaves the view's background unchanged.
        if (bitmap == null) {
            return;
        }
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        Bitmap resizedBitmap = Bitmap.createBitmap(
                viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);

        Rect rect = new Rect();
        float width = imgWidth;
        float height = imgHeight;
        // Images are only shrunk, never enlarged; width is fitted first, then height, and both
        // keep the aspect ratio. Example: a 400x300 image in a 200x200 view scales by 0.5 to
        // 200x150, giving a rect of (0, 25, 200, 175).
        if (width > viewWidth) {
            float ratio = viewWidth / width;
            width *= ratio;
            height *= ratio;
        }
        if (height > viewHeight) {
            float ratio = viewHeight / height;
            width *= ratio;
            height *= ratio;
        }

        float left = (viewWidth - width) / 2;
        float top = (viewHeight - height) / 2;
        rect.left = Math.round(left);
        rect.top = Math.round(top);
        rect.right = Math.round(left + width);
        rect.bottom = Math.round(top + height);

        // Filling first makes the margins around the centred image show the background colour.
        canvas.drawColor(background);
        canvas.drawBitmap(bitmap, null, rect, null);
        // Only the resized copy is kept, and the decoded source is recycled once drawn.
        bitmap.recycle();

        view.setBackgroundDrawable(new BitmapDrawable(resizedBitmap));
    }


}
