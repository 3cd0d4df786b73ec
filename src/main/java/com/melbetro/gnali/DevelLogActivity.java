package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.attributes.PacketManager;

public class DevelLogActivity extends Activity implements View.OnClickListener {

	//###########################################################################
	//# Member variables
	//###########################################################################

	public Context        context           = this       ; // The app context
	Handler               handler           = null       ; // For access in the UI Thread
	public ConfigStore    configLoader      = new ConfigStore(this); // The App configuration loader
	public PacketManager  packetManager     = new PacketManager(this); // The packets definition manager
	public String[]       logNames          = null       ; // The array of log names
	public Spinner        logSpinner        = null       ; // The spinner for log select
	public ScrollView     scroller          = null       ; // scroller container 
	public TextView       logText           = null       ; // Log text view
	public SeekBar        seekBar           = null       ; // Seek bar to navigate the logs view
	public boolean        userDragging      = false      ; // Shows if the user is dragging the seek bar
	public volatile boolean playing         = false      ; // Indicates play status for log file
	public volatile long  linesRead         = 0L         ; // Number of lines read
	volatile LogReader    reader            = null       ; // The latest reader; only its lines are shown



	//###########################################################################
	//# Constructors and initialization
	//###########################################################################

	/**
	 * Constructor
	 */
	public DevelLogActivity() {
		super();
	}

	//###########################################################################
	//# Class functionality
	//###########################################################################

	/**
	 * Worker Class to read Log and update text view
	 * It runs as a separate Thread outside the UI Thread to avoid locking up
	 * the whole app.
	 */
	class LogReader implements Runnable {
		String   pendingText = ""; // This is used to store in it the whole text to be used in UI Thread.
		String   doneText    = ""; // Shown when reading ends: "Done.", or that the file is missing

		/**
		 * Custom Runnable class to be used by the handler 
		 * when text is read from the file and an update needs to 
		 * occur to the UI Thread.
		 */
		class AppendLineRunnable implements Runnable {
			String text = pendingText; long from, to; // The pass's text and line counts, taken when posted
			AppendLineRunnable(long from, long to) { this.from = from; this.to = to; }
			@Override
			public void run() {
				// Only the latest reader adds lines, and only right after those it counted from
				if (reader == LogReader.this && linesRead == from) {
					linesRead = to;
					logText.append(text);
				}
			}
		}

