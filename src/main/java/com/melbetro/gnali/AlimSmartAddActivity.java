package com.melbetro.gnali;

import android.app.Activity;

public class AlimSmartAddActivity extends Activity {
}
