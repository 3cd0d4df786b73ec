package com.melbetro.gnali;

public class LostPwActivity extends WebPageActivity {
}
