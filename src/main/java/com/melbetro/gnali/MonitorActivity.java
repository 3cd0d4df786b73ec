package com.melbetro.gnali;

import android.app.Activity;

public class MonitorActivity extends Activity {
}
