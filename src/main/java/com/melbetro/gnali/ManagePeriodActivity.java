package com.melbetro.gnali;

public class ManagePeriodActivity extends WebPageActivity {
}
