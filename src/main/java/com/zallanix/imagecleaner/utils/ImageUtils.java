/*
 * Decodes an image file into a smaller Bitmap turned upright from its EXIF orientation tag, and
 * resolves a documents-provider image Uri to the file path held in the media store's data column.
 * Errors in either method are logged through Logger and swallowed, so callers get an unrotated
 * bitmap or an empty path rather than an exception.
 */
package com.zallanix.imagecleaner.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zallanix.imagecleaner.Logger;

public class ImageUtils {
	public static Bitmap getScaledImage(String filename, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, opts);

		int smallerDim = Math.min(opts.outWidth, opts.outHeight);
		int largerDim = Math.max(opts.outWidth, opts.outHeight);
		// The short side is compared to w and the long side to h, e.g. 3000x4000 with w=480, h=800
		// gives max(6,5)=6.
		int scale = Math.max(smallerDim / w, largerDim / h);
		if (scale < 1)
			scale = 1;
		// Even when the image already fits, a long side over 1500 forces a sample size of 4.
		if (1 == scale && largerDim > 1500)
			scale = 4;

		Logger.l("getScaledImage scale = " + scale + ", w=" + smallerDim + ",h=" + largerDim);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(filename, opts);

		try {
			ExifInterface exif = new ExifInterface(filename);
			int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			int degree = 0;
			// Tag value 8 rotates by 270 degrees; value 6 rotates by 90 only when the EXIF width
			// exceeds the height.
			if (8 == orientation)
				degree = 270;
			else if (width > height && 6 == orientation)
				degree = 90;

			if (degree != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				Bitmap rotatedBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				if (rotatedBmp != null) {
					// The source bitmap is recycled only once a rotated copy exists.
					bm.recycle();
					bm = rotatedBmp;
				}
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		return bm;
	}

	public static String getKitKatGalleryImage(Context context, Uri uri) {
		String dataPath = "";
		String wholeID = DocumentsContract.getDocumentId(uri);
		String[] column = { MediaStore.Images.Media.DATA };
		try {
			// The part of the document id after the colon is matched against the media _ID column.
			String id = wholeID.split(":")[1];
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);
			try {
				if (cursor.moveToFirst()) {
					dataPath = cursor.getString(columnIndex);
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			cursor.close();
		} catch (Exception e) {
			Logger.l(e);
		}

		// Empty string when the id has no colon, no row matches or the query fails.
		return dataPath;
	}
}
