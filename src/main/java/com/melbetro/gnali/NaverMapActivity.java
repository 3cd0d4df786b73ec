package com.melbetro.gnali;

import android.app.Activity;

public class NaverMapActivity extends Activity {
}
