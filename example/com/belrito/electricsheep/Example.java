package com.belrito.electricsheep;

import android.os.Environment;

import com.belrito.electricsheep.stubs.PlainGL10;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app in Robolectric, its host, against the sheep server stand-in
 * on the sample flock, and does the GL thread's part for some seconds.
 * mvn -B -ntp test -Dtest=Example [-Dstart=main|daydream|wallpaper] [-Dseconds=10]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		TestFlock.server();
		TestFlock.mount();
		String start = System.getProperty("start", "main");
		if (start.equals("daydream"))
			TestFlock.daydream();
		else if (start.equals("wallpaper"))
			Robolectric.setupService(SheepWallpaperService.class).onCreateEngine();
		else
			Robolectric.setupActivity(MainActivity.class);
		SheepRenderer renderer = start.equals("wallpaper") ? ElectricSheepApplication.rendererWallpaper : ElectricSheepApplication.renderer;
		PlainGL10 gpu = TestFlock.glThread(renderer);

		ArrayList<String> played = new ArrayList<String>();
		int frames = 0;
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 10);
		while (System.currentTimeMillis() < end) {
			ElectricSheepApplication.client.resetTimeToNextDownload();
			TestFlock.idle();
			renderer.onDrawFrame(gpu.gl);
			frames++;
			Sheep playing = ElectricSheepApplication.decoder.getCurrentSheep();
			if (playing != null && (played.isEmpty() || !played.get(played.size() - 1).equals(playing.toString())))
				played.add(playing.toString());
		}

		ArrayList<String> downloaded = new ArrayList<String>();
		for (String name : TestFlock.FLOCK.list())
			if (new File(TestFlock.dataDir(), name).exists())
				downloaded.add(name);
		File frame = new File("target", "example-frame.jpg");
		Files.copy(new File(ElectricSheepApplication.decoder.requestSheepImage()).toPath(), frame.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("Started: " + start + " (external storage " + Environment.getExternalStorageState() + ")");
		System.out.println("Sheep downloaded: " + downloaded);
		System.out.println("Sheep played: " + played);
		System.out.println("Frames drawn: " + frames);
		System.out.println("Current frame saved: " + frame.getAbsolutePath());
	}
}
