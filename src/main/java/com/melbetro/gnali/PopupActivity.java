/*
 * Shows a dimmed, dialog-style popup whose text rows and single action button are chosen by the
 * MODE extra of the launching intent. onCreate sets the window flags and layout. initFromIntent
 * then copies the extras into fields, hides every row and action button, and shows the rows that
 * have text plus the one button for the mode. onNewIntent runs it again, so a reused instance
 * shows the new content. onClick sends button taps to other activities, to ReportService, or to
 * sendAgreeChildRequest, which builds a 5901 request and hands it to SocketTask with this activity
 * as listener, so the reply comes back through onPacketReceived. onDestroy cancels the status-bar
 * notification whose id arrived in NOTISEQ.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

/**
 * 내부팝업 형태의 다이얼로그를 출력하는 액티비티<br>
 * MODE=NOTI, REPLY, AGREECHILD, AGREE, SIREN, MUSIC, ALIM등
 */
public class PopupActivity extends Activity implements View.OnClickListener, PacketListener {
	/** Application Context */
	private Context context = this;
	/**
	 * Stays null until sendAgreeChildRequest or the alarm-history click creates and loads a fresh
	 * ConfigStore; packetManager below follows the same rule.
	 */
	private ConfigStore config = null;
	private PacketManager packetManager = null;
	/**
	 * Notification id taken from the NOTISEQ extra; onDestroy cancels it only when it is positive,
	 * so 0, which Bundle.getInt returns when the key is missing, means no notification.
	 */
	private int notiSeq = 0;
		
	/* 동작변수 */
	private String mode = "";
	/**
	 * These display fields start as "" and initFromIntent turns every null extra back into "", so
	 * the equals calls below never meet null.
	 */
	private String title = "";
	private String row1Col1 = "";
	private String row1Col2 = "";
	private String row2Col1 = "";
	private String row2Col2 = "";
	private String row3Col1 = "";
	private String row3Col2 = "";
	private String row4Col1 = "";
	private String row4Col2 = "";
	/**
	 * Set only in AGREECHILD mode and later parsed with Long.parseLong in sendAgreeChildRequest,
	 * so it must hold decimal digits by the time that button is tapped.
	 */
	private String childMin = "";
	private String adminId = "";
	private String adminMin = "";
	/**
	 * Set only in ALIM mode and passed on as AUTOETC when the alarm-history button opens the
	 * monitor screen.
	 */
	private String tgtImei = "";
	
