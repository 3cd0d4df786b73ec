package com.melbetro.gnali;

import android.app.Activity;

public class DaumMapActivity extends Activity {
}
