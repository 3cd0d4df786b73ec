package com.melbetro.gnali;

import android.app.Activity;

public class ReportActivity extends Activity {
}
