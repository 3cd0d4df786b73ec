/*
 * Developer settings screen. onCreate loads the stored configuration and the packet definitions;
 * only when both load does it wire the buttons, toggles and radio group, restore their states and
 * render the cached profile thumbnail. loadProfile finds a thumbnail in the external cache
 * Profiles folder, decodes the shared mask and pin-background drawables into fields, and passes
 * the photo to makeSmallMarker and makeLargeMarker, which read those fields and so need
 * loadProfile to have filled them first. onClick routes taps to sound tests, model and density
 * readouts and cache deletion. Setting changes go through ConfigStore.upsertRows, and onDestroy
 * saves an edited model name before releasing the notification player.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;

import app.attributes.PacketManager;

import media.AlimPlayer;

import imaging.DisplayUtil;

public class DevelSetupActivity extends Activity implements OnClickListener {

    /**
     * Holds the activity itself so the anonymous listeners and media callbacks below can use it as
     * a Context.
     */
    public Context                  context             = this;         // 현재의 context


    // 사용자 설정값 등을 관리하는 클래스 객체
    public ConfigStore              config              = new ConfigStore(this);
    // 패킷 생성/해석 전용 클래스 객체
    public PacketManager            packetManager       = new PacketManager(this);
    /**
     * Assigned only in onCreate's success branch and stays null when the configuration or packet
     * load fails.
     */
    public AudioManager             audioManager        = null;                     // 미디어 사운드 출력 관련 처리
    /**
     * Created in the same success branch as audioManager; onDestroy checks it for null because a
     * failed load leaves it unset.
     */
    private AlimPlayer              alimPlayer          = null;                     // 알림 사운드 출력 공통 util 객체
    /**
     * Points at the player from the latest media tap; that player's own completion or error
     * callback releases it and clears this field only if it still points at that player.
     */
    private MediaPlayer             mediaPlayer         = null;                     // 미디어 사운드 출력용 객체
    private ImageView               ringtoneButton      = null;                     // 벨록 출력 버튼
    private ImageView               mediaButton         = null;                     // 미디어 사운드 출력 버튼
    /**
     * Handed to AlimPlayer.play on each notification-sound tap.
     */
    private ImageView               alimButton          = null;                     // 알림 사운드 출력 버튼

    /**
     * These bitmaps are decoded from drawables in loadProfile only after a thumbnail is found;
     * until then they are null, and the marker builders read them directly.
     */
    private Bitmap                  profileAlphaBitmap  = null;
    private Bitmap                  profileMaskBitmap   = null;
    /**
     * Mask used only by makeLargeMarker, while profileMaskBitmap serves makeSmallMarker.
     */
    private Bitmap                  profileMask70Bitmap = null;
    private Bitmap                  pinBackgroundBitmap = null;
    /**
     * Selected-state pin background, drawn only by makeLargeMarker.
     */
    private Bitmap                  pinSelectedBackgroundBitmap = null;


    /*******************************************************************************
    *  Function : makeSmallMarker
    *  Desc     : Profile circle Bitmap으로 적당한 크기의 Google Map용 Marker bitmap 생성
    *  Param    :
    *      - profileBitmap     Bitmap              원본 Profile circle bitmap
    *  Return   : Marker로 사용할 수 있는 Map Bitmap
    *******************************************************************************/
    public Bitmap makeSmallMarker(Bitmap profileBitmap) {

        Bitmap markerBitmap = null;             // 리턴할 마커 비트맵

        // Worked sizes at a density where dpToPx doubles: 62dp gives 124px wide, plus 18px gives
        // 142px tall, and the inset is 12px.
        int markerBitmapWidth = DisplayUtil.dpToPx(context, 62);
        int markerBitmapHeight = markerBitmapWidth + DisplayUtil.dpToPx(context, 9);
        int width = DisplayUtil.dpToPx(context, 6);

        // ARGB_8888 starts fully transparent, so any area left unpainted stays see-through on the
        // map.
        markerBitmap = Bitmap.createBitmap(markerBitmapWidth, markerBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerBitmap);

        // Extract Circle Bitmap from Profile first
        Bitmap faceBitmap = profileBitmap;
        int profileSize = 0;
        int srcX = 0;
        int srcY = 0;

        // A non-square photo is first cropped to a centred square. For example, 300×200 gives
        // profileSize 200 and srcX (300-200)/2 = 50, keeping columns 50 to 249.
        if (faceBitmap.getWidth() != faceBitmap.getHeight()) {      // Width와 Height가 서로 다르면..
            if (faceBitmap.getWidth() > faceBitmap.getHeight()) {              // Horizen type
                profileSize = faceBitmap.getHeight();
                srcX = (faceBitmap.getWidth() - faceBitmap.getHeight()) / 2;    // 2는 가로,세로 중앙값..
            } else {                                                        // Vertical type
                profileSize = faceBitmap.getWidth();
                srcY = (faceBitmap.getHeight() - faceBitmap.getWidth()) / 2;    // 2는 가로,세로 중앙값..
            }

            // The crop is cut from the original profileBitmap using the offset computed above; a
            // photo that is already square skips this and is used as it is.
            faceBitmap = Bitmap.createBitmap(profileBitmap, srcX, srcY, profileSize, profileSize);
        }

        int origProfileSize = faceBitmap.getWidth();
        // The face square is the marker width less the inset on both sides, so 124 - 2×12 = 100px
        // in the example above.
        int newProfileSize  = markerBitmapWidth - (width * 2);

        // Scaling is skipped when the square already matches, which avoids an extra bitmap
        // allocation.
        if (origProfileSize != newProfileSize || faceBitmap.getHeight() != newProfileSize) {
            // Create profile bitmap as new size
            faceBitmap = Bitmap.createScaledBitmap(faceBitmap, newProfileSize, newProfileSize, true);
        }

        // Drawn at (inset, inset), so the face sits centred horizontally with the extra height
        // left below it.
        canvas.drawBitmap(faceBitmap, width, width, null);


        // Put mask
        Bitmap maskBitmap = profileMaskBitmap;

        // The mask is scaled to the same square as the face so that its alpha lines up with the
        // face pixel for pixel.
        if (maskBitmap.getWidth() != newProfileSize || maskBitmap.getHeight() != newProfileSize) {
            // Create mask bitmap as new size
            maskBitmap = Bitmap.createScaledBitmap(maskBitmap, newProfileSize, newProfileSize, true);
        }

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With DST_IN, the pixels already on the canvas are kept only where the mask is opaque,
        // and they take on the mask's alpha. This trims the square face to the mask's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The mask must use the same offset as the face; with any other offset, the trimming would
        // not match the face.
        canvas.drawBitmap(maskBitmap, width, width, paint);


        // Put BG
        Bitmap pinBgBitmap = pinBackgroundBitmap;
        // The background is stretched to the whole marker, including the extra bottom strip, so it
        // covers the full 124×142 in the example.
        if (pinBgBitmap.getWidth() != markerBitmapWidth || pinBgBitmap.getHeight() != markerBitmapHeight) {
            pinBgBitmap = Bitmap.createScaledBitmap(pinBgBitmap, markerBitmapWidth, markerBitmapHeight, true);
        }
        // Drawn last with default blending, so it lies over the masked face and any opaque part of
        // it hides the face beneath.
        canvas.drawBitmap(pinBgBitmap, 0, 0, null);

        return markerBitmap;
    }


    /*******************************************************************************
    *  Function : makeLargeMarker
    *  Desc     : Profile circle Bitmap으로 GPS-Off 상태등에서 사용할 Google Map용 Marker bitmap을 생성
    *  Param    :
    *      - profileBitmap     Bitmap              원본 Profile circle bitmap
    *  Return   : Marker로 사용할 수 있는 Map Bitmap
    *******************************************************************************/
    public Bitmap makeLargeMarker(Bitmap profileBitmap) {

        Bitmap markerBitmap = null;             // 리턴할 마커 비트맵

        // Same steps as makeSmallMarker at a larger size. Where dpToPx doubles, 86dp gives 172px
        // wide, 172 + 26 = 198px tall, a 16px inset and a 140px face square.
        int markerBitmapWidth = DisplayUtil.dpToPx(context, 86);
        int markerBitmapHeight = markerBitmapWidth + DisplayUtil.dpToPx(context, 13);
        int width = DisplayUtil.dpToPx(context, 8);

        markerBitmap = Bitmap.createBitmap(markerBitmapWidth, markerBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerBitmap);

        // Extract Circle Bitmap from Profile first
        Bitmap faceBitmap = profileBitmap;
        int profileSize = 0;
        int srcX = 0;
        int srcY = 0;

        // Same centred-square crop as in makeSmallMarker; for example, a 200×320 portrait gives
        // srcY (320-200)/2 = 60.
        if (faceBitmap.getWidth() != faceBitmap.getHeight()) {      // Width와 Height가 서로 다르면..
            if (faceBitmap.getWidth() > faceBitmap.getHeight()) {              // Horizen type
                profileSize = faceBitmap.getHeight();
                srcX = (faceBitmap.getWidth() - faceBitmap.getHeight()) / 2;    // 2는 가로,세로 중앙값..
            } else {                                                        // Vertical type
                profileSize = faceBitmap.getWidth();
                srcY = (faceBitmap.getHeight() - faceBitmap.getWidth()) / 2;    // 2는 가로,세로 중앙값..
            }

            faceBitmap = Bitmap.createBitmap(profileBitmap, srcX, srcY, profileSize, profileSize);
        }

        int origProfileSize = faceBitmap.getWidth();
        // 172 - 2×16 = 140px in the doubled-density example.
        int newProfileSize  = markerBitmapWidth - (width * 2);

        if (origProfileSize != newProfileSize || faceBitmap.getHeight() != newProfileSize) {
            // Create profile bitmap as new size
            faceBitmap = Bitmap.createScaledBitmap(faceBitmap, newProfileSize, newProfileSize, true);
        }

        canvas.drawBitmap(faceBitmap, width, width, null);


        // Put mask
        Bitmap maskBitmap = profileMask70Bitmap;

        if (maskBitmap.getWidth() != newProfileSize || maskBitmap.getHeight() != newProfileSize) {
            // Create mask bitmap as new size
            maskBitmap = Bitmap.createScaledBitmap(maskBitmap, newProfileSize, newProfileSize, true);
        }

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN trims the face to the mask's shape, as in the small marker.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(maskBitmap, width, width, paint);


        // Put Selected BG

        Bitmap pinBgBitmap = pinSelectedBackgroundBitmap;
        // The selected-state background replaces the normal one and is likewise stretched to the
        // full marker size.
        if (pinBgBitmap.getWidth() != markerBitmapWidth || pinBgBitmap.getHeight() != markerBitmapHeight) {
            pinBgBitmap = Bitmap.createScaledBitmap(pinBgBitmap, markerBitmapWidth, markerBitmapHeight, true);
        }
        canvas.drawBitmap(pinBgBitmap, 0, 0, null);

        return markerBitmap;
    }


    /*******************************************************************************
    *  Function : loadProfile
    *  Desc     : Profile parsing
    *  Param    : none
    *  Return   : none
    *******************************************************************************/
    public void loadProfile() {

        File[] profileFileArr;
        int profileIdx = -1;

        Bitmap profileBitmap;
        Bitmap resultBitmap;
        TextView textView;

        // Same cache folder that onCreate counts and the delete button empties.
        String profilePath = getExternalCacheDir().getAbsolutePath() + "/Profiles";

        File profileDir  = new File(profilePath);
        profileFileArr = profileDir.listFiles();
        
        // The folder is scanned only when it lists at least two entries, so a folder holding a
        // single file is treated as having no thumbnail.
        if (profileFileArr != null && profileFileArr.length > 1) {        // 2개 이상일 경우만 검사함
            for(int idx = 0; idx < profileFileArr.length; idx++) {
                // Takes the first name containing "_t_", in whatever order listFiles returns, and
                // stops there.
                if(profileFileArr[idx].getName().contains("_t_")) {        // Cache파일명에 "_t_"가 포함되어 있으면.. 썸네일만 파싱함
                    profileIdx = idx;
                    break;
                }
            }
        }
            
        // Returning here leaves all five bitmap fields null, so the marker builders must not be
        // called on this path.
        if(profileIdx == -1) return;        // 썸네일 캐쉬파일이 없으면.. 종료함..

        // The drawables are decoded only after a thumbnail is found, and before the marker
        // builders that read them.
        profileAlphaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_alpha_50dp);
        profileMaskBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.profile_mask_50dp);
        profileMask70Bitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.profile_mask_70dp);
        pinBackgroundBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.monmap_pin_bg);
        pinSelectedBackgroundBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.monmap_pin_bg_sel);

        // Profile source original
        profileBitmap = BitmapFactory.decodeFile(profilePath + "/" + profileFileArr[profileIdx].getName());

        textView = (TextView) findViewById(R.id.tv_profile_info);
        // Shows the file name with the source size, for example "name\n(300×200)".
        textView.setText(profileFileArr[profileIdx].getName()+"\n"
                        +"("+profileBitmap.getWidth()+"×"+profileBitmap.getHeight()+")");

        // Profile for 50dp
        resultBitmap = DisplayUtil.makeMaskedBitmap(profileBitmap, profileAlphaBitmap, profileMaskBitmap,DisplayUtil.dpToPx(this, 50));
        // The 50dp result is built by DisplayUtil from the alpha and mask drawables; its pixel
        // size is printed beside the image.
        ImageView iv = (ImageView) findViewById(R.id.img_profile);
        textView = (TextView) findViewById(R.id.tv_size_profile);
        iv.setImageBitmap(resultBitmap);
        textView.setText(resultBitmap.getWidth()+"\n×"+resultBitmap.getHeight());

        // Small Profile for Android Map Marker
        resultBitmap = makeSmallMarker(profileBitmap);
        // The small marker and its size go into the first marker slot.
        iv = (ImageView) findViewById(R.id.img_marker1);
        textView = (TextView) findViewById(R.id.tv_size_marker1);
        iv.setImageBitmap(resultBitmap);
        textView.setText(resultBitmap.getWidth()+"\n×"+resultBitmap.getHeight());

        // Large Profile for Android Map GPS-Off status Marker
        resultBitmap = makeLargeMarker(profileBitmap);
        // The large marker and its size go into the second marker slot.
        iv = (ImageView) findViewById(R.id.img_marker2);
        textView = (TextView) findViewById(R.id.tv_size_marker2);
        iv.setImageBitmap(resultBitmap);
        textView.setText(resultBitmap.getWidth()+"\n×"+resultBitmap.getHeight());
    }


    /*******************************************************************************
     *  Function : onClick
     *  Desc     : Called when the user taps the button
     *  Param    :
     *      - view      View            : 선택된 View 객체
     *  Return   : void
     *******************************************************************************/
     @Override
     public void onClick(View view) {

         // Back Key press
         if (view == findViewById(R.id.ico_back)) {
             // The back icon closes the screen; onDestroy then saves the model field.
             finish();


         // Ringtone Play================================
         } else if(view == findViewById(R.id.btn_play_start_ringtone)) {
             // Plays the device's default ringtone through the application context; nothing here
             // keeps a reference to stop it.
             Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
             ringtone.play();


         // Media Play================================
         } else if(view == findViewById(R.id.btn_play_start_media)) {

             // A new player is made per tap. It is released in whichever of its own completion or
             // error callbacks fires, and the field cleared if it still holds that player.
             mediaPlayer = new MediaPlayer();
             // Assets are packed in the APK, so the file is passed as a descriptor with its offset
             // and length. Any failure here is swallowed, and setup continues with the next lines.
             try {
                 AssetFileDescriptor afd = context.getAssets().openFd("audio/alim_arrive.mp3");
                 mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                 afd.close();

             } catch (Exception ex) {
             }
             mediaPlayer.setVolume(1.0f, 1.0f);
             mediaPlayer.setLooping(false);

             // Playback begins only when asynchronous preparation, started by prepareAsync at the
             // end of this branch, reports ready; this listener must therefore be set before that
             // call.
             mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                 // 오디오 파일 Prepare가 완료되었으면.. 리스너
                 public void onPrepared(MediaPlayer mp) {
                     mp.start();        // 이때 부터 파일 재생
                 }
             });

             mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                 // 오디오 파일 플레이가 완료되었으면.. 리스너
                 public void onCompletion(MediaPlayer mp) {
                     // Stops the player if it is still playing before releasing it.
                     if (mp.isPlaying()) {
                         mp.stop();
                     }
                     mp.release();
                     // A newer tap may already have replaced the field, so only the matching
                     // player clears it.
                     if (mediaPlayer == mp) mediaPlayer = null;
                 }
             });

             mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                 public boolean onError(MediaPlayer mp, int what, int extra) {
                     // Shows a short failure toast, then tears the player down as the completion
                     // callback does.
                     Toast.makeText(context, context.getString(R.string.utils_audio_fail), Toast.LENGTH_SHORT).show();
                     if (mp.isPlaying()) {
                         mp.stop();
                     }
                     mp.release();
                     if (mediaPlayer == mp) mediaPlayer = null;
                     // Returning true marks the error as handled, so MediaPlayer does not call the
                     // completion listener as well and the player is released only once.
                     return true;
                 }
             });

             // Returns at once; the prepared, completion and error listeners above drive the rest.
             mediaPlayer.prepareAsync();


         // Alim Play================================
         } else if(view == findViewById(R.id.btn_play_start_alim)) {

             // Plays the same asset as the media test, through AlimPlayer, with the configured
             // notification volume type and the alim button.
             alimPlayer.play("audio/alim_arrive.mp3", config.alimVolType, (byte) -1, alimButton, null, true);


         // Model get================================
         } else if(view == findViewById(R.id.txt_btn_model)) {
             EditText edit = (EditText) findViewById(R.id.edit_model);
             // Fills the field with the device's model string; onDestroy stores it if it differs
             // from the saved model.
             edit.setText(android.os.Build.MODEL);


         // DP(DP rate Calculating)================================
         } else if(view == findViewById(R.id.txt_btn_dp)) {

             EditText edit = (EditText) findViewById(R.id.edit_dp);
             String strDpUnit = edit.getText().toString().trim();
             // An empty or blank field does nothing.
             if( strDpUnit.equals("") ) {
                 return;
             }

             // A decimal or too large a number is ignored like an empty field.
             int iDpUnit;
             try { iDpUnit = Integer.parseInt(strDpUnit); } catch (NumberFormatException e) { return; }

             // dp to px [(px = dp * (dpi / 160))
             int pxDpUnit = DisplayUtil.dpToPx(context, iDpUnit);

             // The result area is made visible on the first successful calculation.
             TextView textView = (TextView) findViewById(R.id.txt_result_dp);
             textView.setVisibility(View.VISIBLE);


             // default - mdpi
             String strResult = iDpUnit + "dp = " + pxDpUnit + "px";
             strResult += "\n------------------------";
             strResult += "\n" + pxDpUnit + "px = " + iDpUnit + "px in mdpi";
             // The cast truncates, so 15dp shows 22px for hdpi.
             strResult += "\n" + pxDpUnit + "px = " + (int) (1.5 * iDpUnit) + "px in hdpi";
             strResult += "\n" + pxDpUnit + "px = " + (2 * iDpUnit) + "px in xhdpi";
             strResult += "\n" + pxDpUnit + "px = " + (3 * iDpUnit) + "px in xxhdpi";
             strResult += "\n" + pxDpUnit + "px = " + (4 * iDpUnit) + "px in xxxhdpi";

             // Get size and density
             Point screenSize = new Point();
             getWindowManager().getDefaultDisplay().getSize(screenSize);
             DisplayMetrics display = new DisplayMetrics();
             getWindowManager().getDefaultDisplay().getMetrics(display);

             // Buckets by upper bound; for example, 420 dpi is above xhdpi (320) and at most
             // xxhdpi (480), so it shows "xxhdpi".
             int density = display.densityDpi;
             String densitystr = null;
             if (density <= DisplayMetrics.DENSITY_MEDIUM) {
                 densitystr = "mdpi";
             }
             else if (density <= DisplayMetrics.DENSITY_HIGH) {
                 densitystr = "hdpi";
             }
             else if (density <= DisplayMetrics.DENSITY_XHIGH) {
                 densitystr = "xhdpi";
             }
             else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
                 densitystr = "xxhdpi";
             }
             else if (density <= DisplayMetrics.DENSITY_XXXHIGH) {
                 // A density above xxxhdpi leaves densitystr null, which the concatenation below
                 // prints as "null".
                 densitystr = "xxxhdpi";
             }

             strResult += "\n------------------------";
             strResult += "\nDPI = " + display.densityDpi + "(" + densitystr + ")";
             // The status and navigation bar heights are looked up through AppUtils by system
             // dimension name; the action bar and soft navigation bar values come from their own
             // AppUtils helpers.
             strResult += "\nStatusBar     = " + AppUtils.getSystemDimension(this, "status_bar_height") + "px";
             strResult += "\nActionBar     = " + AppUtils.getActionBarHeight(this) + "px";
             strResult += "\nNavigationBar = " + AppUtils.getSystemDimension(this, "navigation_bar_height") + "px";
             strResult += "\nSoftNavigationBar = " + AppUtils.getSoftNavigationBarHeight(this) + "px";
             DisplayMetrics realMetrics = new DisplayMetrics();
             // getRealMetrics reports the full physical display, including areas taken by system
             // decorations, for comparison with the application metrics below.
             getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
             strResult += "\nRealMetrics = " + realMetrics.heightPixels + "px" + "(" + realMetrics.ydpi + "), " + realMetrics.widthPixels + "px" + "(" + realMetrics.xdpi + ")";

             // Metrics from the application's resources; these can be smaller than the real
             // metrics above.
             Resources resource = getApplicationContext().getResources();
             DisplayMetrics metrics = resource.getDisplayMetrics();
             strResult += "\nDisplayMetrics = " + metrics.heightPixels + "px" + "(" + metrics.ydpi + "), " + metrics.widthPixels + "px" + "(" + metrics.xdpi + ")";
             textView.setText(strResult);


         // Delete cached profile files================================
         } else if(view == findViewById(R.id.txt_btn_delprofile)) {
             // Deletes from the same Profiles folder that loadProfile reads.
             String profilePath = getExternalCacheDir().getAbsolutePath() + "/Profiles";

             File profileDir = new File(profilePath);
             File[] profileFileArr = profileDir.listFiles();
             // Files are deleted only when at least two are listed, the same threshold loadProfile
             // uses. Each delete's result is ignored.
             if (profileFileArr != null && profileFileArr.length > 1) {
                 for (int idx = 0; idx < profileFileArr.length; idx++) {
                     profileFileArr[idx].delete();
                 }
             }

             // 캐쉬 되어있는 프로파일 갯수
             profileDir = new File(profilePath);
             // Lists the folder again so the count shows what actually remains; a missing folder
             // counts as 0.
             profileFileArr = profileDir.listFiles();
             TextView textView = (TextView) findViewById(R.id.tv_cntprofile);
             textView.setText(Integer.toString(profileFileArr != null ? profileFileArr.length : 0));
         }
     }


    /*******************************************************************************
     *  Function : onConfigurationChanged
     *  Desc     : Called when orientation changed
     *  Param    : Configuration newConfig
     *  Return   : void
     *******************************************************************************/
     @Override
     public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
     }


    /*******************************************************************************
     *  Function : onCreate
     *  Desc     : Called when this activity is created
     *  Param    :
     *      - savedInstanceState  Bundle   : Saved data
     *  Return   : void
     *******************************************************************************/
     @Override
     protected void onCreate(Bundle savedInstanceState) {

         // Runs before everything else, including super.onCreate.
         AppUtils.init();

         super.onCreate(savedInstanceState);
         // Installs the application's crash handler for every thread; the cast requires the
         // application class to be GNaliApplication.
         Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);

         // A window feature must be requested before setContentView, so these two lines cannot
         // swap.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.activity_devel_setup);

         int errCode;

         // The configuration loads first. The packet definitions load only if it succeeds, and the
         // screen is wired only if both succeed; on either failure the controls get no listeners.
         if((errCode = config.loadAll()) < 0) {

             Toast.makeText(this,
                     getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();

         } else if ((errCode = packetManager.load()) < 0) {

             // Unlike the configuration error, this toast appends the negative code, for example "
             // ERR-2".
             Toast.makeText(this,
                     getString(R.string.comm_err_packetman_load) + " ERR" + errCode, Toast.LENGTH_SHORT).show();

         } else {

             // These are only reached after both loads succeed.
             audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
             alimPlayer = new AlimPlayer(context);

             findViewById(R.id.ico_back).setOnClickListener(this);

             findViewById(R.id.txt_btn_model).setOnClickListener(this);

             findViewById(R.id.txt_btn_dp).setOnClickListener(this);

             findViewById(R.id.txt_btn_delprofile).setOnClickListener(this);

             ringtoneButton = (ImageView) findViewById(R.id.btn_play_start_ringtone);
             ringtoneButton.setOnClickListener(this);

             mediaButton = (ImageView) findViewById(R.id.btn_play_start_media);
             mediaButton.setOnClickListener(this);

             alimButton = (ImageView) findViewById(R.id.btn_play_start_alim);
             alimButton.setOnClickListener(this);

             ToggleButton debugToggle = (ToggleButton) findViewById(R.id.tgg_debug);
             debugToggle.setOnClickListener(new OnClickListener() {
                 @Override
                 public void onClick(View v) {

                     // Updates the in-memory flag before saving, so the field keeps the new value
                     // even if the save fails.
                     config.debugYn = (debugToggle.isChecked()) ? "Y" : "N";

                     // A result of 0 or below from upsertRows counts as a failed save.
                     if (config.upsertRows(new String[]{"DEBUGYN"}, new String[]{config.debugYn}) <= 0) {

                         Toast.makeText(context,
                                 getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                     }
                 }
             });

             ToggleButton testServerToggle = (ToggleButton) findViewById(R.id.tgg_test_server);
             testServerToggle.setOnClickListener(new OnClickListener() {
                 @Override
                 public void onClick(View v) {

                     // The toggle chooses between two host and port pairs, and both values are
                     // saved together in one upsertRows call.
                     config.svrIp   = (testServerToggle.isChecked()) ? "test.server.example" : "lbs.server.example";
                     config.svrPort = (short)((testServerToggle.isChecked()) ? 19700 : 9700);

                     if (config.upsertRows(new String[]{"SVRIP", "SVRPORT"},
                             new String[]{config.svrIp, Short.toString(config.svrPort)}) <= 0) {

                         Toast.makeText(context,
                                 getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                     }
                 }
             });


             final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_paytype);
             radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                 @Override
                 public void onCheckedChanged(RadioGroup group, int checkedId) {

                     // An unknown id leaves payType unchanged, but the current value is still
                     // written back.
                     if(checkedId == R.id.radio_paytype_1) {
                         config.payType = (byte)1;
                     } else if(checkedId == R.id.radio_paytype_2) {
                         config.payType = (byte)2;
                     } else if(checkedId == R.id.radio_paytype_3) {
                         config.payType = (byte)3;
                     }

                     if (config.upsertRows(new String[]{"PAYTYPE"},
                                             new String[]{Byte.toString(config.payType)}) <= 0) {

                         Toast.makeText(context,
                                 getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
                     }
                 }

             });

             // The click listener is set before this restore, but setChecked does not fire an
             // OnClickListener, so restoring the toggles saves nothing.
             if(config.debugYn.equals("Y")) {
                 debugToggle.setChecked(true);
             }
             if(config.svrIp.equals("test.server.example")) {
                 testServerToggle.setChecked(true);
             }
             // RadioGroup.check does fire onCheckedChanged, so restoring a pay type of 1 to 3
             // rewrites the same PAYTYPE value; any other value leaves the group unchecked.
             if(config.payType == 1) {
                 radioGroup.check(R.id.radio_paytype_1);
             } else if(config.payType == 2) {
                 radioGroup.check(R.id.radio_paytype_2);
             } else if(config.payType == 3) {
                 radioGroup.check(R.id.radio_paytype_3);
             }

             // Shows the saved model; edits are persisted only in onDestroy.
             EditText edit = (EditText) findViewById(R.id.edit_model);
             edit.setText(config.model);


             // 캐쉬 되어있는 프로파일 갯수
             String profilePath = getExternalCacheDir().getAbsolutePath() + "/Profiles";
             // Counts every entry in the cache folder; a missing folder shows 0.
             File profileDir = new File(profilePath);
             File[] profileFileArr = profileDir.listFiles();

             if(profileFileArr != null) {
                 TextView textView = (TextView) findViewById(R.id.tv_cntprofile);
                 textView.setText(Integer.toString(profileFileArr.length));
             } else {
                 TextView textView = (TextView) findViewById(R.id.tv_cntprofile);
                 textView.setText(Integer.toString(0));
             }


             // Runs last, after the controls and the count are in place.
             loadProfile();

         }
     }

    /*******************************************************************************
     *  Function : onDestroy
     *  Desc     : Called when this activity is destroyed
     *  Param    : none
     *  Return   : void
     *******************************************************************************/
     @Override
     public void onDestroy() {

         // Reads the field even when onCreate's loads failed, since setContentView has already
         // created the view.
         String str = ((EditText) findViewById(R.id.edit_model)).getText().toString().trim();
         // Compares the trimmed text, so edits that only add surrounding spaces are not saved.
         if (!str.equals(config.model)) {

             config.model = str;

             // A failed save keeps the new model in memory and only shows a toast.
             if (config.upsertRows(new String[]{"MODEL"}, new String[]{config.model}) <= 0) {

                 Toast.makeText(context,
                         getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
             }
         }

         //--------------- 메모리 해제 ---------------//
         if(alimPlayer != null) {
             // Null when onCreate's loads failed, hence the check.
             alimPlayer.release();
         }

         super.onDestroy();
     }
}
