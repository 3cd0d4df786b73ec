package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.melbetro.gnali.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on a background thread into a cache file, then shows it (masked when
 * setMask was called) in the image view on the UI thread. Afterwards the handler (if any) gets
 * MSG_COMPLETE with arg1 = 0 when the image was shown, otherwise the HTTP status or -1.
 */
public class ImageDownloader {
	static final String TAG = "ImageDownloader";
	
	/** Message.what sent when the download has ended. */
	public static final int MSG_COMPLETE = 0x5201;
	
	final Handler handler;
	final String url;
	final String cachePath;
	final ImageView target;
	
	Bitmap alpha = null;
	Bitmap mask = null;
	int sizePx = 0;
	
	public ImageDownloader(Context context, Handler handler, String url, String cachePath, ImageView target) {
		this.handler = handler;
		this.url = url;
		this.cachePath = cachePath;
		this.target = target;
	}
	
	/** Shows the image through DisplayUtil.makeMaskedBitmap(image, alpha, mask, sizePx). */
	public void setMask(Bitmap alpha, Bitmap mask, int sizePx) {
		this.alpha = alpha;
		this.mask = mask;
		this.sizePx = sizePx;
	}
	
	/** Starts the download on a new thread. */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, TAG).start();
	}
	
	void download() {
		int result = download(new File(cachePath));
		Bitmap bitmap = null;
		
		if (result == 0) {
			bitmap = BitmapFactory.decodeFile(cachePath);
			
			if (bitmap == null) {
				new File(cachePath).delete();
				result = -1;
			}
			else {
				bitmap = DisplayUtil.makeMaskedBitmap(bitmap, alpha, mask, sizePx);
			}
		}
		
		final Bitmap shown = bitmap;
		final int code = result;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shown != null && target != null) {
					target.setImageBitmap(shown);
				}
				
				if (handler != null) {
					handler.obtainMessage(MSG_COMPLETE, code, 0).sendToTarget();
				}
			}
		});
	}
	
	/** Saves the url's body to file; 0, the HTTP status, or -1. */
	int download(File file) {
		HttpURLConnection conn = null;
		File part = new File(file.getPath() + ".part");
		
		try {
			File dir = file.getParentFile();
			
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			
			int status = conn.getResponseCode();
			
			if (status != HttpURLConnection.HTTP_OK) {
				return status;
			}
			
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				AppUtils.copy(in, out);
			}
			
			if (file.exists()) {
				file.delete();
			}
			
			return part.renameTo(file) ? 0 : -1;
		}
		catch (Exception e) {
			Log.w(TAG, "GET " + url + " failed: " + e);
			part.delete();
			return -1;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
