package com.melbetro.gnali;

import android.app.Activity;

public class GoogleMapActivity extends Activity {
}
