package com.belrito.electricsheep;

import static com.belrito.electricsheep.TestFlock.A;
import static com.belrito.electricsheep.TestFlock.B;
import static com.belrito.electricsheep.TestFlock.C;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final SheepDecoderThread decoder = ElectricSheepApplication.decoder;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		TestFlock.mount();
		TestFlock.copyFlock();
		main = TestFlock.mainActivity();
		TestFlock.waitFor("the list", new Callable<Boolean>() {
			public Boolean call() {
				return decoder.getSheepListSize() == 4 && decoder.haveFrame();
			}
		});
		decoder.playSheepByName(A, 0);
	}

	private String playing() {
		return decoder.getCurrentSheep().toString();
	}

	@Test
	public void nextAndPreviousChangeTheSheep() {
		shadowOf(main).clickMenuItem(R.id.menu_next);
		assertEquals(B, playing());
		shadowOf(main).clickMenuItem(R.id.menu_previous);
		assertEquals(A, playing());
	}

	@Test
	public void votesReachTheServerWithThePlayingSheep() throws Exception {
		TestFlock.download(new Callable<Boolean>() { // the client has the server's base for votes
			public Boolean call() {
				return ElectricSheepApplication.client.flockSize == 3;
			}
		});
		shadowOf(main).clickMenuItem(R.id.menu_vote_up);
		shadowOf(main).clickMenuItem(R.id.menu_next);
		shadowOf(main).clickMenuItem(R.id.menu_vote_down);
		TestFlock.waitFor("the votes", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TestFlock.server().votes.containsAll(Arrays.asList("10:+1", "11:-1"));
			}
		});
	}

	@Test
	public void shareSendsTheCurrentFrameAsJpeg() throws Exception {
		TestFlock.waitFor("a frame of A", new Callable<Boolean>() {
			public Boolean call() {
				return decoder.currentSheep != null && decoder.currentSheep.toString().equals(A);
			}
		});
		shadowOf(main).clickMenuItem(R.id.menu_share);

		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("electricsheep.247.00010.jpg", jpeg.getName());
		assertTrue(jpeg.length() > 0);
	}

	@Test
	public void statusShowsTheCreditsLeft() {
		shadowOf(main).clickMenuItem(R.id.menu_status);
		String status = ((TextView) main.findViewById(R.id.Status)).getText().toString();
		assertTrue(status, status.contains("Credits left: " + ElectricSheepApplication.sheepCredits.getAvailableCredits()));
	}

	@Test
	public void indexListsTheFlockAndPlaysTheTappedSixth() {
		shadowOf(main).clickMenuItem(R.id.menu_index);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Index index = Robolectric.buildActivity(Index.class, started.intent).setup().get();
		ListView list = (ListView) index.findViewById(R.id.sheepList);
		String[] names = {"00247=00001=00000=00000.shp", A, B, C};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], list.getAdapter().getItem(i).toString());
		assertEquals("247.10", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.sheepTitle)).getText());

		int width = index.getResources().getDisplayMetrics().widthPixels;
		index.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width * 0.55f, 10, 0));
		list.performItemClick(null, 2, 2);
		Intent result = shadowOf(index).getResultIntent();
		assertEquals(B, result.getStringExtra(Const.KEY_SHEEP_TO_PLAY));
		assertEquals(3, result.getIntExtra(Const.KEY_SHEEP_INDEX_FRAME_TO_PLAY, -1));

		shadowOf(main).receiveResult(started.intent, shadowOf(index).getResultCode(), result);
		assertEquals(B, playing());
	}

	@Test
	public void filmstripIsBuiltCachedAndNullForAnUnreadableSheep() throws Exception {
		Index index = Robolectric.setupActivity(Index.class);
		SheepIndexItemAdapter adapter = (SheepIndexItemAdapter) ((ListView) index.findViewById(R.id.sheepList)).getAdapter();
		Sheep c = adapter.getItem(3);
		Bitmap strip = adapter.LoadBitmap(c);
		assertEquals(480, strip.getWidth());
		assertEquals(57, strip.getHeight());

		assertTrue(new File(TestFlock.dataDir(), C).delete());
		strip = adapter.LoadBitmap(c);
		assertEquals(480, strip.getWidth());
		assertTrue(new File(TestFlock.dataDir(), "index.cache/00247=00012=00300=00400").length() > 0);

		Files.write(new File(TestFlock.dataDir(), "00247=00099=00001=00002.shp").toPath(), new byte[] {1});
		assertNull(adapter.LoadBitmap(new Sheep(247, 99, 1, 2)));
	}
}
