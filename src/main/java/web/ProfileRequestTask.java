package web;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melbetro.gnali.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts form fields, and optionally one file, to a web page as multipart/form-data on a
 * background thread. When the page answers, the handler (if any) gets MSG_RESULT with arg1 = 0 on
 * HTTP 200, otherwise the HTTP status or -1 when the request failed, and obj = the response body
 * ("" on failure).
 *
 * The file goes in the part named "file", with its own file name.
 */
public class ProfileRequestTask {
	static final String TAG = "ProfileRequestTask";
	
	/** Message.what of the result. */
	public static final int MSG_RESULT = 0x5101;
	
	static final String LINE = "\r\n";
	
	final Handler handler;
	final String url;
	final List<String[]> params = new ArrayList<>();
	String filePath = "";
	
	public ProfileRequestTask(Context context, Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}
	
	public void addParam(String name, String value) {
		params.add(new String[] { name, value == null ? "" : value });
	}
	
	/** Attaches the file at path; "" or null attaches nothing. */
	public void addFile(String path) {
		filePath = (path == null ? "" : path);
	}
	
	/** Sends the request on a new thread. */
	public void start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				post();
			}
		}, TAG);
		t.start();
	}
	
	void post() {
		int result = -1;
		String body = "";
		HttpURLConnection conn = null;
		String boundary = "----GNaliBoundary" + Long.toHexString(System.nanoTime());
		
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			
			for (String[] p : params) {
				out.write(("--" + boundary + LINE
						+ "Content-Disposition: form-data; name=\"" + p[0] + "\"" + LINE
						+ "Content-Type: text/plain; charset=UTF-8" + LINE + LINE).getBytes(StandardCharsets.UTF_8));
				out.write(p[1].getBytes(StandardCharsets.UTF_8));
				out.write(LINE.getBytes(StandardCharsets.UTF_8));
			}
			
			if (filePath.length() > 0) {
				File file = new File(filePath);
				String type = URLConnection.guessContentTypeFromName(file.getName());
				
				out.write(("--" + boundary + LINE
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName().replace("\"", "_") + "\"" + LINE
						+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE + LINE).getBytes(StandardCharsets.UTF_8));
				
				try (InputStream in = new FileInputStream(file)) {
					AppUtils.copy(in, out);
				}
				
				out.write(LINE.getBytes(StandardCharsets.UTF_8));
			}
			
			out.write(("--" + boundary + "--" + LINE).getBytes(StandardCharsets.UTF_8));
			out.flush();
			out.close();
			
			int status = conn.getResponseCode();
			InputStream in = (status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			body = readAll(in);
			result = (status == HttpURLConnection.HTTP_OK ? 0 : status);
		}
		catch (Exception e) {
			Log.w(TAG, "POST " + url + " failed: " + e);
			result = -1;
			body = "";
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		if (handler != null) {
			handler.obtainMessage(MSG_RESULT, result, 0, body).sendToTarget();
		}
	}
	
	static String readAll(InputStream in) throws java.io.IOException {
		if (in == null) {
			return "";
		}
		
		try (InputStream is = in) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			AppUtils.copy(is, bos);
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
