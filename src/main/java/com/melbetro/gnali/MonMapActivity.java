package com.melbetro.gnali;

import android.app.Activity;

public class MonMapActivity extends Activity {
}