	/**
	 * sendAgreeChildRequest() 함수에서 관리자편입을 요청한후, 응답이 올때 호출되는 메소드<br>
	 * PacketListener인터페이스에 선언되어 있는 추상메소드를 구현한 것이다.
	 * @param rc  0 이상일때는 응답패킷이 수신되었다는 뜻, 음수일때는 오류
	 * @param packet  rc가 0 이상일때 서버로부터 수신된 데이터 패킷 바이트배열
	 * @param errMsg  rc가 음수일때 해당 오류메시지
	 */
	@Override
	public void onPacketReceived(int rc, byte[] packet, String errMsg) {
		// A negative rc means the transport failed. The toast joins the localized error text with
		// the code and message, e.g. rc -3 with "timeout" shows the text, a newline and "[ERR(-3)
		// timeout]". The same text is also written to the log.
		if(rc < 0) {
			String comm_err_txt = String.format(getString(R.string.comm_err_comm_normal)+"\n[ERR(%d) %s]", rc, errMsg);
			Toast.makeText(this, comm_err_txt, Toast.LENGTH_LONG).show();
			logPopup(comm_err_txt);
			return;
		}
		// All reads use absolute offsets, so the buffer position never moves: the request code is
		// the big-endian short at 9 and the reply type is the byte at 49.
		ByteBuffer resBuff = ByteBuffer.wrap(packet);
		int reqCode = resBuff.getShort(9);
		int rp_type = resBuff.get(49);
		if(rp_type == 'E' || rp_type == 'I') {  // 오류/안내 메시지 표시
			short reqSeq = resBuff.getShort(50);
			short msglen = resBuff.getShort(52); 
			String msg = new String(packet, 54, msglen).trim();
			if(rp_type == 'E') {
				// Only errors get the sequence appended, e.g. text "denied" with reqSeq 7 becomes
				// "denied[7]"; info text goes to AppUtils.showMessage and is not logged.
				msg += "["+reqSeq+"]";
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				logPopup(msg);
			} else if(rp_type == 'I') {
				AppUtils.showMessage(context, msg, false);
			}
			return;
		}
		switch(reqCode) {
		case 5901:  // 관리자편입 요청후 응답패킷을 받았을때
			// The result byte at 50 decides the outcome: 1 closes the popup after a success toast,
			// 2 keeps it open after a failure toast, and any other value falls through the break
			// with nothing shown.
			byte rslt = resBuff.get(50);
			if(rslt == 1) {
				Toast.makeText(this, getString(R.string.popup_alert_agree_ok), Toast.LENGTH_SHORT).show();
				this.finish(); return;
			}
			if(rslt == 2) {
				Toast.makeText(this, getString(R.string.popup_alert_agree_failed), Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		default:
			// Any request code other than 5901 shows the generic packet error.
			Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			return;
		}
	}
	
	/** Init params from intent. */
	public void initFromIntent() {
		// XXX: Intent의 Extra에 넣어온 동작변수 초기화 
		try {
			// Any exception while reading extras is swallowed. Fields keep whatever was assigned
			// before it, and the view setup below still runs.
			Intent intent = getIntent();
			if(intent != null) {
				Bundle bun = intent.getExtras();
				if(bun != null) {
					notiSeq = bun.getInt("NOTISEQ");
					mode = bun.getString("MODE"); 
					title = bun.getString("TITLE");
					row1Col1 = bun.getString("ROW1COL1");
					row1Col2 = bun.getString("ROW1COL2");
					row2Col1 = bun.getString("ROW2COL1");
					row2Col2 = bun.getString("ROW2COL2");
					row3Col1 = bun.getString("ROW3COL1");
					row3Col2 = bun.getString("ROW3COL2");
					row4Col1 = bun.getString("ROW4COL1");
					row4Col2 = bun.getString("ROW4COL2");
					if(mode == null) mode = "";
					if(title == null) title = "";
					if(row1Col1 == null) row1Col1 = "";
					if(row1Col2 == null) row1Col2 = "";
					if(row2Col1 == null) row2Col1 = "";
					if(row2Col2 == null) row2Col2 = "";
					if(row3Col1 == null) row3Col1 = "";
					if(row3Col2 == null) row3Col2 = "";
					if(row4Col1 == null) row4Col1 = "";
					if(row4Col2 == null) row4Col2 = "";
					
					// Mode-specific extras are read only for their own mode, so after onNewIntent
					// switches modes, fields of the other modes keep values from the earlier
					// intent.
					if(mode.equals("AGREECHILD")) {
						childMin = bun.getString("CHILDMIN");
						adminId = bun.getString("ADMINID");
						if(childMin == null) childMin = "";
						if(adminId == null) adminId = "";
					}
					
					if(mode.equals("AGREE")) {
						adminId = bun.getString("ADMINID");
						adminMin = bun.getString("ADMINMIN");
						if(adminId == null) adminId = "";
						if(adminMin == null) adminMin = "";
					}
					
					if(mode.equals("ALIM")) {
						tgtImei = bun.getString("TGT_IMEI");
						if(tgtImei == null) tgtImei = "";
					}
				}
			}
		} catch(Exception e) {}
		
		// XXX: 팝업 디자인 설정
		TableRow trRow = (TableRow)findViewById(R.id.table_row1);
		// Every row and action button is hidden first, so a popup reused through onNewIntent
		// starts blank. txt_close only gets its listener and is never hidden here.
		trRow.setVisibility(View.GONE);
		trRow = (TableRow)findViewById(R.id.table_row2);
		trRow.setVisibility(View.GONE);
		trRow = (TableRow)findViewById(R.id.table_row3);
		trRow.setVisibility(View.GONE);
		trRow = (TableRow)findViewById(R.id.table_row4);
		trRow.setVisibility(View.GONE);

		TextView txtView = (TextView)findViewById(R.id.txt_close);
		txtView.setOnClickListener(this);
		txtView = (TextView)findViewById(R.id.txt_start_app);
		txtView.setOnClickListener(this);
		txtView.setVisibility(View.GONE);
		txtView = (TextView)findViewById(R.id.txt_go_reply);
		txtView.setOnClickListener(this);
		txtView.setVisibility(View.GONE);
		txtView = (TextView)findViewById(R.id.txt_go_alimhis);
		txtView.setOnClickListener(this);
		txtView.setVisibility(View.GONE);
		txtView = (TextView)findViewById(R.id.txt_agree_child);
		txtView.setOnClickListener(this);
		txtView.setVisibility(View.GONE);
		txtView = (TextView)findViewById(R.id.txt_add_admin);
		txtView.setOnClickListener(this);
		txtView.setVisibility(View.GONE);
		txtView = (TextView)findViewById(R.id.txt_siren_stop);
		txtView.setOnClickListener(this);
		txtView.setVisibility(View.GONE);
		txtView = (TextView)findViewById(R.id.txt_music_stop);
		txtView.setOnClickListener(this);
		txtView.setVisibility(View.GONE);
		
		txtView = (TextView)findViewById(R.id.txt_title);
		txtView.setText(title);
		txtView = (TextView)findViewById(R.id.txt_row1_col1);
		txtView.setText(row1Col1);
		txtView = (TextView)findViewById(R.id.txt_row1_col2);
		txtView.setText(row1Col2);
		txtView = (TextView)findViewById(R.id.txt_row2_col1);
		txtView.setText(row2Col1);
		txtView = (TextView)findViewById(R.id.txt_row2_col2);
		txtView.setText(row2Col2);
		txtView = (TextView)findViewById(R.id.txt_row3_col1);
		txtView.setText(row3Col1);
		txtView = (TextView)findViewById(R.id.txt_row3_col2);
		txtView.setText(row3Col2);
		txtView = (TextView)findViewById(R.id.txt_row4_col1);
		txtView.setText(row4Col1);
		txtView = (TextView)findViewById(R.id.txt_row4_col2);
		txtView.setText(row4Col2);
		
		// A row is shown when either column has text, e.g. ROW2COL1 "Name" with an empty ROW2COL2
		// still shows row 2 with a blank second cell.
		if(!row1Col1.equals("") || !row1Col2.equals("")) {
			trRow = (TableRow)findViewById(R.id.table_row1); 
			trRow.setVisibility(View.VISIBLE);
		}
		if(!row2Col1.equals("") || !row2Col2.equals("")) {
			trRow = (TableRow)findViewById(R.id.table_row2); 
			trRow.setVisibility(View.VISIBLE);
		}
		if(!row3Col1.equals("") || !row3Col2.equals("")) {
			trRow = (TableRow)findViewById(R.id.table_row3); 
			trRow.setVisibility(View.VISIBLE);
		}
		if(!row4Col1.equals("") || !row4Col2.equals("")) {
			trRow = (TableRow)findViewById(R.id.table_row4); 
			trRow.setVisibility(View.VISIBLE);
		}
		// Window flags are otherwise only added. KEEP_SCREEN_ON is cleared first, so a popup
		// reused after a SIREN or MUSIC one keeps the screen on only if it is one of those too.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Each branch adds the lock-screen flags, picks the center image, and points txtView at
		// the mode's own button, which the last line of the method makes visible; AGREECHILD
		// reuses the reply image and AGREE the noti image.
		if(mode.equals("NOTI")) {
			Window wnd = getWindow();
			wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			ImageView imgView = (ImageView)findViewById(R.id.popup_center_image);
			imgView.setImageResource(R.drawable.popup_center_noti);
			txtView = (TextView)findViewById(R.id.txt_start_app);
		} else if(mode.equals("REPLY")) {
			Window wnd = getWindow();
			wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			ImageView imgView = (ImageView)findViewById(R.id.popup_center_image);
			imgView.setImageResource(R.drawable.popup_center_reply);
			txtView = (TextView)findViewById(R.id.txt_go_reply);
		} else if(mode.equals("AGREECHILD")) {
			Window wnd = getWindow();
			wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			ImageView imgView = (ImageView)findViewById(R.id.popup_center_image);
			imgView.setImageResource(R.drawable.popup_center_reply);
			txtView = (TextView)findViewById(R.id.txt_agree_child); 
		} else if(mode.equals("AGREE")) {
			Window wnd = getWindow();
			wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			ImageView imgView = (ImageView)findViewById(R.id.popup_center_image);
			imgView.setImageResource(R.drawable.popup_center_noti);
			txtView = (TextView)findViewById(R.id.txt_add_admin);
		} else if(mode.equals("SIREN")) {
			Window wnd = getWindow();
			wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			ImageView imgView = (ImageView)findViewById(R.id.popup_center_image);
			imgView.setImageResource(R.drawable.popup_center_siren);
			txtView = (TextView)findViewById(R.id.txt_siren_stop);
		} else if(mode.equals("MUSIC")) {
			Window wnd = getWindow();
			wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			ImageView imgView = (ImageView)findViewById(R.id.popup_center_image);
			imgView.setImageResource(R.drawable.popup_center_music);
			txtView = (TextView)findViewById(R.id.txt_music_stop);
		} else if(mode.equals("ALIM")) {
			Window wnd = getWindow();
			wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			ImageView imgView = (ImageView)findViewById(R.id.popup_center_image);
			imgView.setImageResource(R.drawable.popup_center_alim);
			txtView = (TextView)findViewById(R.id.txt_go_alimhis);
		} else {
			/* do nothing */
			return;
		}
		// An unknown or empty mode returns before this line, leaving only the close button, and
		// the center image set by the layout.
		txtView.setVisibility(View.VISIBLE);
	}
	
	/** 관리자 편입을 요청하자 */
	public void sendAgreeChildRequest() {
		// XXX: 전송 패킷을 서버에 요청하자
		config = new ConfigStore(this);
		// The config and packet manager are reloaded on every tap; if either load fails, a toast
		// is shown and nothing is sent.
		if(config.loadAll() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		packetManager = new PacketManager(this);
		if(packetManager.load() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// XXX: 전송패킷을 생성
		short packetSize = 143;
		// 143-byte request: 50-byte header (filled by makeHeader), 15 zero bytes, 8-byte child
		// number, adminId padded to 50 bytes, 20 zero bytes. 50+15+8+50+20 = 143.
		byte[] packet = new byte[packetSize];
		Arrays.fill(packet, (byte)0);
		ByteBuffer bb = ByteBuffer.wrap(packet);
		// The body is written from offset 50, leaving bytes 0 to 49 for makeHeader to fill later.
		bb.position(50);
		int tmpInt = 15;
		for(int i=0; i < tmpInt; i++) bb.put((byte)0x00); 
		// putLong writes 8 big-endian bytes, e.g. childMin "12345" becomes seven zero bytes
		// followed by 0x30 0x39.
		bb.putLong(Long.parseLong(childMin));  // 관리자편입하고자 하는 자식의 실번호
		bb.put(adminId.getBytes());  // 새로운 관리자의 ID
		// The ID is written in the platform default charset, and zero padding is added only while
		// its byte length is under 50, so short IDs are padded to exactly 50 bytes.
		tmpInt = 50 - adminId.getBytes().length;
		for(int i=0; i < tmpInt; i++) bb.put((byte)0x00);
		tmpInt = 20;
		for(int i=0; i < tmpInt; i++) bb.put((byte)0x00);
		
		short reqPCode = 5901;
		// makeHeader is called after the body is written, once the full packet size is known.
		packetManager.makeHeader(config, packet, packetSize, reqPCode, (byte)0x00);
		
		/* 이하, 전송하고 응답처리하는 것은 서버통신 태스크가 비동기식으로 처리한다. */
		new SocketTask(this, this, true, config, packetManager,
				packet, config.minNo, false).execute();
	}
	
	/**
	 * Prefixes "[POPUP]" and writes through the application's writeLog; here it is called only for
	 * communication errors and E replies.
	 */
	public void logPopup(String msg) {
		((GNaliApplication)getApplicationContext()).writeLog(
				"[POPUP]"+ msg);
	}
	
	/**
	 * AppUtils.init runs before super.onCreate. requestWindowFeature must come before
	 * setContentView, or Android throws, and initFromIntent must come after it because it looks up
	 * the layout's views.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// AsyncTask 초기화
		AppUtils.init();
		
		// 기본구성 및 초기화
        super.onCreate(savedInstanceState);
        // The crash handler is installed for every thread in the process, not only for this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
        
        // 레이아웃 기본설정 
		WindowManager.LayoutParams lpWnd = new WindowManager.LayoutParams();
	    lpWnd.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    lpWnd.dimAmount = (float)0.6;  // 살짝 투명하게
	    // setAttributes is given a fresh LayoutParams whose only flag is FLAG_DIM_BEHIND, at 0.6
	    // dim, before the lock-screen flags are added on top.
	    this.getWindow().setAttributes(lpWnd);
	    Window wnd = getWindow();
		wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		wnd.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_popup);
		
		// 화면 초기화설정 및 출력변수 재초기화 메서드 호출
		initFromIntent();
    }
	
	/* 재실행시 다시 화면을 온시키자 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 화면 다시 온시키기
		super.onNewIntent(intent);
		// initFromIntent reads getIntent(), so without this setIntent a reused popup would redraw
		// the extras of the first intent.
		setIntent(intent);
		
		// 화면 초기화설정 및 출력변수 재초기화
		initFromIntent();	
	}

	@Override
	public void onDestroy() {
		// 상태바 아이콘 지우기 
		if(notiSeq > 0) {
			try {
				NotificationManager notiMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notiMan.cancel(notiSeq);
			} catch(Exception e) {}
		}
		super.onDestroy();
	}
	
	/**
	 * Back is consumed and does nothing, so the popup closes only through the close button, an
	 * action button or a 5901 success reply.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* Layout's size isn't changed */
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Every finish here, including those in onClick and onPacketReceived, goes through
	 * finishAndRemoveTask, so the popup's task is removed as well as the activity.
	 */
	@Override
	public void finish() {
		super.finishAndRemoveTask();
	}
	
	/**
	 * Each tap is matched by comparing the view with the views looked up by id. The start-app,
	 * reply and add-admin branches fall through to the shared finish and fade at the end.
	 * Agree-child, siren-stop and music-stop return and leave the popup open, and alarm history
	 * closes the popup itself.
	 */
	@Override
	public void onClick(View v) {
		if(v == findViewById(R.id.txt_close)) {
			this.finish();
			return;
			
		} else if(v == findViewById(R.id.txt_start_app)) {  // 앱실행 버튼
			Intent intent = new Intent(this, IntroActivity.class);
			startActivity(intent);
			
		} else if(v == findViewById(R.id.txt_go_reply)) {  // 답글보기 버튼
			Bundle bun = new Bundle();
			// SeeMoreActivity receives AUTOACT "SHOWREPLY" with an empty AUTOETC.
			bun.putString("AUTOACT", "SHOWREPLY");
			bun.putString("AUTOETC", "");
			Intent intent = new Intent(this, SeeMoreActivity.class);
			intent.putExtras(bun);
			startActivity(intent);
			
		} else if(v == findViewById(R.id.txt_agree_child)) {  // 그룹 '예' 응답
			sendAgreeChildRequest();
			return;
			
		} else if(v == findViewById(R.id.txt_add_admin)) {  // 그룹 '예' 응답
			Bundle bun = new Bundle();
			bun.putString("AUTOACT", "ADDADMIN");
			// AUTOETC joins the two values with a comma, e.g. adminId "abc" and adminMin "123"
			// give "abc,123".
			bun.putString("AUTOETC", adminId+","+adminMin);
			Intent intent = new Intent(this, ReportActivity.class);
			intent.putExtras(bun);
			startActivity(intent);
			
		} else if(v == findViewById(R.id.txt_siren_stop)) {  // 사이렌 OFF 버튼
			Bundle bun = new Bundle();
			bun.putString("ACTIONTYPE", "SIRENSTOP");
			// REQTYPE 1 marks a real-time request to ReportService, and the same extra layout is
			// used for the music-stop branch.
			bun.putInt("REQTYPE", 1);  // 실시간 요청
			bun.putString("ETC", "");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
			// MSGTIME is the device's local time of the tap as HHmmss, e.g. 14:05:09 becomes
			// "140509".
			bun.putString("MSGTIME", timeFormat.format(new Date(System.currentTimeMillis())));
			Intent intent = new Intent(context, ReportService.class);
			intent.putExtras(bun);
			startService(intent);
			return;
			
		} else if(v == findViewById(R.id.txt_music_stop)) {  // 음악끄기 버튼
			Bundle bun = new Bundle();
			bun.putString("ACTIONTYPE", "MUSICSTOP");
			bun.putInt("REQTYPE", 1);  // 실시간 요청
			bun.putString("ETC", "");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
			bun.putString("MSGTIME", timeFormat.format(new Date(System.currentTimeMillis())));
			Intent intent = new Intent(context, ReportService.class);
			intent.putExtras(bun);
			startService(intent);
			return;
			
		} else if(v == findViewById(R.id.txt_go_alimhis)) {  // 알림이력 보기 버튼
			// XXX: Config 및 PacketManager 등 데이터모델 핸들러 생성하자
			config = new ConfigStore(this);
			// Both loads must succeed before config.dispType can be read; on failure a toast is
			// shown and the popup stays open.
			if(config.loadAll() < 0) {
				Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
				return;
			}
			packetManager = new PacketManager(this);
			if(packetManager.load() < 0) {
				Toast.makeText(this, getString(R.string.comm_err_packetman_load), Toast.LENGTH_SHORT).show();
				return;
			}

			/* 모니터창 형태 설정에 따라 지도화면 또는 목록화면으로 알림이력을 연다 */
			Bundle bun = new Bundle();
			bun.putString("AUTOACT", "SHOWALIMHIS");
			bun.putString("AUTOETC", tgtImei);
			Intent intent = null;
			// A dispType of 2 opens the map screen, and any other value opens the list screen,
			// both with AUTOACT "SHOWALIMHIS".
			if(config.dispType == 2) {  // 지도를 선택했으면
				intent = new Intent(this, MonMapActivity.class);
			} else {  // 지도를 선택 안했으면
				intent = new Intent(this, MonitorActivity.class);
			}
			intent.putExtras(bun);
			startActivity(intent);
			// The fade transition is requested right after finish, so it applies to this popup's
			// exit and to the new screen's entry.
			this.finish();
			
			// XXX: 애니메이션 효과
			this.overridePendingTransition(
					android.R.anim.fade_in, android.R.anim.fade_out);
			return;
		} else {
			// A view that matches none of the buttons is ignored, and the popup stays open.
			return;
		}
		// Reached only by the start-app, reply and add-admin branches, after their activity has
		// been started.
		this.finish();
		this.overridePendingTransition(
				android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
