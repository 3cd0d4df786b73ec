package com.melbetro.gnali;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** WelcomeActivity's first page; IntroPageTwo and IntroPageThree show the next texts. */
public class IntroPageOne extends Fragment {
	int text = R.string.str_text_first_welcome;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getContext());
		view.setGravity(Gravity.CENTER);
		view.setText(text);
		return view;
	}
}
