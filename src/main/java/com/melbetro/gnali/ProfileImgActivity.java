package com.melbetro.gnali;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import imaging.ImageDownloader;
import app.attributes.PacketManager;

/**
 * 친구 프로파일 이미지를 전체화면으로 출력하기 위한 액티비티
 */
public class ProfileImgActivity extends Activity {
	/** Application Context */
	public Context context = this;
	/**
	 * Both are created with the field initializers and loaded in onCreate.
	 */
	public ConfigStore config = new ConfigStore(this);
	public PacketManager packetManager = new PacketManager(this);
	public Handler handler = null;  // 핸들러(UI 쓰기를 위해 포그라운드에서 동작)
	public Dialog dialog = null;  // Progress Dialog Windows
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// AsyncTask 초기화
		AppUtils.init();
		
		// 기본구성 및 초기화
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)getApplicationContext()).crashHandler);
        
        // 레이아웃 기본설정 
		setContentView(R.layout.activity_profileimg);
		
		// XXX: Config 및 PacketManager 등 데이터모델 핸들러 생성하자
		int rc = config.loadAll();
		// If loading fails the screen stays open with no image.
		if(rc < 0) {
			Toast.makeText(this,
					getString(R.string.comm_err_config_load)+" ERR"+rc,
					Toast.LENGTH_SHORT).show();
			return;
		}
		rc = packetManager.load();
		if(rc < 0) {
			Toast.makeText(this,
					getString(R.string.comm_err_packetman_load)+" ERR"+rc,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// XXX: 화면 초기화설정 및 출력변수 재초기화 메서드 호출
		String imgfile = "";
		try {
			Intent intent = getIntent();
			if(intent != null) {
				Bundle bun = intent.getExtras();
				if(bun != null) {
					imgfile = bun.getString("PROFILE");
				}
			}
		} catch(Exception e) {}
		// A missing PROFILE extra shows the default image.
		if(imgfile == null) imgfile = "";
		
		// XXX: 프로파일 이미지 변경을 위해 UI 조작부터 시도하자
		/* 다운로드 완료시 진행 다이얼로그를 닫는 핸들러 */
		handler = new Handler(new Handler.Callback() {
			@Override
		    public boolean handleMessage(Message msg) {
				// Only the download-complete message closes the progress dialog, and only while
				// the activity is not finishing. All other messages are consumed and ignored.
				if(msg.what == ImageDownloader.MSG_COMPLETE) {
					try {
						if(!((Activity)context).isFinishing())
							if(dialog != null && dialog.isShowing())
								dialog.cancel();
					} catch(Exception e) {}
				}
				return true;
			}
		});

		// XXX: 사진이 캐시에 있거나 기본이미지이면 후속 쓰레드 생성없이 바로 그림 렌더링 처리하자 
		//     아닌 경우에는 이미지 다운로드 및 렌더링 처리를 위해 후속쓰레드 생성 
		if(!imgfile.equals("")) {
			// 파일이 존재시엔 그냥 읽어서 그림로딩하자.
			String full_imgfile = getExternalCacheDir().getAbsolutePath()+"/Profiles/"+imgfile;
			File file = new File(full_imgfile);
			if(file.exists()) {
				ImageView imgView = (ImageView)findViewById(R.id.img_profile);
				Bitmap bitmap = BitmapFactory.decodeFile(full_imgfile);
				imgView.setImageBitmap(bitmap);
				
			// 파일이 존재하지 않다면, 외곽링으로 ProgressBar 빙글빙글돌리면서 다운 시작하자
			} else {
	            ProgressBar proView = new ProgressBar(context, null,
	            		android.R.attr.progressBarStyle);
	            proView.getIndeterminateDrawable().setColorFilter(
	            		Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
	            dialog = new Dialog(context,R.style.NewDialog);
	            dialog.addContentView(proView, new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            // The spinner can be dismissed while the download keeps running.
	            dialog.setCancelable(true);
	            dialog.setCanceledOnTouchOutside(true);
	            dialog.show();
				
				// 프로파일이미지는 서버의 /profile/uploads/ 경로로부터 직접 다운로드
				String imei = imgfile.substring(0, imgfile.indexOf("_"));  // 평상시 프로파일 이미지 파일명: XXXXXXXXX_YYYYYYYY.jpg
				// The server subfolder is the last two characters of the name before "_":
				// "123456789_x.jpg" gives "89". A name with no "_", or with fewer than two
				// characters before it, throws StringIndexOutOfBoundsException.
				String folder = imei.substring(imei.length() - 2, imei.length());
				new ImageDownloader(context, handler,
						AppUtils.buildBaseUrl(config.svrIp,
								"")+"/profile/uploads/"+folder+"/"+imgfile,
						getExternalCacheDir().getAbsolutePath()+"/Profiles/"+imgfile,
						(ImageView)findViewById(R.id.img_profile)).start();
			}
		} else {
			// XXX: 기본이미지 렌더링 처리
			ImageView imgView = (ImageView)findViewById(R.id.img_profile);
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.profile_default_150dp);
			imgView.setImageBitmap(bitmap);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* Layout's size isn't changed */
		super.onConfigurationChanged(newConfig);
	}
}
