/*
 * Loads drawable resources as bitmaps reduced to roughly 1000 pixels a side, keeping them in a
 * shared cache keyed by resource id. loadBitmap checks the cache and on a miss calls
 * loadFromResource. That method first reads only the image size, picks a sample factor with
 * calculateInSampleSize and then decodes.
 */
package fema.time.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fema.time.debug.SysOut;

public class BitmapFiga
{
    private static final ImageCache cache=new ImageCache(4*1024*1024)/*4mega*/;
    public static Bitmap loadBitmap(Context context,int resID)
    {
        Bitmap bitmap=cache.get(resID);

        if(bitmap==null)
        {
            bitmap = loadFromResource(context.getResources(), resID, 1000);
            cache.put(resID,bitmap);
        }
        else
            SysOut.sysOut("Image recycled: "+bitmap.getByteCount()+" Bytes saved",SysOut.DEBUGGING_LEVEL_VERBOSE);
        return bitmap;
    }

    public static Bitmap loadFromResource(Resources res,int resId,int MAX_SIZE)
    {
        Bitmap bitmap;
        try
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass fills options with the dimensions only, so the factor is chosen before any
            // pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            int inSampleSize = calculateInSampleSize(options, MAX_SIZE);

            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inTempStorage = new byte[0x8000];
            decodeOptions.inSampleSize = inSampleSize;
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
            decodeOptions.inDither = false;

            bitmap = null;

            try
            {
                bitmap = BitmapFactory.decodeResource(res, resId, decodeOptions);
            }
            catch(OutOfMemoryError e)
            {
                // Out of memory leaves bitmap null.
            }
        }
        catch(Exception e)
        {
            // Any exception here also yields null, just as running out of memory does, so callers
            // must handle a null bitmap.
            bitmap=null;
        }
        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeightAndWidth)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Integer division gives a whole factor: a 3000 by 2000 image with a limit of 1000 gives
        // max(3, 2) = 3, while 1500 by 800 gives 1 and decodes at full size.
        if (height > reqHeightAndWidth || width > reqHeightAndWidth)
            inSampleSize = Math.max(height / reqHeightAndWidth, width / reqHeightAndWidth);

        return inSampleSize;
    }
}
