/*
 * Runs a settings screen for alert sounds and volume, kept in step with a server through
 * fixed-layout binary packets. onCreate loads the local ConfigStore and the PacketManager, fills
 * the toggles and radio group from stored values, and finally calls requestSettings to send
 * command 2701. onPacketReceived handles the reply: it shows the server's file name and volume,
 * and only then wires the play, choose and apply buttons. Apply uploads a newly picked audio file
 * first if one is pending, and the handler's upload result then triggers sendSettings (command
 * 2800). When the 2800 reply carries result 1, the toggles and volume type are saved locally.
 * musicFileName and pendingMusicPath carry state between these steps.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketManager;
import app.attributes.PacketListener;

import media.AlimPlayer;

public class SetupActivity extends Activity implements View.OnClickListener, PacketListener {

    /**
     * Alias of the activity, used for Toasts and inside the anonymous handler and listener
     * classes.
     */
    public Context context = this;
    /**
     * Built with this activity before onCreate runs; its fields hold usable values only after
     * loadAll succeeds in onCreate.
     */
    public ConfigStore settings = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);

    /**
     * Created in onCreate only after both loads succeed, and receives the upload result that leads
     * to sendSettings.
     */
    public Handler handler = null;

    /**
     * Created in onCreate; onDestroy checks for null because an early return in onCreate leaves it
     * unset.
     */
    private AlimPlayer player = null;
    /**
     * Name of the alert file the server reports for this user, set from the 2701 reply and
     * replaced after a successful 2800 apply that had a pending file. Empty means there is none,
     * and the music play button then only shows a Toast.
     */
    private String musicFileName = "";
    /**
     * Local path picked in onActivityResult but not yet applied. When it is non-empty, apply
     * uploads the file before sending settings. It is cleared only after the 2800 result is saved.
     */
    private String pendingMusicPath = "";

    /*
     * 패킷 수신 이벤트
     * */
    @Override
    public void onPacketReceived(int status, byte[] packetBytes, String errMsg){

        int cmd = 0;
        int subCmd = 0;
        int resultCode = 0;

        // 예외 : 통신 에러 시 화면 종료
        if ( status < 0 ) {
            // Appends the status and error text on a new line, e.g. status -3 gives the localized
            // text followed by "[ERR(-3) ...]".
            String msg = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", status, errMsg);
            Toast.makeText(SetupActivity.this, msg, Toast.LENGTH_LONG).show();
            logMessage(msg);
            // Any negative status closes the screen, so no later packet handling runs.
            finish();
            return;
        }
        // ByteBuffer is big-endian by default, so getShort(9) reads byte 9 as the high byte and
        // byte 10 as the low byte.
        ByteBuffer bb = ByteBuffer.wrap(packetBytes);
        // 명령어 분리
        cmd     = bb.getShort(9);
        subCmd  = bb.get(49);
        // Offset 50 is a result code only for command replies. Message packets reuse that offset
        // as the high byte of their sequence number.
        resultCode = bb.get(50);

        // ==== 메세지 패킷(69, 73)인 경우 처리 ====
        if ( subCmd == 69 || subCmd == 73 ) {
            int seq = 0;
            int userLen = 0;
            String body = "";

            // Message layout: a 2-byte sequence at 50, a 2-byte body length at 52, and the body
            // from 54 onward.
            seq = bb.getShort(50);
            userLen = bb.getShort(52);
            // Clamps the declared length to what the array holds. A negative length becomes 0, and
            // in a 100-byte packet a declared 80 becomes min(80, 100 - 54) = 46.
            userLen = Math.max(0, Math.min(userLen, packetBytes.length - 54));
            // Decodes with the platform default charset. trim also strips trailing NUL padding,
            // since it removes every char up to U+0020.
            body = (new String(packetBytes, 54, userLen)).trim();

            // [01] 69 : Toast로 출력 후 로그 기록
            if ( subCmd == 69 ) {
                // Shows the body with its sequence in brackets, e.g. body "hello" with seq 7 gives
                // "hello[7]", and writes the same text to the log.
                String msg = body + "[" + seq + "]";
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                logMessage(msg);
            }
            // [02] 73 : 메세지 표시
            else if ( subCmd == 73 ) {
                // Type 73 is shown through AppUtils.showMessage and, unlike 69, is not logged.
                AppUtils.showMessage(context, body, true);
                return;
            }
            return;
        }

        // ==== 처리 대상 명령(COMMAND = 2701, 2800) ====
        if ( cmd != 2701 && cmd != 2800 )
            return;

        // ==== 알림/볼륨 설정 데이터 수신(COMMAND = 2701) ====
        if ( cmd == 2701 ) {

            // 설정값을 수신받은 경우
            musicFileName = (new String(packetBytes, 51, 200)).trim(); // 알림 파일이름(최대 200BYTE)
            // Reply layout: the file name fills bytes 51 to 250 and the volume byte sits at 251,
            // which differs from the request layout in sendSettings, where volume is at 255.
            byte musicVol = bb.get(251); // 알림 재생 볼륨

            // UI 설정
            if ( musicFileName.equals("") )
                ((TextView) findViewById(R.id.txt_music_file)).setText(getString(R.string.setup_music_send_txt_nothing));
            else
                ((TextView) findViewById(R.id.txt_music_file)).setText(getString(R.string.setup_music_send_txt_file) + " : " + musicFileName);
            ((SeekBar) findViewById(R.id.seekbar_music_vol)).setProgress(musicVol);

            // 클릭 이벤트 리스너 설정
            findViewById(R.id.btn_play_start_alim_leave).setOnClickListener(this);
            findViewById(R.id.btn_play_stop_alim_leave).setOnClickListener(this);
            findViewById(R.id.btn_play_start_alim_arrive).setOnClickListener(this);
            findViewById(R.id.btn_play_stop_alim_arrive).setOnClickListener(this);
            findViewById(R.id.btn_play_start_trackmove).setOnClickListener(this);
            findViewById(R.id.btn_play_stop_trackmove).setOnClickListener(this);
            findViewById(R.id.btn_play_start_trackstop).setOnClickListener(this);
            findViewById(R.id.btn_play_stop_trackstop).setOnClickListener(this);
            findViewById(R.id.btn_play_start_siren).setOnClickListener(this);
            findViewById(R.id.btn_play_stop_siren).setOnClickListener(this);
            findViewById(R.id.btn_play_start_music).setOnClickListener(this);
            findViewById(R.id.btn_play_stop_music).setOnClickListener(this);
            findViewById(R.id.btn_music_choose).setOnClickListener(this);
            findViewById(R.id.btn_apply).setOnClickListener(this);
            // The listeners above are registered only once this reply arrives, so until then the
            // play, choose and apply buttons do nothing. A repeated 2701 just replaces each
            // listener, because setOnClickListener keeps a single listener.
            return;
        }

        // ==== 알림/볼륨 설정 적용 결과가 수신된 경우(COMMAND = 2800) ====
        // 수신결과가 정상인 경우 설정값 저장
        if ( resultCode == 1 ) {
            // 설정 데이터 저장
            if( (((ToggleButton) findViewById(R.id.tgg_use_trackalert)).isChecked()) )
                settings.useTrackAlert = "Y";
            else settings.useTrackAlert = "N";

            // Reads the toggles at the moment the reply arrives, so changes made between sending
            // and the reply are what get saved.
            if( (((ToggleButton) findViewById(R.id.tgg_use_siren)).isChecked()) )
                settings.useSiren = "Y";
            else settings.useSiren = "N";

            // The checked id is looked up and read back, so the comparison is against the checked
            // button's own id. Media maps to 2 and anything else to 1, the same mapping that
            // sendSettings and onClick use.
            if ( ((RadioButton) findViewById(((RadioGroup) findViewById(R.id.radio_alim_vol_type)).getCheckedRadioButtonId())).getId() == R.id.radio_alim_vol_type_media )
                settings.alimVolType = 2;
            else settings.alimVolType = 1;

            // Saves three keys at once, with the volume type written as a decimal string such as
            // "2". A return of zero or less shows an error and returns early, which keeps
            // pendingMusicPath and the old musicFileName.
            if((settings.upsertRows
                    (
                            new String[] { "USETRACKALERT", "USESIREN" ,
                                           "ALIMVOLTYPE" },
                            new String[] { settings.useTrackAlert, settings.useSiren ,
                                           Byte.toString(settings.alimVolType) }
                    )
            ) <= 0 ) {
                Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                return;
            }

            // After a successful apply with a new file, musicFileName takes the uploaded name, so
            // the music play button builds its URL with the new extension.
            if (!pendingMusicPath.equals(""))
                musicFileName = AppUtils.getFileName(pendingMusicPath);

            // Clearing the path makes the next apply skip the upload and go straight to
            // sendSettings.
            pendingMusicPath = "";

            Toast.makeText(this, getString(R.string.setup_alert_apply_ok), Toast.LENGTH_SHORT).show();
        } else {
            // Any result code other than 1 leaves the local settings untouched.
            Toast.makeText(this, getString(R.string.setup_alert_apply_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * 알림/볼륨 설정값 요청
     * */
    public void requestSettings() {
        // The 58-byte request leaves bytes 0 to 49 for makeHeader, puts the 4-byte user index at
        // 50 to 53, and zeroes 54 to 57.
        int struSize = 58;
        byte[] data = new byte[struSize];
        Arrays.fill(data,(byte) 0);

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.position(50);
        // putInt writes big-endian, most significant byte at offset 50.
        buffer.putInt(settings.loginSeq); // 사용자 IDX
        // 나머지 4바이트 0
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);

        // 세팅패킷 조립 후 전송
        packetManager.makeHeader(settings, data, (short)struSize, (short) 2701, (byte) 0);
        // Sending runs in SocketTask with this activity passed in, and the reply is dispatched by
        // command 2701 in onPacketReceived.
        new SocketTask(this, SetupActivity.this, true, settings, packetManager, data, settings.minNo, true).execute();
    }

    /*
     * 알림/볼륨 설정값 적용 요청
     * */
    public void sendSettings() {
        // Layout after the header: user index at 50 to 53, track flag at 54, name at 55 to 254,
        // volume at 255, siren flag at 256, volume type at 257, and spare bytes at 258 and 259.
        int struSize = 260;
        byte[] data = new byte[struSize];
        Arrays.fill(data,(byte) 0);

        ByteBuffer req = ByteBuffer.wrap(data);

        req.position(50); // POS = 50
        req.putInt(settings.loginSeq); // 1. 사용자 인덱스 (4)

        // 2. 트랙알림 사용여부(1)
        if(((ToggleButton) findViewById(R.id.tgg_use_trackalert)).isChecked()) // 사용
            req.put((byte) 1);
        else // 미사용
            req.put((byte) 0);

        // 3. 트랙알림 음성파일명(200)
        String fileName = "";
        // With no pending file the name stays empty, so the 200-byte field is all zeros.
        if ( pendingMusicPath != null && !pendingMusicPath.equals("") )
            fileName = AppUtils.getFileName(pendingMusicPath);
        // The name is fixed at 200 bytes: a longer one is cut, a shorter one is padded with zeros by
        // the loop below, so the volume byte lands at offset 255 and the last spare byte at 259.
        req.put(fileName.getBytes(), 0, Math.min(200, fileName.getBytes().length));

        // getBytes uses the platform default charset, so a name with multi-byte characters takes
        // more than one byte per character, and the padding is counted in bytes.
        for (int i = 0; i < 200 - (fileName.getBytes().length); i++)
            req.put((byte) 0x00);

        // 4. 트랙알림 음성볼륨(1)
        req.put( (byte)((SeekBar) findViewById(R.id.seekbar_music_vol)).getProgress());

        // 5. 사이렌 사용여부(1)
        if(((ToggleButton) findViewById(R.id.tgg_use_siren)).isChecked()) // 사용
            req.put((byte) 1);
        else req.put((byte) 0);

        // 6. 알림 볼륨타입(1)
        if ( ((RadioButton) findViewById(((RadioGroup) findViewById(R.id.radio_alim_vol_type)).getCheckedRadioButtonId())).getId() == R.id.radio_alim_vol_type_media )
            req.put((byte) 2);
        else req.put((byte) 1);

        // 7. 예비값(1)
        req.put((byte) 0x0);

        // 8. 예비값(1)
        req.put((byte) 0x0);

        // 세팅패킷 조립 후 전송
        packetManager.makeHeader(settings, data, (short)struSize, (short) 2800, (byte) 0);
        // Sent the same way as requestSettings; the reply is handled in the command 2800 branch,
        // which saves local values only on result 1.
        new SocketTask(this, SetupActivity.this, true, settings, packetManager, data, settings.minNo, true).execute();
    }

    /*
     * 로그 출력
     * @msg             : 출력 메세지
     * @return          : void
     * */
    public void logMessage(String msg) {
        // 앱 로그에 기록
        ((GNaliApplication) context.getApplicationContext()).writeLog("[SETUP]" + msg);
    }

    /*
     * 음성파일 선택창 이동 후 결과 리스너
     * @requestCode     : 이동시 요청값
     * @resultCode      : 결과 코드
     * @resultData      : 전달받은 데이터
     * @return          : void
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 1 matches the startActivityForResult call in onClick. Any other code, a
        // cancel, or missing data leaves the current choice unchanged.
        super.onActivityResult(requestCode, resultCode, resultData);
        // 음성파일 선택에서 Back으로 돌아온 경우 또는 오류가 난 경우
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || resultData == null || resultData.getData() == null) {
            return;
        }
        // 음성파일 선택에서 음성파일을 정상적으로 선택한 경우
        String targetMusicFile = AppUtils.getPathFromUri(this, resultData.getData());

        ((TextView) findViewById(R.id.txt_music_file)).setText(getString(R.string.setup_music_send_txt_file) + " : " + AppUtils.getFileName(targetMusicFile));
        // Only the path is stored here, and the label already shows the new name even though
        // nothing is uploaded until apply is pressed.
        pendingMusicPath = targetMusicFile;
    }

    /*
     * 클릭 리스너
     * @view            : View 인스턴스
     * @return          : void
     * */
    @Override
    public void onClick(View view) {
        // Each branch compares the clicked view by identity with findViewById, and the first match
        // returns.
        String url = "";
        int volType = 0;

        if ( view == findViewById(R.id.ico_back)) {
            finish();
            return;
        }
        // 출발 알림 음성 재생시작
        if ( view == findViewById(R.id.btn_play_start_alim_leave) ) {
            // 알람볼륨 타입
            if ( ((RadioButton) findViewById(((RadioGroup) findViewById(R.id.radio_alim_vol_type)).getCheckedRadioButtonId())).getId() == R.id.radio_alim_vol_type_media )
                volType = 2;
            else volType = 1;
            // All four preset clips follow this pattern: the volume type comes from the radio
            // group, -1 is passed as the volume, and the clip's own start and stop icons go to the
            // player.
            player.play("audio/alim_leave.mp3", (byte)volType, (byte) -1, (ImageView) findViewById(R.id.btn_play_start_alim_leave), (ImageView) findViewById(R.id.btn_play_stop_alim_leave), true);
            return;
        }
        // 도착 알림 음성 재생시작
        if ( view == findViewById(R.id.btn_play_start_alim_arrive) ) {
            // 알람볼륨 타입
            if ( ((RadioButton) findViewById(((RadioGroup) findViewById(R.id.radio_alim_vol_type)).getCheckedRadioButtonId())).getId() == R.id.radio_alim_vol_type_media )
                volType = 2;
            else volType = 1;
            player.play("audio/alim_arrive.mp3", (byte)volType, (byte) -1, (ImageView) findViewById(R.id.btn_play_start_alim_arrive), (ImageView) findViewById(R.id.btn_play_stop_alim_arrive), true);
            return;
        }
        // 트래킹 시작 음성 재생시작
        if ( view == findViewById(R.id.btn_play_start_trackmove) ) {
            // 알람볼륨 타입
            if ( ((RadioButton) findViewById(((RadioGroup) findViewById(R.id.radio_alim_vol_type)).getCheckedRadioButtonId())).getId() == R.id.radio_alim_vol_type_media )
                volType = 2;
            else volType = 1;
            player.play("audio/tracking_start.mp3", (byte)volType, (byte) -1, (ImageView) findViewById(R.id.btn_play_start_trackmove), (ImageView) findViewById(R.id.btn_play_stop_trackmove), true);
            return;
        }
        // 트래킹 정지 음성 재생시작
        if ( view == findViewById(R.id.btn_play_start_trackstop) ) {
            // 알람볼륨 타입
            if ( ((RadioButton) findViewById(((RadioGroup) findViewById(R.id.radio_alim_vol_type)).getCheckedRadioButtonId())).getId() == R.id.radio_alim_vol_type_media )
                volType = 2;
            else volType = 1;
            player.play("audio/tracking_stop.mp3", (byte)volType, (byte) -1, (ImageView) findViewById(R.id.btn_play_start_trackstop), (ImageView) findViewById(R.id.btn_play_stop_trackstop), true);
            return;
        }
        // 사이렌 음성 재생시작
        if ( view == findViewById(R.id.btn_play_start_siren) ) {
            // 알람볼륨 타입
            volType = 2;
            // 서버 URL 조립
            url = AppUtils.buildBaseUrl(settings.svrIp, null);
            // The siren is fetched from the server at base URL plus "/mp3/siren.mp3", always with
            // type 2 and volume 100 whatever the radio group says.
            url = url + "/mp3/siren.mp3";

            player.play(url, (byte) volType, (byte)100, (ImageView) findViewById(R.id.btn_play_start_siren), (ImageView) findViewById(R.id.btn_play_stop_siren), true);
            return;
        }
        // 음성파일 재생시작
        if ( view == findViewById(R.id.btn_play_start_music) ) {
            byte musicVol = 0;

            // An empty name means the server reported no file, so there is nothing to fetch.
            if ( musicFileName.equals("") ) {
                Toast.makeText(this, getString(R.string.setup_alert_music_notexist), Toast.LENGTH_SHORT).show();
                return;
            }

            // 알람볼륨 타입
            volType = 2;
            // 알람볼륨값
            musicVol = (byte) ((SeekBar) findViewById(R.id.seekbar_music_vol)).getProgress();
            // 서버 URL 조립
            url = String.format("%02d", settings.loginSeq);
            // Keeps the last two digits of the zero-padded user index as a folder. loginSeq 7
            // gives "07" and 1234 gives "34".
            url = url.substring(url.length() - 2, url.length());
            url = String.format("%s/mp3/uploads/%s", AppUtils.buildBaseUrl(settings.svrIp, null), url);
            // Completes the URL as folder/index.extension, e.g. loginSeq 1234 with "song.mp3"
            // gives ".../mp3/uploads/34/1234.mp3". A name without a dot yields lastIndexOf -1, so
            // the whole name becomes the extension.
            url = String.format("%s/%d.%s", url, settings.loginSeq,
                    musicFileName.substring(musicFileName.lastIndexOf(".") + 1, musicFileName.length()));

            // Unlike the preset clips, the uploaded file plays at the seek bar's current volume.
            player.play(url, (byte) volType, musicVol, (ImageView) findViewById(R.id.btn_play_start_music), (ImageView) findViewById(R.id.btn_play_stop_music), true);

            return;
        }
        // 모든 음성 중단
        if ( view == findViewById(R.id.btn_play_stop_alim_leave) || view == findViewById(R.id.btn_play_stop_alim_arrive) ||
                view == findViewById(R.id.btn_play_stop_trackmove) || view == findViewById(R.id.btn_play_stop_trackstop) ||
                view == findViewById(R.id.btn_play_stop_siren) || view == findViewById(R.id.btn_play_stop_music) ) {
            // One stop call serves all six stop buttons.
            player.stop();
            return;
        }
        // 음성파일 선택창 이동
        if ( view == findViewById(R.id.btn_music_choose) ) {
            // Opens the system picker on external audio media. The result comes back through
            // onActivityResult with request code 1.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1);
            return;
        }
        // 설정값 적용요청
        if ( view == findViewById(R.id.btn_apply) ) {
            // 음성파일을 새로 변경한 경우에만 업로드
            if ( !pendingMusicPath.equals("") ) {
                // Uploads the pending file with the user index as cust_seq. The handler built in
                // onCreate receives MSG_RESULT and calls sendSettings only when arg1 is 0.
                web.ProfileRequestTask task = new web.ProfileRequestTask(this, handler, AppUtils.buildBaseUrl(settings.svrIp, "") + "/mp3/musicupload.html");
                task.addParam("cust_seq", Integer.toString(settings.loginSeq));
                task.addFile(pendingMusicPath);
                task.start();
            } else sendSettings();
            return;
        }
    }

    /**
     * Only forwards to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * 화면 생성
     * @savedInstanceState      : 저장된 상태값
     * @return                  : void
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so AppUtils is prepared before any other setup.
        AppUtils.init();
        super.onCreate(savedInstanceState);

        // The default uncaught exception handler is process-wide, so it covers every thread, not
        // only this screen.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setup);

        // 초기화 : 설정정보 로드
        int loadResult = settings.loadAll();
        // A failed load shows the error code and returns, skipping the handler, the player, all
        // listeners and the 2701 request.
        if ( loadResult < 0 ) {
            Toast.makeText(this, getString(R.string.comm_err_config_load) + " ERR" + loadResult, Toast.LENGTH_SHORT).show();
            return;
        }
        // 초기화 : 패킷 매니저 로드
        int packetResult = packetManager.load();
        // Same early return on failure, so the screen stays inert without contacting the server.
        if ( packetResult < 0 ) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + packetResult, Toast.LENGTH_SHORT).show();
            return;
        }
        // 콜백 메시지 처리를 위한 핸들러 설정
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // 파일 업로드 결과 수신된 경우
                if ( message.what == web.ProfileRequestTask.MSG_RESULT ) {
                    // An arg1 of 0 counts as upload success. Any other value is shown as the error
                    // code and stops the apply.
                    if ( message.arg1 == 0 ) // 업로드 성공
                        sendSettings();
                    else Toast.makeText(context, getString(R.string.setup_alert_upload_fail) + " [ERR:" + message.arg1 + "]", Toast.LENGTH_SHORT).show();
                }
                // Returns true for every message, including ones that are not MSG_RESULT.
                return true;
            }
        });

        // UI 컨트롤 설정
        player = new AlimPlayer(context);

        // Progress ranges from 0 to 100, so the value fits in the signed byte used in sendSettings
        // and the music play call.
        SeekBar volBar = (SeekBar) findViewById(R.id.seekbar_music_vol);
        volBar.setMax(100);
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 포지션 이동
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) findViewById(R.id.txt_music_vol)).setText(String.format(getString(R.string.setup_music_send_vol), progress));
            }
            // 터치 시작
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            // 터치 종료
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // 저장된 설정값 UI 설정
        if ( settings.alimVolType == 1)
            ((RadioButton) findViewById(R.id.radio_alim_vol_type_ring)).setChecked(true);
        else if ( settings.alimVolType == 2)
            ((RadioButton) findViewById(R.id.radio_alim_vol_type_media)).setChecked(true);

        // Any stored value other than "Y", including "N", leaves the toggle off.
        if ( settings.useTrackAlert.equals("Y") ) // 트랙알림 사용함
            ((ToggleButton) findViewById(R.id.tgg_use_trackalert)).setChecked(true);
        else ((ToggleButton) findViewById(R.id.tgg_use_trackalert)).setChecked(false); // 트랙알림 사용안함

        if ( settings.useSiren.equals("Y") ) // 사이렌 사용함
            ((ToggleButton) findViewById(R.id.tgg_use_siren)).setChecked(true);
        else ((ToggleButton) findViewById(R.id.tgg_use_siren)).setChecked(false); // 사이렌 사용안함

        // 뒤로가기
        findViewById(R.id.ico_back).setOnClickListener(this);

        // 서버로부터 설정값 받기
        requestSettings();
    }

    /*
     * 화면 종료
     * @return                  : void
     * */
    @Override
    public void onDestroy() {
        // The player is null when onCreate returned early after a failed load.
        if ( player != null ) {
            player.release();
        }
        super.onDestroy();
    }
}
