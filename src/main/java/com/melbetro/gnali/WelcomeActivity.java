/*
 * Shows a three-page swipeable introduction before the user moves on to Agree2Activity. onCreate
 * first loads stored configuration and packet data and stops with a toast if either load fails;
 * otherwise it wires a ViewPager2 whose page-change callback rewrites the title text and
 * action-button style for each page. The action button advances one page, or on the last page
 * starts Agree2Activity and finishes; Back steps one page back. Twenty taps on the image open a
 * dialog that switches the stored server host and port. Padding is recomputed at creation and on
 * each configuration change.
 */
package com.melbetro.gnali;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import me.relex.circleindicator.CircleIndicator3;

import imaging.DisplayUtil;

import ui.MessageDialog;

import app.attributes.PacketManager;

public class WelcomeActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Assigned only in onCreate after both loads succeed, so it stays null if onCreate returns
     * early, which is why onKeyDown checks it.
     */
    private ViewPager2 viewPager;
    public MessageDialog dialog = null;
    /**
     * Holds the activity itself so the anonymous listeners below can reach it, since inside them
     * this means the listener.
     */
    public Context context = this;
    /**
     * Built at instance creation but not loaded until onCreate calls loadAll().
     */
    public ConfigStore dataStore = new ConfigStore(this);
    public PacketManager packetManager = new PacketManager(this);

    private static class IntroPagerAdapter extends FragmentStateAdapter {
        public IntroPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            if(position == 0) {
                return new IntroPageOne();
            } else if(position == 1) {
                return new IntroPageTwo();
            } else if(position == 2) {
                return new IntroPageThree();
            }

            return  null;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }
    /**
     * Counts taps on card_img and is never reset, so the server dialog opens only on exactly the
     * twentieth tap and not on later ones.
     */
    public int clickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();

        super.onCreate(savedInstanceState);
        // Routes uncaught exceptions on every thread to the application's crashHandler; the cast
        // requires the application class to be GNaliApplication.
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) this.getApplicationContext()).crashHandler);

        // Lets the window extend under the system bars, which is why applyWindowPadding() adds
        // navigation-bar-sized padding.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_welcome);

        applyWindowPadding();

        logWelcome("onCreated() called...");

        int iResult = 0;
        // A negative return means failure; the code is appended to the message, e.g. "... ERR-2",
        // and onCreate returns with the pager and listeners never set up.
        if((iResult = dataStore.loadAll()) < 0) {
            Toast.makeText(this, getString(R.string.errE3) + " ERR" + iResult, Toast.LENGTH_SHORT).show();
            return;
        }

        if((iResult = packetManager.load()) < 0) {
            Toast.makeText(this, getString(R.string.errE7) + " ERR" + iResult, Toast.LENGTH_SHORT).show();
            return;
        }

        String act = "";
        try {

            Intent intent = getIntent();
            if(intent != null) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    act = extras.getString("AUTOACT");
                }
            }
        } catch (Exception e) {
            act = "";
        }

        // getString() returns null when the key is absent, so this keeps the equals() call below
        // from throwing.
        if(act == null) act = "";

        IntroPagerAdapter adapter = new IntroPagerAdapter(this);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                logWelcome("뷰페이지 바뀜 : POS " + position);
                TextView tv = findViewById(R.id.btn_welcome_title);
                TextView btn = findViewById(R.id.btn_act);

                // Pages 0 and 1 share the "next" label, black text and the plain circle
                // background; page 2 switches to the "go" label, white text and the ok background.
                if (position == 0) {
                    tv.setText(AppUtils.fromHtml(getString(R.string.str_text_first_welcome)));
                    btn.setText(getString(R.string.btn_next_act));
                    btn.setTextColor(Color.parseColor("#000000"));
                    btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.nali_button_circle, null));

                } else if (position == 1) {
                    tv.setText(AppUtils.fromHtml(getString(R.string.str_text_second_welcome)));
                    btn.setText(getString(R.string.btn_next_act));
                    btn.setTextColor(Color.parseColor("#000000"));
                    btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.nali_button_circle, null));
                } else if (position == 2) {
                    tv.setText(AppUtils.fromHtml(getString(R.string.str_text_last_welcome)));
                    btn.setText(getString(R.string.btn_next_go));
                    btn.setTextColor(Color.parseColor("#FFFFFF"));
                    btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ok_button_circle, null));
                }
            }
        });

        CircleIndicator3 indicator = findViewById(R.id.indi_welcome);
        indicator.setViewPager(viewPager);

        findViewById(R.id.card_img).setOnClickListener(this);
        findViewById(R.id.btn_act).setOnClickListener(this);

        // AUTOACT가 SHOWLASTPAGE이면 마지막 페이지부터 보여줌
        if(act.equals("SHOWLASTPAGE")) {
            // With three pages this is index 2; false jumps there without the scroll animation.
            int iLastPage = viewPager.getAdapter().getItemCount() - 1;
            viewPager.setCurrentItem(iLastPage, false);
        }

    }


    public void applyWindowPadding() {
        // Reads the system-wide configuration rather than the activity's. Portrait or tablet: 35
        // dp above the image and navigation-bar height below the buttons; landscape phone: no
        // image padding and navigation-bar height on the right of the buttons instead.
        if(Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || AppUtils.isTablet(this)) {
            findViewById(R.id.card_img).setPadding(0, DisplayUtil.dpToPx(this, 35), 0, 0);
            findViewById(R.id.layout_welcome_button).setPadding(0, 0, 0, AppUtils.getNavigationBarHeight(this));
        } else {
            findViewById(R.id.card_img).setPadding(0, 0, 0, 0);
            findViewById(R.id.layout_welcome_button).setPadding(0, 0, AppUtils.getNavigationBarHeight(this), 0);
        }
    }

    public void logWelcome(String str) {
        // Tags every entry with the "[WELCOME]" prefix before handing it to the application's
        // writeLog().
        GNaliApplication application = (GNaliApplication)context.getApplicationContext();
        application.writeLog("[WELCOME]" + str);
    }


    @Override
    public void onClick(View v) {
        // Identifies the clicked view by reference against a fresh lookup of each id.
        if(v == findViewById(R.id.card_img)) {
            clickCount++;

            // 이미지를 20번 누르면 접속 서버 전환 대화상자를 띄움
            if(clickCount == 20) {
                dialog = new MessageDialog(this);
                dialog.setTitle(getString(R.string.str_chkserver_haracter));
                // The message and the positive label both depend on whether the current host is
                // the test host, so the positive button always offers the other host.
                dialog.setMessage(getString(dataStore.svrIp.equals("test.server.example") ? R.string.str_chkserver_message_test : R.string.str_chkserver_message_service));
                dialog.setNegativeButton(getString(R.string.str_chkserver_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setPositiveButton(getString(dataStore.svrIp.equals("test.server.example") ? R.string.str_chkserver_service : R.string.str_chkserver_test), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Host and port are toggled separately: port 19700 becomes 9700, and any
                        // other port becomes 19700.
                        dataStore.svrIp = (dataStore.svrIp.equals("test.server.example") ? "lbs.server.example" : "test.server.example");
                    dataStore.svrPort = (short)(dataStore.svrPort == 19700 ? 9700 : 19700);

                        // The in-memory values are already changed before this write, so a result
                        // of zero or less only shows the errD4 toast and leaves them switched.
                        if(dataStore.upsertRows(
                                new String[]{"SVRIP", "SVRPORT"},
                                new String[]{dataStore.svrIp, Short.toString(dataStore.svrPort)}) <= 0) {
                            Toast.makeText(context, getString(R.string.errD4), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.show();
            }
        }

        else if(v == findViewById(R.id.btn_act)) {
            logWelcome("다음 버튼 클릭 : 현재 POS " + viewPager.getCurrentItem());
            // On the last page the button leaves for Agree2Activity. finish() removes this screen,
            // so Back does not return to the intro.
            if(viewPager.getCurrentItem() == (viewPager.getAdapter().getItemCount() - 1)){
                Intent next = new Intent(this, Agree2Activity.class);
                startActivity(next);
                overridePendingTransition(R.anim.nali_anim_start_page, R.anim.nali_anim_end_page);
                finish();
            } else {
                // The single-argument setCurrentItem() scrolls smoothly to the next page, and the
                // page-change callback then restyles the button.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation may have changed, so the portrait or landscape padding rules are applied
        // again.
        applyWindowPadding();
    }

    @Override
    protected void onStop() {
        // Flushes buffered log output on each stop, passing the stored debug flag.
        AppUtils.flushLog(context, dataStore.debugYn);
        super.onStop();
    }

    // 백 키를 누르면 첫 페이지가 아닐 때 이전 페이지로 이동
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first page, or if the pager was never set up, the key falls through to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK
                && viewPager != null && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
