package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melbetro.gnali.AppUtils;
import com.melbetro.gnali.R;

/**
 * The app's message dialog: a title, a text and up to three buttons (layout dialog_message).
 * A button appears only once it is set; its listener is expected to dismiss the dialog, and a
 * button set without a listener just dismisses it.
 */
public class MessageDialog extends Dialog {
	TextView titleView;
	TextView messageView;
	Button positiveButton;
	Button negativeButton;
	Button neutralButton;
	Object tag = null;
	
	public MessageDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		
		titleView = (TextView)findViewById(R.id.dialog_title);
		messageView = (TextView)findViewById(R.id.dialog_message);
		positiveButton = (Button)findViewById(R.id.dialog_btn_positive);
		negativeButton = (Button)findViewById(R.id.dialog_btn_negative);
		neutralButton = (Button)findViewById(R.id.dialog_btn_neutral);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}
	
	public void setMessage(String message) {
		messageView.setText(message);
	}
	
	/** An HTML text, shown styled. */
	public void setFormattedContent(String html) {
		messageView.setText(AppUtils.fromHtml(html));
	}
	
	public void setPositiveButton(String text, View.OnClickListener listener) {
		showButton(positiveButton, text, listener);
	}
	
	public void setNegativeButton(String text, View.OnClickListener listener) {
		showButton(negativeButton, text, listener);
	}
	
	public void setNeutralButton(String text, View.OnClickListener listener) {
		showButton(neutralButton, text, listener);
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
	
	void showButton(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
