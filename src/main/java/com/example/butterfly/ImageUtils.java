/*
 * Shrinks a photo into a temporary JPEG of about 250000 bytes or less, and separately rewrites a
 * JPEG in place so its pixels follow its EXIF orientation. compressImage and correctOrientation
 * are thin public entry points onto private helpers. Compression first reads only the image
 * bounds, picks a power-of-two sample size from them, decodes once at that scale, then re-encodes
 * at falling quality. The two operations share no state and may be called in either order.
 * Compression failures propagate unchecked, while orientation failures are only logged.
 */
package com.example.butterfly;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class ImageUtils {
    /**
     * Returns a new temp file that the caller owns; the source file is not written to.
     */
    public static final File compressImage(String path) {
        return compressToTempFile(path);
    }

    /**
     * Overwrites the given file in place; errors are logged, not thrown, so the caller cannot tell
     * whether the file changed.
     */
    public static final void correctOrientation(File file) {
        rotateImageFile(file);
    }

    // Halves the dimensions until both fit within 1024 pixels.
    private static final int calculateSampleSize(BitmapFactory.Options options) {
        // Example: 4000x3000 becomes 2000x1500 with 2, then 1000x750 with 4, so 4 is returned;
        // images of 1024x1024 or smaller, or with unreadable bounds (negative outWidth), return 1.
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        while (width > 1024 || height > 1024) {
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static final File compressToTempFile(String path) {
        try {
            File file = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int sampleSize = calculateSampleSize(options);
            // Must be reset, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap decodeFile = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int quality = 80;
            decodeFile.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            // Lower the JPEG quality until the output is at most 250000 bytes.
            while (byteArrayOutputStream.toByteArray().length > 250000 && quality > 10) {
                // Quality steps 80, 70, ... down to 10; once it reaches 10 the loop stops even if
                // the output is still over the limit.
                byteArrayOutputStream.reset();
                quality -= 10;
                decodeFile.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            }
            if (byteArrayOutputStream.toByteArray().length / 1024 > 250) {
                byteArrayOutputStream.reset();
                decodeFile.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream);
            }
            // Created in the platform's default temp directory with a generated name; nothing here
            // deletes it.
            File createTempFile = File.createTempFile("compressed_", ".jpg");
            try (FileOutputStream fileOutputStream = new FileOutputStream(createTempFile)) {
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                fileOutputStream.flush();
            }
            Intrinsics.checkNotNullExpressionValue(createTempFile, "compressedFile");
            return createTempFile;
        } catch (Throwable t) {
            // Checked exceptions such as IOException leave as they are, although the method
            // declares none.
            throw sneakyThrow(t);
        }
    }

    private static final void rotateImageFile(File file) {
        int degrees;
        try {
            // Decoded at full resolution with no sample size, because the rotated copy replaces
            // the original file.
            Bitmap decodeFile = BitmapFactory.decodeFile(file.getAbsolutePath());
            Intrinsics.checkNotNullExpressionValue(decodeFile, "decodeFile(file.absolutePath)");
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            int attributeInt = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // NORMAL, UNDEFINED and both FLIP values fall to 0; TRANSPOSE and TRANSVERSE get only
            // a rotation (-270 and -90).
            switch (attributeInt) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    degrees = -270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    degrees = -90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
            Matrix matrix = new Matrix();
            if (attributeInt != ExifInterface.ORIENTATION_UNDEFINED) {
                matrix.preRotate((float) degrees);
            }
            // The true filter flag smooths the pixels as the matrix rotates them.
            Bitmap createBitmap = Bitmap.createBitmap(decodeFile, 0, 0, decodeFile.getWidth(), decodeFile.getHeight(), matrix, true);
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // Opening the stream truncates the file, which is then refilled at quality 100.
                createBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }
            // Both bitmaps are recycled only after the write, since compress still reads
            // createBitmap.
            decodeFile.recycle();
            createBitmap.recycle();
        } catch (Exception e) {
            Log.e("ImageRotation", "Error correcting image rotation", e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
