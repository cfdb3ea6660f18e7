/*
 * Helpers for pictures picked from files or the media store: finding a file path, reading the
 * rotation a picture needs, decoding it near screen size, and turning a bitmap by degrees. File
 * Uris are read directly, other Uris through the content resolver with a one-column query.
 */
package fm.finch.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class PictureUtils {

	/** The file path of a picked picture: a file Uri's path, or the media store's data column */
	public static String getImagePath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// The first row's column is the answer; an empty result gives null, and the cursor is
			// closed either way.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public static String getFilePathFromContentUri(Uri uri, Context context) {
		return getImagePath(context, uri);
	}

	/** Degrees the picture must be turned by, -1 when unknown */
	public static int getOrientation(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			try {
				// Other EXIF orientations, such as mirrored ones, or a missing tag give -1.
				switch (new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
				case ExifInterface.ORIENTATION_NORMAL:
					return 0;
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return -1;
				}
			} catch (IOException e) {
				return -1;
			}
		}
		// Non-file Uris read the media store's stored orientation, which is already in degrees.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor == null) {
			return -1;
		}
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/** The picture at path, scaled down to the screen */
	public static Bitmap getScaledDrawable(Activity activity, String path) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the picture's size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// The sample size doubles while the halved picture still covers the screen both ways:
		// 4000x3000 on a 1000x700 screen gives 2, then 4 (1000x750), and stops before 8, whose
		// width of 500 falls short.
		while (options.outWidth / (inSampleSize * 2) >= size.x && options.outHeight / (inSampleSize * 2) >= size.y) {
			inSampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
