/*
 * View that draws the image named by its android:src attribute, scaled to cover the view and
 * centred. Decoded bitmaps are tracked in static lists shared by all instances, and each fresh
 * decode recycles every bitmap in them. A view whose bitmap was dropped by another instance's
 * decode therefore reloads it on its next draw or size change. If decoding runs out of memory, all
 * tracked bitmaps are freed and a 1x1 white bitmap is shown instead.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import net.dorlevia.fsim.Def;

public class StaticImageView extends View
{
    private static ArrayList<Bitmap> cachedBitmaps = new ArrayList<Bitmap>(2);
    private static ArrayList<Bitmap> tempBitmaps = new ArrayList<Bitmap>(2);
    private static Paint paint;
    private Context context;
    private int resourceId;
    private AttributeSet attrs;
    private Bitmap bitmap;
    private Bitmap tmpBitmap;
    int[] pixel = new int[]{Color.WHITE};

    public StaticImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.attrs = attrs;
        this.context = context;
        // The static paint is replaced by each new instance; its alpha of 0xFF draws bitmaps fully
        // opaque.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setARGB(0xFF, 0xFF, 0xFF, 0x00);
        // 0 means there is no src attribute, and onDraw then draws nothing.
        resourceId = this.attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (resourceId == 0) return;
        bitmap = loadScaledBitmap();
        // Offsets the covering bitmap by half its overflow on one axis to centre it; the offset is
        // negative when the bitmap is larger than the view.
        if ((getWidth()/ bitmap.getWidth()) > (getHeight()/bitmap.getHeight())) {
            canvas.drawBitmap(bitmap, 0f,(getHeight()-bitmap.getHeight())/2,paint);
        } else {
            canvas.drawBitmap(bitmap, (getWidth()-bitmap.getWidth())/2, 0f,paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        bitmap = loadScaledBitmap();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private Bitmap loadScaledBitmap()
    {
        BitmapFactory.Options options;
        // Decodes only when there is no bitmap or it has left the shared cache; otherwise the held
        // bitmap is returned unchanged.
        if (bitmap == null || !cachedBitmaps.contains(bitmap)) {
            Log.v("StaticImageView", "resource: " + Def.findConstantName(context.getResources().getClass(), resourceId) + " tmpBmp: " + tmpBitmap + " bmp: " + bitmap + " bitmaps: " + cachedBitmaps + "tmpBitmaps: " + tempBitmaps);
            // Entries are recycled and set to null rather than removed, so null slots are dropped
            // on the next pass; iterating backwards keeps the indices valid while removing.
            for (int i = cachedBitmaps.size()-1; i >= 0; i--) {
                if (cachedBitmaps.get(i) == null) {
                    cachedBitmaps.remove(i);
                    continue;
                }
                cachedBitmaps.get(i).recycle();
                cachedBitmaps.set(i, null);
            }
            for (int i = tempBitmaps.size()-1; i >= 0; i--) {
                if (tempBitmaps.get(i) == null) {
                    tempBitmaps.remove(i);
                    continue;
                }
                tempBitmaps.get(i).recycle();
                tempBitmaps.set(i, null);
            }
            Log.v("StaticImageView", "getBitmap");
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                tmpBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
                tempBitmaps.add(tmpBitmap);
                int bH = tmpBitmap.getHeight();
                int bW = tmpBitmap.getWidth();
                Matrix m = new Matrix();
                // Uses the larger of the two scale factors so the image covers the view; e.g. a
                // 100x200 image in a 300x300 view scales by 3 to 300x600.
                float f = getWidth() / (float) (bW);
                if (f < getHeight() / (float) bH) f = getHeight() / (float) bH;
                m.postScale(f, f);
                bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, bW, bH, m, false);
                // createBitmap can return the source itself when no transform is needed, so the
                // source is recycled only when a new bitmap was made.
                if (bitmap != tmpBitmap) tmpBitmap.recycle();
                cachedBitmaps.add(bitmap);
            } catch (OutOfMemoryError e) {
                Log.e("StaticImageView", "Out of Memory: " + " bitmaps: " + cachedBitmaps + "tmpBitmaps: " + tempBitmaps);
                if (tmpBitmap != null) { tmpBitmap.recycle(); tmpBitmap = null; }
                if (bitmap != null) { bitmap.recycle(); bitmap = null; }
                for (int i = cachedBitmaps.size()-1; i >= 0; i--) {
                    if (cachedBitmaps.get(i) == null) {
                        cachedBitmaps.remove(i);
                        continue;
                    }
                    cachedBitmaps.get(i).recycle();
                    cachedBitmaps.set(i, null);
                }
                for (int i = tempBitmaps.size()-1; i >= 0; i--) {
                    if (tempBitmaps.get(i) == null) {
                        tempBitmaps.remove(i);
                        continue;
                    }
                    tempBitmaps.get(i).recycle();
                    tempBitmaps.set(i, null);
                }
                System.gc();
                Log.v("StaticImageView", "cleanup: " + " bitmaps: " + cachedBitmaps + "tmpBitmaps: " + tempBitmaps);
                bitmap = Bitmap.createBitmap(pixel, 1, 1, Bitmap.Config.ARGB_8888);
                cachedBitmaps.add(bitmap);
            }
        }
        return bitmap;
    }
}
