/*
 * Two helpers: cutting a round image from any bitmap, and starting a phone call from any context.
 */
package com.taltanix.daijia.consumer.client365.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

public class Utils {
    /**
     * The centre square of the bitmap, scaled to 2 * radius pixels and cut to a circle.
     */
    public static Bitmap getCroppedRoundBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        int diameter = radius * 2;
        // Centre crop: a 200x100 bitmap gives side 100, left 50, top 0.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;

        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // The output starts fully transparent, so pixels outside the circle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps the bitmap only where the circle was drawn, while the source square is
        // scaled to the diameter; filtering smooths that scaling.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
                new Rect(0, 0, diameter, diameter), paint);
        return output;
    }

    /**
     * Dials the number at once (ACTION_CALL, which needs the CALL_PHONE permission).
     */
    public static void call(Context context, String phone) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        // Starting an activity from a context that is not an Activity needs a new task, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
