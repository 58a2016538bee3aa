/*
 * An ImageView that applies only its scale type from layout attributes, plus a static helper that
 * decodes a drawable resource downsampled to the requested size and the free heap.
 * decodeSampledResource first reads only the image bounds, then asks computeInSampleSize for a
 * sample size, then decodes the pixels. If decoding throws, it retries once at maxSampleSize
 * unless that size was already used. The sample size depends on heap figures read from Runtime at
 * class load and again on each call.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class BackgroundImageView extends ImageView {

    public BackgroundImageView(Context context) {
        super(context);
    }

    public BackgroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
        // Passing null instead of attrs keeps every XML attribute away from ImageView, so the
        // scale type below is the only attribute applied.
        super(context, null, defStyle);
        if (!isInEditMode()) {
            // attributes are not passed to the super constructor, the scale type is read here instead

            final String androidns = "http://schemas.android.com/apk/res/android";

            // set scaleType
            int scaleTypeInt = attrs.getAttributeIntValue(androidns, "scaleType", 0);
            // The attribute's integer is used as an index into ScaleType.values(); when the
            // attribute is absent the default 0 selects the first constant.
            setScaleType(ScaleType.values()[scaleTypeInt]);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The share of free heap a decoded bitmap may take: before API 11, 1/3 on heaps under
     * 24,000,000 bytes and 1/2 otherwise; from API 11 on, 3/4.
     */
    private final static float memoryFactor = (Build.VERSION.SDK_INT < 11 ? (Runtime.getRuntime().maxMemory() < 24000000?1f/3:1f/2) : 3f/4);
    /**
     * Upper bound on the sample size: 4 on heaps under 24,000,000 bytes, 3 otherwise.
     */
    private final static int maxSampleSize = Runtime.getRuntime().maxMemory() < 24000000?4:3;
    private static int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Starting value of 2 on small heaps, 1 otherwise; it is replaced whenever the image
        // exceeds the requested size.
        int inSampleSize = maxMemory >= 24000000?1:2;

        // For example, a 2000x1500 image with a 1000x750 request gives sqrt(3,000,000 / 750,000) =
        // 2.
        if (height > reqHeight || width > reqWidth) {

            // scale by the square root of the pixel count ratio
            inSampleSize = Math.max(1, (int)Math.round(Math.sqrt(((float)(height*width))/(reqHeight*reqWidth))));
        }

        // increase the sample size until the decoded bitmap fits into the allowed share of free memory
        while (width*height*4/inSampleSize > memoryFactor*(maxMemory-usedMemory)) {
            // The estimate is 4 bytes per pixel divided by the sample size, so 2000x1500 at size 2
            // counts 6,000,000 bytes.
            inSampleSize++;
        }

        // The cap is applied after the loop, so the returned size can still exceed the memory
        // estimate.
        if(inSampleSize > maxSampleSize) {
            inSampleSize = maxSampleSize;
        }

        Log.v(BackgroundImageView.class.getSimpleName(),"inSampleSize: " + inSampleSize + ", width: " + width
                    + ", height: " + height + ", reqw: " + reqWidth + ", reqh: " + reqHeight);

        return inSampleSize;
    }

    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixel memory is
        // allocated.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeResource(res, resId, options);
        } catch (Throwable t) {
            // Throwable is caught so that an OutOfMemoryError from the decode is handled here.
            t.printStackTrace();
            // retry with the maximum sample size only if it was not used already
            if (options.inSampleSize >= maxSampleSize) {
                // The cap was already in use, so no retry is made and bmp stays null.
                t.printStackTrace();
                Log.w(BackgroundImageView.class.getSimpleName(),
                        "Error: Bitmap mem alloc(1): MAX_SAMPLE_SIZE: " + maxSampleSize + ", MEM_FACTOR: " + memoryFactor + ", inSampleSize: " + options.inSampleSize);
                System.gc();
            } else {
                // more aggresive scale down
                try {
                    System.gc();
                    options.inSampleSize = maxSampleSize;
                    Log.w(BackgroundImageView.class.getSimpleName(),
                            "Error: Bitmap mem alloc(2): MAX_SAMPLE_SIZE: " + maxSampleSize + ", MEM_FACTOR: " + memoryFactor + ", inSampleSize: " + options.inSampleSize);
                    bmp = BitmapFactory.decodeResource(res, resId, options);
                } catch (Throwable ex) {
                    Log.w(BackgroundImageView.class.getSimpleName(),
                            "Error: Bitmap mem alloc(3): MAX_SAMPLE_SIZE: " + maxSampleSize + ", MEM_FACTOR: " + memoryFactor + ", inSampleSize: " + options.inSampleSize);
                    ex.printStackTrace();
                    System.gc();
                }
            }
        }
        // Null when every decode attempt threw.
        return bmp;
    }
}
