/*
 * Sends one request packet over a fresh TCP socket and reads back one reply, optionally behind a
 * spinner dialog. The constructor fills sendBuffer, encrypted when the config asks. transact
 * stamps a checksum, connects with retries, reads a length-prefixed reply, then verifies, decrypts
 * and validates it. Each outcome code goes through publishProgress to onResultProgress, which
 * closes the dialog and passes code, recvBuffer and resultMessage to the PacketListener. The
 * cancelled flag is polled between steps and turns any step into -99 with no callback.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketManager;
import app.attributes.PacketListener;

public class SocketTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
	Context context;
	PacketListener callback;
	boolean showDialog;
	ConfigStore serverConfig;
	PacketManager keys;
	long sessionId;
	
	boolean cancelable;
	
	int delayMillis = 0;
	Dialog dialog = null;
	boolean cancelled = false;
	
	short trCode = 0;
	String resultMessage = "";
	public Socket socket = null;
	public byte[] sendBuffer = null;
	public byte[] recvBuffer = null;
	public byte[] tempBuffer = null;
	public int sendSize = 0;
	public int recvSize = 0;
	
    /**
     * Nulls the socket even when close fails or it never connected, so repeated calls do nothing.
     */
    public void closeSocket() {
    	if (socket != null && socket.isConnected()) {
    		try {
				socket.close();
			}
    		catch (Exception e) {
			}
    	}
    	
    	socket = null;
	}
	
	/**
	 * Sets the flag polled by transact between steps, then cancel(true) interrupts the worker so a
	 * pending sleep ends early.
	 */
	public void cancelRequest() {
		cancelled = true;
		cancel(true);
	}
	
	public void setDelay(int delay) {
		delayMillis = delay;
	}
	
	public void log(String str) {
		((GNaliApplication)context.getApplicationContext()).writeLog("[COMMT]" + str);
	}
	
	/**
	 * Returns 1 on success or a negative code: -2 connect, -3 to -6 receive, -7 checksum, -8
	 * decrypt, -9 header, -99 cancel. Each non-cancel path publishes exactly one code, 0 on
	 * success, so the listener sees one result per run.
	 */
	protected Integer transact(String... params) {
		int n = 0;
		
		if (delayMillis > 0) {
			try { Thread.sleep(delayMillis); } catch (Exception e) {  }
		}
		
		log(String.format("Started... TRCODE[%d],SNDPCKSIZE[%d]", trCode, sendSize));
		
		if (cancelled) {
			resultMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99;
		}
		
		// [1] 송신데이터의 체크섬 계산...
		n = AppUtils.calcChecksum(sendBuffer, sendSize, 5);
		// The checksum's low 16 bits go big-endian into bytes 3 and 4. For n = 0x1234, putInt
		// gives bt = {0x00, 0x00, 0x12, 0x34}, so byte 3 = 0x12 and byte 4 = 0x34. It is taken
		// over the already encrypted bytes, since the constructor encrypted them.
		byte[] bt = new byte[4];
		Arrays.fill(bt, (byte)0);
		ByteBuffer cb = ByteBuffer.wrap(bt);
		cb.putInt(n);
		sendBuffer[3] = bt[2];
		sendBuffer[4] = bt[3];
		
		if (cancelled) {
			resultMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99;
		}
		
		// [2] 서버로 접속...
		for (byte retry = 0; !cancelled; retry++) {
			try {
				// 주소 한번 처리해주고...
				short port = serverConfig.svrPort;
				// The configured address is used as is only when it equals that one host string;
				// otherwise AppUtils.getServerIp derives it from sessionId.
				String address = (serverConfig.svrIp.equals("test.server.example") ? serverConfig.svrIp : AppUtils.getServerIp(sessionId));
				
				socket = new Socket();
				InetSocketAddress addr = new InetSocketAddress(address, port);
				// Reads block at most 35 seconds and connect at most 10. A read timeout throws
				// into the receive catch as -6.
				socket.setSoTimeout(35000);
				socket.setTcpNoDelay(true);
				socket.connect(addr, 10000);
				
				OutputStream os = socket.getOutputStream();
				os.write(sendBuffer, 0, sendSize);
			}
			catch (Exception e) {
				closeSocket();
				
				// Each failed attempt closes the socket and waits one second. The counter starts
				// at 0, so serverConfig.retry = 2 allows attempts 0, 1 and 2 before -2. Setting
				// cancelled also ends the loop, and the check after it returns -99.
				if (retry >= serverConfig.retry) {
					resultMessage = e.getMessage();
					log("연결실패[" + e.getMessage() + "], Retry[" + retry + "]");
					publishProgress(-2);
					return -2;
				}
				
				try { Thread.sleep(1000); } catch (Exception e1) {  };
				continue;
			}
			
			break;
		}
		
		if (cancelled) {
			closeSocket();
			resultMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99;
		}
		
		// [3] 수신...
		byte[] header = new byte[100];
		ByteBuffer hb = ByteBuffer.wrap(header);
		int size = 0;
		
		try {
			Arrays.fill(header, (byte)0);
			InputStream is = socket.getInputStream();
			int recvLen = is.read(header, 0, 2); // 전문의 두버이트르 읽는다...
			
			if (recvLen != 2) {
				resultMessage = "TotalSize Receive Fail(" + recvLen + ")";
				log(resultMessage);
				publishProgress(-3);
				return -3;
			}
			
			// The first two bytes are a big-endian unsigned total length that counts themselves.
			// Bytes 0x01 0x2C give 300, so 298 more bytes are read from offset 2 on.
			size = hb.getShort(0) & 0xFFFF;
			
			// accepted total packet size range
			if (size < 50 || size > 102400) {
				closeSocket();
				resultMessage = "Incorrect Total Size(" + size + ")";
				log(resultMessage);
				publishProgress(-4);
				return -4;
			}
			
			if (recvBuffer == null || recvBuffer.length < size) {
				recvBuffer = new byte[size];
			}
			Arrays.fill(recvBuffer, (byte)0);
			
			recvBuffer[0] = header[0];
			recvBuffer[1] = header[1];
			recvSize = size;
			
			int reqLen = size - 2;
			int rc = 0;
			recvLen = 0;
			
			do {
				rc = is.read(recvBuffer, recvLen + 2, reqLen - recvLen);
				
				// read returns -1 at end of stream, so a server that closes early leaves recvLen
				// short and yields -5.
				if (rc == -1) {
					break;
				}
				
				recvLen += rc;
			} while (recvLen < reqLen);
			
			if (recvLen != reqLen) {
				closeSocket();
				resultMessage = "Body Receive Fail(" + recvLen + ")";
				log(resultMessage);
				publishProgress(-5);
				return -5;
			}
			
			closeSocket();
		}
		catch (Exception e) {
			closeSocket();
			resultMessage = "Failed to receive data[" + e.getMessage() + "]";
			log(resultMessage);
			publishProgress(-6);
			return -6;
		}
		
		if (cancelled) {
			resultMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99;
		}
		
		// [4] 수신 데이터의 채크섬 검사...
		cb = ByteBuffer.wrap(recvBuffer);
		// A zero checksum in bytes 3-4 skips verification. Otherwise the value recomputed with
		// argument 5 must match both bytes in the same layout used on send.
		n = cb.getShort(3);
		
		if (n != 0) {
			n = AppUtils.calcChecksum(recvBuffer, recvSize, 5);
			Arrays.fill(bt, (byte)0);
			
			cb = ByteBuffer.wrap(bt);
			cb.putInt(n);
			
			if (recvBuffer[3] != bt[2] || recvBuffer[4] != bt[3]) {
				resultMessage = "Wrong Checksum(Calc:" + bt[2] + "," + bt[3] + " Recv:" + recvBuffer[3] + "," + recvBuffer[4] + "):" + AppUtils.lastError;
				log(resultMessage);
				publishProgress(-7);
				return -7;
			}
		}
		
		if (cancelled) {
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99;
		}
		
		// [5] 암호화 처리된 데이터의 복호화...
		if ((recvBuffer[2] & 0x01) == 0x01) {
			if (tempBuffer == null || tempBuffer.length < recvSize) {
				tempBuffer = new byte[recvSize];
			}
			Arrays.fill(tempBuffer, (byte)0);
			
			int decLen = AppUtils.decryptPacket(recvBuffer, recvSize, tempBuffer, keys.cipherKey);
			
			if (decLen < 0) {
				resultMessage = "Failed to decrypt:" + AppUtils.lastError;
				log(resultMessage);
				publishProgress(-8);
				return -8;
			}
			
			if (recvBuffer == null || recvBuffer.length < decLen) {
				recvBuffer = new byte[decLen];
			}
			Arrays.fill(recvBuffer, (byte)0);
			System.arraycopy(tempBuffer, 0, recvBuffer, 0, decLen);
			recvSize = decLen;
			
			n = AppUtils.calcChecksum(recvBuffer, decLen, 9);
			Arrays.fill(bt, (byte)0);
			
			cb = ByteBuffer.wrap(bt);
			cb.putInt(n);
			
			recvBuffer[3] = bt[2];
			recvBuffer[4] = bt[3];
		}
		
		if (cancelled) {
			resultMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99;
		}
		
		// [6] query string형태의 데이터나 바이너리 형태의 데이터 분리...
		if ((recvBuffer[2] & 0x08) != 0x08) {// 바이너리 데이터 형태...
			hb = ByteBuffer.wrap(recvBuffer);
			
			if (hb.getShort(9) == 0 || hb.getShort(34) == 0) {
				resultMessage = "Wrong Packet Header";
				log(resultMessage);
				publishProgress(-9);
				return -9;
			}
		}
		else { // 스트링 형태...
			String str = new String(recvBuffer, 5, recvSize - 5);
			
			if (str.indexOf("TRCODE=") == -1 || str.indexOf("MINNO=") == -1) {
				resultMessage = "Wrong Packet Header";
				log(resultMessage);
				publishProgress(-9);
				return -9;
			}
		}
		
		if (cancelled) {
			resultMessage = "User Canceled";
			log("doInBackground() : 사용자가 취소함(back button pressed)");
			return -99;
		}
		
		resultMessage = "OK!";
		publishProgress(0);
		return 1;
	}
	
	/**
	 * Runs from onPostExecute, which AsyncTask skips once cancel has been called.
	 */
	protected void onTaskFinished(Integer result) {
		closeSocket();
	}
	
	protected void onResultProgress(Integer... progress) {
		// The dialog is dismissed for every published code, before the cancel and listener checks.
		if (showDialog && context != null && !((Activity)context).isFinishing() && dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			}
			catch (Exception e) {
				
			}
		}
		
		if (cancelled) {
			log("onProgressUpdate() : 사용자가 취소함(back button pressed)");
			return;
		}
		
		if (callback == null) {
			return;
		}
		else if (!showDialog) {
			callback.onPacketReceived(progress[0], recvBuffer, resultMessage);
			return;
		}
		else if (context == null || ((Activity)context).isFinishing()) {
			log("onProgressUpdate() : Context가 null 이거나 종료됨..");
			return;
		}
		
		callback.onPacketReceived(progress[0], recvBuffer, resultMessage);
	}
	
	SocketTask(Context context, PacketListener callback, boolean showDialog, ConfigStore serverConfig, PacketManager keys, byte[] data, long sessionId, boolean cancelable) {
		this.context = context;
		this.callback = callback;
		this.showDialog = showDialog;
		this.serverConfig = serverConfig;
		this.keys = keys;
		this.sessionId = sessionId;
		this.cancelable = cancelable;
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)context.getApplicationContext()).crashHandler);
		
		// trCode only feeds the start log. It comes from the TRCODE parameter after byte 5 when
		// bit 0x08 of byte 2 is set, otherwise from the short at offset 9.
		trCode = ((data[2] & 0x08) == 0x08 ? Short.parseShort(AppUtils.getParam("TRCODE", new String(data, 5, data.length - 5))) : ByteBuffer.wrap(data).getShort(9));
		
		if (serverConfig.esendYn.equals("Y")) {
			if (tempBuffer == null || tempBuffer.length < (data.length * 2)) {
				tempBuffer = new byte[data.length * 2];
			}
			Arrays.fill(tempBuffer, (byte)0);
			
			int encLen = AppUtils.encryptPacket(data, data.length, tempBuffer, keys.cipherKey);
			
			if (encLen >= 0) {
				if (sendBuffer == null || sendBuffer.length < encLen) {
					sendBuffer = new byte[encLen];
				}
				Arrays.fill(sendBuffer, (byte)0);
				System.arraycopy(tempBuffer, 0, sendBuffer, 0, encLen);
				sendSize = encLen;
			}
			else {
	    		log("데이터를 암호화 하지 못하였습니다:" + AppUtils.lastError);
			}
		}
		
		// sendSize is still 0 when encryption is off or encryptPacket failed, so the plain packet
		// is sent.
		if (sendSize == 0) {
			if (sendBuffer == null || sendBuffer.length < data.length) {
				sendBuffer = new byte[data.length];
			}
			Arrays.fill(sendBuffer, (byte)0);
			System.arraycopy(data, 0, sendBuffer, 0, data.length);
			sendSize = data.length;
		}
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		return transact(params);
	}  
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Only requests AsyncTask cancellation and leaves the cancelled flag unchanged; the
		// dialog's own listener calls cancelRequest instead.
		log("onCancel() called..");
		cancel(true);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		onTaskFinished(result);
    }
	
	@Override
	protected void onPreExecute() {
		if (cancelled) {
			log("onPreExecute() : 사용자가 취소함(back button pressed)");
			return;
		}
		
		if (showDialog && context != null && !((Activity)context).isFinishing()) {
			ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyle);
			pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
	        dialog = new Dialog(context, R.style.NewDialog);
	        dialog.addContentView(pb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        // Only the cancelable constructor flag lets the back key cancel the dialog, which then
	        // runs cancelRequest.
	        dialog.setCancelable(false);
	        
	        if (cancelable) {
	        	dialog.setCancelable(true);
	        }
	        
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	cancelRequest();
				}
			});
	        
	        dialog.show();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		onResultProgress(values);
	}
}
