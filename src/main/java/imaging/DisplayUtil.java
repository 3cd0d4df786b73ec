package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Display and bitmap helpers: dp to px, the EXIF rotation of a photo, rotating a bitmap, the
 * masked round profile picture, and layout params that fit a picture.
 */
public class DisplayUtil {
	/** dp in px for the context's display density, rounded. */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/** The rotation (0, 90, 180, 270) the photo's EXIF orientation asks for, 0 if unknown. */
	public static int getOrientation(String path) {
		if (path == null || path.length() == 0) {
			return 0;
		}
		
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch (o) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_TRANSPOSE:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
				case ExifInterface.ORIENTATION_TRANSVERSE:
					return 270;
				default:
					return 0;
			}
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/** The bitmap turned clockwise by degrees; the same bitmap for 0. */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		
		Matrix m = new Matrix();
		m.postRotate(degrees);
		
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
	
	/**
	 * The profile picture: src centre-cropped to a square of sizePx, cut to the opaque part of
	 * mask (DST_IN), with the alpha frame drawn over it. A null mask or alpha is skipped.
	 */
	public static Bitmap makeMaskedBitmap(Bitmap src, Bitmap alpha, Bitmap mask, int sizePx) {
		if (src == null || sizePx <= 0) {
			return src;
		}
		
		int side = Math.min(src.getWidth(), src.getHeight());
		Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
		
		if (side != sizePx) {
			square = Bitmap.createScaledBitmap(square, sizePx, sizePx, true);
		}
		
		Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(square, 0, 0, null);
		
		if (mask != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(scaled(mask, sizePx), 0, 0, paint);
		}
		
		if (alpha != null) {
			canvas.drawBitmap(scaled(alpha, sizePx), 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
		}
		
		return out;
	}
	
	static Bitmap scaled(Bitmap b, int size) {
		if (b.getWidth() == size && b.getHeight() == size) {
			return b;
		}
		
		return Bitmap.createScaledBitmap(b, size, size, true);
	}
	
	/**
	 * The image view's layout params resized to show the bitmap whole inside a square box: the
	 * view's current size when it has one, else 100dp.
	 */
	public static ViewGroup.LayoutParams createLayoutParams(Context context, Bitmap bitmap, ImageView view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		int box = Math.max(lp.width, lp.height);
		
		if (box <= 0) {
			box = dpToPx(context, 100);
		}
		
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			lp.width = box;
			lp.height = box;
		}
		else if (bitmap.getWidth() >= bitmap.getHeight()) {
			lp.width = box;
			lp.height = Math.max(1, box * bitmap.getHeight() / bitmap.getWidth());
		}
		else {
			lp.height = box;
			lp.width = Math.max(1, box * bitmap.getWidth() / bitmap.getHeight());
		}
		
		return lp;
	}
}
