/*
 * Rewrites a JPEG file with its pixels mirrored, then copies a fixed set of EXIF tags from the old
 * file onto the new one. flip decodes the whole image, mirrors it with a scale matrix and
 * re-encodes it over the same path before writing the saved tags back. Every failure is logged and
 * reported as false rather than thrown.
 */
package mirimex.snake.camera.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import com.privenex.taflib.helpers.LogHelper;

import java.io.FileOutputStream;

public class ImageUtil {
    public static String TAG = ImageUtil.class.getSimpleName();

    private static final int JPEG_QUALITY = 100;

    /**
     * EXIF tags carried over to the flipped file; the orientation tag keeps the picture shown the
     * same way round.
     */
    private static final String[] KEPT_EXIF_TAGS = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD};

    /**
     * Mirrors the stored pixels of the JPEG in place, horizontally and/or vertically. Returns
     * false when it can't be read or written.
     */
    public static boolean flip(String jpegPath, boolean flipH, boolean flipV) {
        try {
            // Read before the file is overwritten, because the re-encoded JPEG is written from the
            // bitmap alone and the tags must come from here.
            ExifInterface oldExif = new ExifInterface(jpegPath);
            Bitmap src = BitmapFactory.decodeFile(jpegPath);
            if (src == null) return false;
            Matrix matrix = new Matrix();
            // A scale of -1 mirrors that axis, and createBitmap shifts the result back into place
            // with the same width and height; with both flags false the copy is unchanged.
            matrix.setScale(flipH ? -1 : 1, flipV ? -1 : 1);
            Bitmap flipped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
            try (FileOutputStream out = new FileOutputStream(jpegPath)) {
                if (!flipped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) return false;
            }
            ExifInterface newExif = new ExifInterface(jpegPath);
            // Only tags present in the old file are set, so absent ones stay absent instead of
            // being written empty.
            for (String tag : KEPT_EXIF_TAGS) {
                String value = oldExif.getAttribute(tag);
                if (value != null) newExif.setAttribute(tag, value);
            }
            newExif.saveAttributes();
            return true;
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        }
    }
}
