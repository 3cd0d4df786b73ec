/*
 * Collects a writer name and a sender phone number, asks for confirmation in a dialog, and sends
 * them to the server as a fixed 157-byte packet with transaction number 5300. onClick checks the
 * fields and opens the confirmation dialog, whose positive button calls submit. submit re-reads
 * the fields, lays out the body, has PacketManager fill the header and hands the buffer to
 * SocketTask. onPacketReceived, the PacketListener callback, turns the reply's result byte into a
 * result dialog, or into an error toast and a log entry.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ui.MessageDialog;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ReviewActivity extends Activity implements OnClickListener, PacketListener {

	public Context context = this;
	public ConfigStore config	= new ConfigStore(this);
	public PacketManager env = new PacketManager(ReviewActivity.this);
	public String infoMessage = "";
	public MessageDialog dialog = null;

	@Override
	public void onClick(View v) {

		if ( v == findViewById(R.id.ico_back) ) {

			finish();

		} else if ( v == findViewById(R.id.btn_playstore) ) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.melbetro.gnali"));
			startActivity(intent);

			overridePendingTransition(0, 0);

		} else if ( v == findViewById(R.id.btn_submit) ) {

			EditText edit_name = (EditText) findViewById(R.id.edit_name);
			// The trimmed text is written back into the field, so submit, which re-reads and trims
			// the fields, sends exactly what was checked here.
			String cname = edit_name.getText().toString().trim();
			edit_name.setText(cname);
			if ( cname.equals("") ) {
				Toast.makeText(this, "작성자명을 입력하세요.", Toast.LENGTH_SHORT).show();
				return;
			}

			EditText edit_min = (EditText) findViewById(R.id.edit_min);
			String min = edit_min.getText().toString().trim();
			edit_min.setText(min);
			if ( min.equals("") ) {
				Toast.makeText(this, "전송자 전화번호를 입력하세요.", Toast.LENGTH_SHORT).show();
				return;
			}

			// submit runs only from the positive button; cancel just closes the dialog and sends
			// nothing. The dialog field is reused later for result dialogs.
			dialog = new MessageDialog(this);
			dialog.setTitle("후기작성(연장요청)");
			dialog.setMessage("연장요청을 접수하시겠습니까?");
			dialog.setNegativeButton("취소", new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton("접수", new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					submit();
				}
			});
			dialog.show();

		} else if ( v == findViewById(R.id.btn_close) ) {

			finish();
		}

	}

	public void submit() {

		EditText edit_name = (EditText) findViewById(R.id.edit_name);
		String cname = edit_name.getText().toString().trim();

		EditText edit_min = (EditText) findViewById(R.id.edit_min);
		String min = edit_min.getText().toString().trim();

		// 초기화
		byte[] buffer = new byte[157];
		// After the first 50 bytes, which are left for the header, the body holds 15 reserved
		// bytes, an 8-byte phone number, two fixed bytes, 2 reserved bytes, a 30-byte name and 50
		// bytes of content. 50+15+8+1+1+2+30+50 = 157, the buffer size.
		Arrays.fill(buffer, (byte) 0x0);
		ByteBuffer inbuf = ByteBuffer.wrap(buffer);
		inbuf.position( 50 ); // 본문 시작 위치

		byte[] type = new byte[15]; for ( int z = 0; z < type.length; z++ ) type[z] = 0;
		inbuf.put(type);				// 예약
		// The number must parse as a long, so input with non-digits such as a hyphen makes
		// parseLong throw.
		inbuf.putLong(Long.parseLong(min));	// 전송자 전화번호
		inbuf.put((byte)2);
		inbuf.put((byte)1);
		inbuf.putShort((short)0);		// 예약
		// The name field is fixed at 30 bytes in the platform default charset, so longer names are
		// cut to their first 30 bytes.
		if (cname.getBytes().length <= 30)
			inbuf.put( cname.getBytes() );	// 작성자명
		else inbuf.put( cname.getBytes(), 0, 30 );
		// Pads the name to 30 bytes, e.g. a 12-byte name gets 18 zero bytes. For names of 30 bytes
		// or more the count is zero or negative, so nothing is added.
		for ( int z = 0; z < 30 - cname.getBytes().length; z++ ) inbuf.put((byte)0);	// 작성자명 나머지를 0으로 채운다
		inbuf.put( ("-                                                 ").getBytes() );	// 후기내용
		// Zero bytes fill whatever part of the 50-byte content field the fixed content string
		// leaves empty.
		byte[] fill = new byte[50 - ("-                                                 ").getBytes().length]; for ( int j = 0; j < fill.length; j++ ) fill[j] = 0;
		inbuf.put(fill);				// 예약

		// The header is written into the same buffer, which is passed with its total length 157
		// and transaction number 5300; the reply handler checks that number at offset 9.
		env.makeHeader(config, buffer, (short)buffer.length, (short)5300, (byte)0x0);

	 	new SocketTask(ReviewActivity.this, this, true, config, env, buffer, config.minNo, false).execute();
	}

	@Override
	public void onPacketReceived(int rcode, byte[] rdata, String errorMessage) {

		// A negative rcode means the exchange failed. The message is shown and written to the app
		// log, but codes -2 and -6 are left out of the AppUtils.log entry.
		if (rcode < 0) {

			String message = String.format("통신오류가 발생하였습니다. 잠시후에 다시 시도하세요.\n[ERR(%d) %s]", rcode, errorMessage);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			logReview(message);

			if (rcode != -2 && rcode != -6)
				AppUtils.log(ReviewActivity.this, "[W][ReviewActivity]" + message, "");

		} else {

			ByteBuffer rbuf = ByteBuffer.wrap(rdata);

			// In the reply, the transaction number is at offset 9 and the data type at 49. The
			// body starts at 50, and for 5300 its first byte is the result code.
			short  trno    = rbuf.getShort( 9 );
			byte   dtype   = rbuf.get( 49 );
			byte   termtype= rbuf.get( 50 );

			// For an 'E' reply the body instead holds a 2-byte error code at 50, a 2-byte message
			// length at 52 and the message from 54; e.g. a length of 10 reads bytes 54 to 63.
			if (dtype == 'E') {
				short cd  = rbuf.getShort(50);			// 에러코드
				short len = rbuf.getShort(52);		// 에러메시지 길이
				String msg = new String(rdata, 54, len).trim() + "[" + cd + "]";
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				msg += "[TR:" + trno + "]";

				logReview(msg);

				AppUtils.log(context, "[E][ReviewActivity]" + msg, "");

			} else {

				// Result codes 1 to 6 each open one dialog: accepted, failed, duplicate writer
				// name, device already used, duplicate sender number, or unregistered number. Only
				// code 2 is also sent to AppUtils.log. Any other code, or any other transaction
				// number, shows nothing.
				if (trno == 5300) {
					if (termtype == 0x1) {
						dialog = new MessageDialog(this);
						dialog.setTitle("접수완료");
						dialog.setMessage("담당자가 확인되는데로 신속히 처리해 드리도록 하겠습니다.");
						dialog.setPositiveButton("확인", new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();

					} else if (termtype == 0x2) {
						infoMessage = "죄송합니다. 접수 처리되지 않았습니다.\n고객센터로 문의해 주시기 바랍니다.";
						dialog = new MessageDialog(this);
						dialog.setTitle("접수실패");
						dialog.setMessage(infoMessage);
						dialog.setPositiveButton("닫기", new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						AppUtils.log(this, infoMessage + ":" + termtype, "");

					} else if (termtype == 0x3) {
						infoMessage = "입력하신 작성자명은 이미 신청기록이 존재합니다.";
						dialog = new MessageDialog(this);
						dialog.setTitle("중복접수");
						dialog.setMessage(infoMessage);
						dialog.setPositiveButton("닫기", new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();

					} else if (termtype == 0x4) {
						infoMessage = "현재 사용중인 기기는 이미 접수기록이 존재합니다.\n\n스마트폰마다 1번씩만 접수가 가능하오니 상대방의 기기에서도 접수해보세요.";
						dialog = new MessageDialog(this);
						dialog.setTitle("과거 신청 기기");
						dialog.setMessage(infoMessage);
						dialog.setPositiveButton("닫기", new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();

					} else if (termtype == 0x5) {
						infoMessage = "입력하신 전송자 번호는 이미 연장기록이 존재합니다.";
						dialog = new MessageDialog(this);
						dialog.setTitle("중복연장");
						dialog.setMessage(infoMessage);
						dialog.setPositiveButton("닫기", new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();

					} else if (termtype == 0x6) {
						infoMessage = "입력하신 전송자 번호는 등록되지 않은 번호입니다.";
						dialog = new MessageDialog(this);
						dialog.setTitle("전송자 번호 오류");
						dialog.setMessage(infoMessage);
						dialog.setPositiveButton("닫기", new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
			}
		}
	}

	public void logReview(String message) {
		((GNaliApplication)context.getApplicationContext()).writeLog("[REVIE]" + message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_review);

		// 환경설정을 로드한다.
		int ret = config.loadAll();
		if ( ret < 0 ) {
			Toast.makeText(this, "설정정보를 로드하지 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요.", Toast.LENGTH_SHORT).show();
			return;
		}

		// 환경정보를 로드한다.
		ret = env.load();
		// As with the config load, returning here leaves all four buttons without listeners, so
		// the screen cannot submit.
		if ( ret < 0 ) {
			Toast.makeText(this, "환경정보를 로드하기 못하였습니다. 기기를 재시작하거나 잠시후에 이용하세요. ERR"+ret, Toast.LENGTH_SHORT).show();
			return;
		}

		((ImageView)findViewById(R.id.ico_back)).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_playstore)).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_submit)).setOnClickListener(this);
		((ImageView)findViewById(R.id.btn_close)).setOnClickListener(this);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

}
