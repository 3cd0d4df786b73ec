/*
 * Lists the phone numbers registered to one zone, each with leave/arrive, sound and notification
 * toggles, and lets the user save or delete each entry using command 2920 packets. onCreate loads
 * the config and the packet manager, reads the zone from the intent and calls requestList. Every
 * reply comes back through onPacketReceived, which rebuilds all rows and stores each row's
 * checkboxes under its row index. Row buttons carry a "MIN,number,index" tag that the modify and
 * delete listeners parse before calling sendAlimCommand. Coming back from the add screen reloads
 * the list.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketListener;
import app.attributes.PacketManager;
import ui.MessageDialog;

public class AlimSmartActivity extends Activity implements View.OnClickListener, PacketListener {
	
	public Context context = this;
	/**
	 * Built during field initialisation, but usable only once loadAll and load have succeeded in
	 * onCreate.
	 */
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);
	
	/**
	 * Shared with the modify and delete click listeners, which create it; their Apply and Cancel
	 * listeners dismiss it through this field.
	 */
	public MessageDialog dialog = null;
	
	/**
	 * Taken from the SEQ_ZONE extra, 0 when absent, and written into every request body.
	 */
	private int zoneSeq = 0;
	private String zoneName = "";
	
	/**
	 * One checkbox per row, indexed by the row number in the button tags. The row count is one
	 * unsigned byte, so at most 255 slots are filled.
	 */
	private CheckBox[] leaveChecks = new CheckBox[300];
	private CheckBox[] arriveChecks = new CheckBox[300];
	private CheckBox[] soundChecks = new CheckBox[300];
	private CheckBox[] notiChecks = new CheckBox[300];
	
	/**
	 * A negative nReturn means the exchange failed before a packet arrived. Otherwise the header
	 * is checked for a server error status, and a 2920 reply redraws the whole list from its rows.
	 */
	@Override
	public void onPacketReceived(int nReturn, byte[] nRecvBuf, String szErrMsg) {
		
		// 패킷 수신 오류 처리
		if(nReturn < 0) {
			
			String szErrHead = getString(R.string.comm_err_comm_normal) + "\n";
			szErrHead = String.format(szErrHead + "[ERR(%d) %s]", nReturn, szErrMsg);
			
			Toast.makeText(this, szErrHead, Toast.LENGTH_LONG).show();
			logMessage(szErrHead);
			
			return;
		}
		
		// 수신 데이터 오류 처리
		ByteBuffer buf = ByteBuffer.wrap(nRecvBuf);
		// The command code is read at offset 9 and the status byte at 49; the body starts at
		// offset 50.
		short nRecvCmd = buf.getShort(9);
		byte nPacketStatus = buf.get(49);
		
		// 상태 69, 73: 서버가 오류 코드와 메시지를 보냄
		if(nPacketStatus == 69 || nPacketStatus == 73) {
			
			// Error body: a short code at 50, a short length at 52, and the message text from 54
			// for that many bytes.
			short nServerErrCode = buf.getShort(50);
			short nLength = buf.getShort(52);
			
			String szServerErrMsg = (new String(nRecvBuf, 54, nLength)).trim();
			
			// Status 69 shows a toast and is also logged; status 73 goes to AppUtils.showMessage
			// instead.
			if(nPacketStatus == 69) {
				
				String szShowMsg = szServerErrMsg + "[" + nServerErrCode + "]";
				Toast.makeText(context, szShowMsg, Toast.LENGTH_LONG).show();
				
				logMessage(szShowMsg);
			}
			else if(nPacketStatus == 73) {
				AppUtils.showMessage(context, szServerErrMsg, false);
			}
			
			return;
		}
		
		// 패킷 개별 처리
		if(nRecvCmd == 2920) {
			
			// Reply body: sub-command at 50, result at 51, row count at 52, rows from 53.
			byte uCmd = buf.get(50); 		// 1=조회, 3=수정, 4=삭제
			byte uResult = buf.get(51);
			int nRows = AppUtils.toUnsigned(buf.get(52));
			
			String szResult = "";
			
			// Only modify and delete get a result toast. A list reply (1) simply redraws, and
			// every 2920 reply falls through to rebuild the list from the rows it carries.
			if(uCmd == 3) {
				if(uResult == 1) {
					Toast.makeText(this, getString(R.string.alimsmart_result_modify_ok), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, getString(R.string.alimsmart_result_modify_fail), Toast.LENGTH_SHORT).show();
				}
			}
			else if(uCmd == 4) {
				if(uResult != 1) {
					Toast.makeText(this, getString(R.string.alimsmart_result_delete_fail), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, getString(R.string.alimsmart_result_delete_ok), Toast.LENGTH_SHORT).show();
				}
			}
			
			// 메인 레이아웃 데이터 초기화
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			LinearLayout layoutData = (LinearLayout)findViewById(R.id.bodycontainer);
			// Drops the previous rows so the redraw replaces them instead of appending.
			layoutData.removeAllViewsInLayout();
			
			// 각 행은 100바이트
			int nPos = 53;
			
			int no;
			
			// 데이터가 없는 경우
			if(nRows == 0) {
				
				TextView txt_nodata = new TextView(this);
				txt_nodata.setText("\n\n\n" + getString(R.string.alimsmart_txt_result) + "\n\n\n\n");
				txt_nodata.setTextSize(16);
				txt_nodata.setTextColor(Color.parseColor("#FFFFFF"));
				txt_nodata.setTypeface(Typeface.DEFAULT_BOLD);
				txt_nodata.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				
				layoutData.addView(txt_nodata);
			}
			
			// Row fields in order: MIN text 15, number 8, resident 1, group 1, sound 1, time 4,
			// model 30, interval 1, nickname 30, 5 skipped, notification 1, which is 97 bytes in
			// total.
			for(no = 0; no < nRows; no++) {
				
				// 기본 데이터
				String szMIN = (new String(nRecvBuf, nPos, 15)).trim();
				nPos += 15;
				long oMIN = buf.getLong(nPos);
				nPos += 8;
				
				byte uResident = buf.get(nPos);
				nPos += 1;
				byte uGroup = buf.get(nPos);
				nPos += 1;
				byte uSound = buf.get(nPos);
				nPos += 1;
				int oRegTime = buf.getInt(nPos);
				nPos += 4;
				
				// 추가 데이터
				String szModel = (new String(nRecvBuf, nPos, 30)).trim();
				nPos += 30;
				byte uRefreshInterv = buf.get(nPos);
				nPos += 1;
				String szNickname = (new String(nRecvBuf, nPos, 30)).trim();
				nPos += 30;
				nPos += 5;
				byte uNoti = buf.get(nPos);
				nPos += 1;
				
				szModel = (szModel == null) ? "" : szModel;
				szNickname = (szNickname == null) ? "" : szNickname;
				
				LinearLayout layoutRow = (LinearLayout)inflater.inflate(R.layout.activity_alim_smart_data, null);
				
				TextView tvNumber = (TextView)layoutRow.findViewById(R.id.txt_no);
				szResult = String.format("%d.", no+1);
				tvNumber.setText(szResult);
				
				TextView tvName = (TextView)layoutRow.findViewById(R.id.txt_nickname);
				
				String szShowMIN = AppUtils.formatPhoneNumber(context, config.countryCd, oMIN, true);
				// An empty nickname falls back to the formatted number, so the name line is never
				// blank.
				szNickname = (szNickname.equals(""))? szShowMIN : szNickname;
				
				tvName.setText(szNickname);
				
				TextView tvMIN = (TextView)layoutRow.findViewById(R.id.txt_min);
				tvMIN.setText(szShowMIN);
				
				TextView tvRegDate = (TextView)layoutRow.findViewById(R.id.txt_regdate);
				
				String szRegDate = AppUtils.timeToString(oRegTime);
				
				// The timeToString result is sliced as yyyyMMddHHmm and shown as date, newline,
				// hour:minute.
				String szYear = szRegDate.substring(0, 4);
				String szMonth = szRegDate.substring(4, 6);
				String szDay = szRegDate.substring(6, 8);
				String szHour = szRegDate.substring(8, 10);
				String szMin = szRegDate.substring(10, 12);
				
				szResult = String.format("%s.%s.%s\n%s:%s", szYear, szMonth, szDay, szHour, szMin);
				tvRegDate.setText(szResult);
				
				TextView tvModel = (TextView)layoutRow.findViewById(R.id.txt_brand);
				tvModel.setText(getString(R.string.alimsmart_txt_model) + ": " + szModel);
				
				TextView tvInterv = (TextView)layoutRow.findViewById(R.id.txt_interv);
				tvInterv.setText(String.format(getString(R.string.alimsmart_txt_interv), AppUtils.toUnsigned(uRefreshInterv)));
				
				CheckBox checkLeave = (CheckBox)layoutRow.findViewById(R.id.checkbox_leave);
				// Resident flags: 1 checks leave, 2 checks arrive, 3 checks both, and any other
				// value clears both.
				if(uResident == 0x01 || uResident == 0x03) {
					checkLeave.setChecked(true);
				}
				else {
					checkLeave.setChecked(false);
				}
				leaveChecks[no] = checkLeave;
				
				CheckBox checkArrive = (CheckBox)layoutRow.findViewById(R.id.checkbox_arrive);
				if(uResident == 0x02 || uResident == 0x03) {
					checkArrive.setChecked(true);
				}
				else {
					checkArrive.setChecked(false);
				}
				arriveChecks[no] = checkArrive;
				
				CheckBox checkSound = (CheckBox)layoutRow.findViewById(R.id.checkbox_sound);
				// Only 1 counts as on; sendAlimCommand writes 2 for off.
				if(uSound == 0x01) {
					checkSound.setChecked(true);
				}
				else {
					checkSound.setChecked(false);
				}
				soundChecks[no] = checkSound;
				
				CheckBox checkNoti = (CheckBox)layoutRow.findViewById(R.id.checkbox_noti);
				if(uNoti == 0x01) {
					checkNoti.setChecked(true);
				}
				else {
					checkNoti.setChecked(false);
				}
				notiChecks[no] = checkNoti;
				
				LinearLayout btnModify = (LinearLayout)layoutRow.findViewById(R.id.alim_smart_mod);
				// Both buttons get the same "MIN,number,index" tag, which the click listeners
				// split on commas.
				String szMODTag = String.format("%s,%d,%d", szMIN, oMIN, no);
				btnModify.setTag(szMODTag);
				btnModify.setOnClickListener(new ModifyClickListener(this));
				
				LinearLayout btnDelete = (LinearLayout)layoutRow.findViewById(R.id.alim_smart_del);
				String szDELTag = String.format("%s,%d,%d", szMIN, oMIN, no);
				btnDelete.setTag(szDELTag);
				btnDelete.setOnClickListener(new DeleteClickListener(this));
				
				layoutData.addView(layoutRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				// Recomputed from the row index, not carried on. Row 0's reads end at 53+97=150,
				// and the jump to 153 skips the 3 unread bytes of each 100-byte row.
				nPos = 53 + 100 * (no + 1);
			}
		}
		else {
			Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Sends an 89-byte list request whose only body fields are sub-command 1, login seq and zone
	 * seq at offsets 50–58; all other bytes stay zero. SocketTask gets this activity as listener,
	 * so the reply reaches onPacketReceived.
	 */
	public void requestList() {
		
		short nCmd = 2920;
		short nPacketLength = 89;
		
		byte[] nSendBuf = new byte[nPacketLength];
		Arrays.fill(nSendBuf, (byte)0);
		
		ByteBuffer buf = ByteBuffer.wrap(nSendBuf);
		buf.position(50);
		
		buf.put((byte)1); // uCmd
		buf.putInt(config.loginSeq); // nSEQ
		buf.putInt(zoneSeq); // nSeqMap
		
		// The header is added after the body, using the total length and command.
		packetManager.makeHeader(config, nSendBuf, nPacketLength, nCmd, (byte)0);
		
		SocketTask task = new SocketTask(this, this, true, config, packetManager, nSendBuf, config.minNo, false);
		task.execute();
	}
	/**
	 * Same 89-byte frame as requestList, with the row's current checkbox states added. Offsets:
	 * cmd 50, login 51, zone 55, MIN 59, number 74, resident 82, fixed 83, sound 84, noti 85,
	 * zeros 86–88. no must be the index of a drawn row, because its checkboxes are read.
	 */
	public void sendAlimCommand(String szMIN, long oMIN, byte uCmd, int no) {
		
		short nCmd = 2920;
		short nPacketLength = 89;
		
		byte[] nSendBuf = new byte[nPacketLength];
		Arrays.fill(nSendBuf, (byte)0);
		
		ByteBuffer buf = ByteBuffer.wrap(nSendBuf);
		buf.position(50);
		
		buf.put(uCmd);
		buf.putInt(config.loginSeq); // nSEQ
		buf.putInt(zoneSeq); // nSeqMap
		// The MIN bytes are written in the platform default charset and zero-padded to a 15-byte
		// field.
		buf.put((szMIN).getBytes());
		
		int nblank = 15 - (szMIN).getBytes().length;
		for(int i=0; i<nblank; i++) {
			buf.put((byte)0x00);
		}
		
		buf.putLong(oMIN);
		
		// 외출/귀가 알림 설정
		if(leaveChecks[no].isChecked() && arriveChecks[no].isChecked()) {
			buf.put((byte)0x03);
		}
		else if(leaveChecks[no].isChecked()) {
			buf.put((byte)0x01);
		}
		else if(arriveChecks[no].isChecked()) {
			buf.put((byte)0x02);
		}
		else {
			buf.put((byte)0x00);
		}
		
		// Occupies the slot where a received row carries its group byte; it is always sent as 2.
		buf.put((byte)0x02);
		
		// 사운드 알림
		if(soundChecks[no].isChecked()) {
			buf.put((byte)0x01);
		}
		else {
			buf.put((byte)0x02);
		}
		
		// 푸시 노티피케이션
		if(notiChecks[no].isChecked()) {
			buf.put((byte)0x01);
		}
		else {
			buf.put((byte)0x02);
		}
		
		// The three trailing zero bytes end the body exactly at byte 89.
		buf.put((byte)0);
		buf.put((byte)0);
		buf.put((byte)0);
		
		packetManager.makeHeader(config, nSendBuf, nPacketLength, nCmd, (byte)0);
		
		SocketTask task = new SocketTask(this, this, true, config, packetManager, nSendBuf, config.minNo, false);
		task.execute();
	}
	
	public void logMessage(String szMessage) {
		GNaliApplication app = (GNaliApplication)context.getApplicationContext();
		app.writeLog("[ALIMS]" + szMessage);
	}
	
	/**
	 * Reloads after any started activity returns, whatever the result code, so entries added on
	 * the add screen appear.
	 */
	@Override @SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		requestList();
	}
	@Override
	public void onClick(View v) {
		// Matches the clicked view against the views looked up by id.
		if(v == findViewById(R.id.ico_back)) {
			finish();
		}
		else if(v == findViewById(R.id.alim_smart_add)) {
			// Passes the zone to the add screen and opens it with request code 0 and no transition
			// animation.
			Bundle oBundle = new Bundle();
			oBundle.putInt("SEQ_ZONE", zoneSeq);
			
			Intent oIntent = new Intent(context, AlimSmartAddActivity.class);
			oIntent.putExtras(oBundle);
			
			startActivityForResult(oIntent, 0);
			overridePendingTransition(0, 0);
		}
	}
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AppUtils.init runs before super.onCreate.
		AppUtils.init();
		
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
		
		// Android requires requestWindowFeature to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alim_smart);
		
		// 1. 환경설정 읽기
		if(config.loadAll() < 0) {
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 2. 패킷매니저 초기화
		int result = packetManager.load();
		if(result < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + result, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 3. Intent에서 팩키징 데이터 가져오기
		try {
			Intent intent = getIntent();
			if(intent != null) {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					// getInt gives 0 when the key is missing; getString may give null, which is
					// turned into "" below.
					zoneSeq = bundle.getInt("SEQ_ZONE");
					zoneName = bundle.getString("NAME");
				}
			}
		}
		catch(Exception e) {
			// 기본값 유지
		}
		
		zoneName = (zoneName == null) ? "" : zoneName;
		
		// 4. UI 초기화
		TextView textView = (TextView)findViewById(R.id.txt_title);
		textView.setText("[" + zoneName + "] " + getString(R.string.alimsmart_txt_title));
		
		findViewById(R.id.ico_back).setOnClickListener(this);
		findViewById(R.id.alim_smart_add).setOnClickListener(this);
		
		// 5. UI 설정 완료 후 초기 패킷 조회
		requestList();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}
}
