/*
 * Shows a Google Street View panorama at a spot passed in by the launching intent, full screen
 * with no title or action bar. onCreate reads the POSX and POSY extras into posX and posY, then
 * asks the layout's panorama fragment for its panorama asynchronously; once it is ready, gestures
 * and navigation are turned on and the view moves to that spot. The only click handled is the top
 * back button, which closes the screen.
 */
package com.melbetro.gnali;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;

//<< 파인드폰 위치정보 스트리트 뷰
public class GoogleStreetActivity extends AppCompatActivity implements View.OnClickListener {
    public          Context context = this;
    /**
     * Longitude, paired with posY as LatLng(posY, posX); both stay 0.0 when the intent has no
     * extras.
     */
    public          Double  posX = 0.0;         //경도
    public          Double  posY = 0.0;         //위도

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the looked-up back button, so clicks from any
        // other view do nothing.
        if (v == findViewById(R.id.top_btn_back)) { //상단의 돌아가기 버튼
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< onCreate 함수                                                                                  //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);

        // Setting the default uncaught exception handler affects every thread in the process, not
        // just this screen.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication)(getApplicationContext())).crashHandler);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window features must be requested before setContentView, so this call has to stay above
        // the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_google_streetview);

        //1.인텐드로 부터 좌표값을 가져온다.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Bundle.getDouble yields 0.0 for a missing key, so a half-filled intent
                    // leaves that axis at zero.
                    posX = bundle.getDouble("POSX");
                    posY = bundle.getDouble("POSY");
                }
            }
        } catch (Exception e) { }

        //2.상단의 돌아가기 버튼을 설정한다.
        findViewById(R.id.top_btn_back).setOnClickListener(this);

        //3.지도정보를 화면에 표시한다.
        SupportStreetViewPanoramaFragment streetView =
                (SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.frgm_streetview);
        // The callback runs once the panorama is ready, by which point posX and posY already hold
        // the intent values.
        streetView.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
                //스트리트 뷰
                streetViewPanorama.setPanningGesturesEnabled(true);
                streetViewPanorama.setStreetNamesEnabled(true);
                streetViewPanorama.setUserNavigationEnabled(true);

                // The 1000 passed to setPosition is a search radius in meters, so the nearest
                // panorama within 1 km of the point is shown.
                streetViewPanorama.setZoomGesturesEnabled(true);

                //위치 설정
                streetViewPanorama.setPosition(new LatLng(posY, posX), 1000);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //< onDestroy 함수                                                                                 //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
