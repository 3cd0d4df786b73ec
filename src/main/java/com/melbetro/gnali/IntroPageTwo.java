package com.melbetro.gnali;

public class IntroPageTwo extends IntroPageOne {
	public IntroPageTwo() {
		text = R.string.str_text_second_welcome;
	}
}
