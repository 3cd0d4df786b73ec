package com.melbetro.gnali;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command's entry point (README): starts the stub server, points the app at it, launches
 * IntroActivity as the launcher does, follows each screen the app opens and prints it, and stops
 * where the app waits for a person, leaving a picture of that screen in target/last-screen.png
 * (drawn with Robolectric's native graphics, which pom.xml turns on where its library exists: x86_64).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		AppRunner runner = new AppRunner();
		runner.print = true;
		runner.withServices = true;
		AppRunner.useTestServer();
		runner.launch(IntroActivity.class, null);
		runner.settle(3000, 60000);
		System.out.println("WAITING " + AppRunner.describe(runner.current()));
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			runner.savePicture(new File("target/last-screen.png"));
		}
		else {
			System.out.println("No picture: Robolectric's native graphics has no library for this machine.");
		}
	}
}