		/**
		 * Custom Runnable class to be used by the handler 
		 * when reading the file is completed.
		 */
		class DoneToastRunnable implements Runnable {
			@Override
			public void run() {
				// Shown once, after a single pass ends or after the play loop stops.
				Toast.makeText(context, doneText, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void run() {
			int      linesRead_cycle            ;
			// The path is resolved once from the current spinner selection, so a running play loop
			// keeps reading this same file until a newer reader replaces it.
			String   logpath = context.getExternalFilesDir(null).getAbsolutePath() + "/Logs" + "/" + logNames[logSpinner.getSelectedItemPosition()];
			BufferedReader br;

			do {
	              // In play mode, poll the file once per second
				if (playing) {
					// Polls once per second. An interrupt is swallowed and the loop carries on.
					try { Thread.sleep(1000); } catch (Exception E) {}

					// Skip this round unless the seek bar is at the end of the log
					if (seekBar.getProgress() != seekBar.getMax()) {
						// In a do-while, continue jumps to the while(playing) test. The loop
						// therefore waits another second without reading, which holds new text
						// back while the user has scrolled away from the end.
						continue;
					}
				}

				// Clear the text 
				pendingText = "";
				doneText = "Done.";
				// Lines are counted on from those shown; the main thread adds them to linesRead
				long linesFrom = linesRead, linesShown = linesFrom;

				// Attempt to read from the file
				try {
					// Restarts at zero because the file is reopened from the beginning on each
					// pass.
					linesRead_cycle = 0;
					// Open the file for reading
					br = new BufferedReader(new FileReader(logpath));
					String line;

					// Read all lines, and append the ones not yet shown to the string buffer
					while ((line = br.readLine()) != null) {
						linesRead_cycle++ ;
						if (linesRead_cycle > linesFrom) {
							pendingText = pendingText + line + "\n";
							linesShown++ ;
						}
					}

					// Close the reader
					br.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// A file deleted while still listed ends with this instead of "Done."
					doneText = "로그파일이 없습니다. [" + logpath + "]";
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Append text if we found any values
				if (!pendingText.equals("")) {
					// The text view may only be touched on the main thread, so the append is
					// posted there with the text as it is now.
					handler.postDelayed(new AppendLineRunnable(linesFrom, linesShown), 0L);
				}				
			} while (playing && reader == this);

			// Let it know we are done, unless a newer reader took over
			if (reader == this)
				handler.postDelayed(new DoneToastRunnable(), 0L);
		}
	}


	//###########################################################################
	//# Class functionality
	//###########################################################################

	/**
	 * Starts a thread that reads the log file selected in the spinner into the text view
	 * @param logName - the name of the log file
	 */
	public void startLogReader(String logName) {
		
		// Start a new thread; the reader before it stops and adds no more lines
		(new Thread(reader = new LogReader())).start();
	}
	
	/**
	 * Deletes the log file selected in the spinner
	 * @param logName - the name of the log file
	 */
	public void deleteLog(String logName) {
		
		// Clear all text in the form
		logText.setText("");
		// Resets the view and the line counter, so a later reload starts from the first line.
		seekBar.setMax(0);
		seekBar.setProgress(0);
		linesRead = 0L;
		
		// Need to post the code to execute in the UI queue
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			
				// Make the filename
				String   logpath = context.getExternalFilesDir(null).getAbsolutePath() + "/Logs" + "/" + logNames[logSpinner.getSelectedItemPosition()];
				File     logFile = new File(logpath);
				
				// Delete the file
				boolean existed = logFile.exists();
				if (existed)
					logFile.delete();
				
				// Report whether the file was there and is gone
				if (!existed || logFile.exists())
					Toast.makeText(context, "로그파일을 삭제할 수 없습니다.", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(context,  "로그파일이 삭제되었습니다.", Toast.LENGTH_SHORT).show();
			}
		}, 0L);
	}

