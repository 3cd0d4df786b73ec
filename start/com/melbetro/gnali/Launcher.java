package com.melbetro.gnali;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's entry point (README): starts the stub server, points the app at it, launches
 * IntroActivity as the launcher does, follows each screen the app opens and prints it, and stops
 * where the app waits for a person, leaving a picture of that screen in target/last-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		AppRunner runner = new AppRunner();
		runner.print = true;
		AppRunner.useTestServer();
		runner.launch(IntroActivity.class, null);
		runner.settle(3000, 60000);
		System.out.println("WAITING " + AppRunner.describe(runner.current()));
		runner.savePicture(new File("target/last-screen.png"));
	}
}
