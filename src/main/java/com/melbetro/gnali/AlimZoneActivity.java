package com.melbetro.gnali;

import android.app.Activity;

public class AlimZoneActivity extends Activity {
}
