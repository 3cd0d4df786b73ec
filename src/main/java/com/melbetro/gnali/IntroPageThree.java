package com.melbetro.gnali;

public class IntroPageThree extends IntroPageOne {
	public IntroPageThree() {
		text = R.string.str_text_last_welcome;
	}
}