	//###########################################################################
	//# IMPLEMENTED Methods
	//###########################################################################

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View _view) {
		if (_view == findViewById(R.id.ico_back)) {

			// Exit this activity
			finish();

		} else if (_view == findViewById(R.id.btn_reload)) {

			startLogReader(logNames[logSpinner.getSelectedItemPosition()]);

		} else if (_view == findViewById(R.id.btn_play)) {

			// Turning play off ends the reader loop after its current pass, which then posts the
			// "Done." toast.
			playing = !playing;
			if (!playing)
				((TextView)findViewById(R.id.tv_play)).setText("자동");
			else {
				((TextView)findViewById(R.id.tv_play)).setText("멈춤");
				startLogReader(logNames[logSpinner.getSelectedItemPosition()]);
			}
			
		} else if (_view == findViewById(R.id.btn_del)) {
			
			deleteLog(logNames[logSpinner.getSelectedItemPosition()]);				
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(
			// The requestCode we provided 
			int requestCode,
			// The resultCode provided from the activated form
			int resultCode, 
			// The data provided from the activated application
			Intent data
			) {

		// Normally, do nothing
		super.onActivityResult(requestCode, resultCode, data);

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void	onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);


	}


	/* (non-Javadoc)
	 * Stops the log reader loop
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Clearing the flag lets a running reader thread leave its loop within about a second.
		playing = false;
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		
		super.onCreate(savedInstanceState);
		
		// Add the handler here to catch exceptions
		Thread.setDefaultUncaughtExceptionHandler(
				((GNaliApplication)getApplicationContext()).crashHandler);

		// Do not show title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set the content view
		setContentView(R.layout.activity_devel_log);

		// Load the application configuration
		int result = configLoader.loadAll();
		// Returning early leaves the log views and spinner without listeners.
		if (result < 0) {
			// Could not initialize the application configuration
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}

		// Initialize the Packet definition manager
		result = packetManager.load();
		if (result < 0) {
			Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + result, Toast.LENGTH_SHORT).show();
			return;

		}

		// Set the handler for updating the UI from listeners
		handler = new Handler(Looper.getMainLooper()) {
			// Messages are ignored. This handler is only used to post runnables to the main
			// thread.
			@Override
			public void handleMessage(Message inputMessage) {
			}
		};

		// Attach listeners

		// Get the button for exiting the current activity and set handler
		findViewById(R.id.ico_back)     .setOnClickListener(this);
		findViewById(R.id.btn_reload)   .setOnClickListener(this); // Reload last selected file
		findViewById(R.id.btn_play)     .setOnClickListener(this); // Start log stream in log file
		findViewById(R.id.btn_del)      .setOnClickListener(this); // Delete log

		// Make the path for the logfile
		String   logspath = context.getExternalFilesDir(null).getAbsolutePath() + "/Logs";
		File     locFile = new File(logspath);

		// Check if the log path is available
		if (!locFile.exists()) {
			Toast.makeText(
					this, 
					"로그 디렉토리가 없습니다. [" + context.getExternalFilesDir(null).getAbsolutePath() + "/Logs]",
					Toast.LENGTH_LONG
					).show();
			return;
		}

		// Get all the files in the path
		File[] filelist = locFile.listFiles();

		// Sort the file list by name in descending order
		java.util.Arrays.sort(filelist, new Comparator() {
			// Comparing b to a reverses natural order, so names that sort later come first.
			public int compareFileNames(File a, File b) {
				return b.getName().compareTo(a.getName());
			}

			@Override
			public int compare(Object a, Object b) {
				return compareFileNames((File)a, (File)b);
			}
		});

		// Structures to initialize the spinner
		logNames = new String[filelist.length + 1];
		// Kept parallel to logNames: the same entries, in the same order, for the adapter.
		List<String> list = new ArrayList<>();

		// Load the spinner with the file list
		list.add("로그 파일 선택");
		logNames[0] = "로그 파일 선택";
		for (int i = 0; i < filelist.length; i++) {
			logNames[i + 1] = filelist[i].getName();
			list.add(filelist[i].getName());
		}

		// Create the data adapter with the list of files
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);

		// Set the custom layout for the drop down list
		logSpinner = (Spinner) findViewById(R.id.spinn_loglist);
		logSpinner.setPrompt("로그파일을 선택하세요");
		logSpinner.setAdapter(dataAdapter);

		// Set the handler and read the file content
		logSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Do not respond to "Select File" option from the spinner
				if (position > 0) {
					// Resets the counter so the newly chosen file is shown from its first line.
					linesRead = 0L;
					logText.setText("");
					seekBar.setMax(0);
					seekBar.setProgress(0);

					// Open the log file and preview the content
					startLogReader(logNames[position]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				// Do nothing
			}
		});

		// Get the log text view
		logText = (TextView) findViewById(R.id.txt_log);
		
		// Fix scroll position after the scroller content changes end-of-line position
		logText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
					int oldTop, int oldRight, int oldBottom) {
				// Bottom of the text minus the scroller height is the largest scroll offset. For
				// example, text ending at 2400 px in an 800 px scroller gives 1600. The seek bar
				// range then matches getScrollY values, and the view jumps to the newest line.
				int scrollPos = logText.getBottom()  - scroller.getHeight();
								seekBar.setMax(      scrollPos           );
								scroller.smoothScrollTo(0,  scrollPos    );
			}
		});

		// Get the scroller container and handle the changes
		scroller = (ScrollView) findViewById(R.id.scroller);
		scroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {
				// Skipped while dragging, so the scroll caused by the drag does not feed back into
				// the bar's progress.
				if (!userDragging) {
					int scrollPos = scroller.getScrollY();
					seekBar.setProgress(scrollPos);
				}
			}
		});

		// Seekbar handlers
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Listen for progress changes in the seek bar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				userDragging = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				userDragging = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress from onScrollChanged also calls this method. Scrolling only during a
				// user drag prevents a scroll/progress loop.
				if (userDragging) {
					
					// Attempt to scroll smoothly
					scroller.smoothScrollTo(0, progress);
				}
				
			}
		});
	}

}
