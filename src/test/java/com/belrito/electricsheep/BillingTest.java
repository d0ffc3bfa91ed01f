package com.belrito.electricsheep;

import static com.belrito.electricsheep.TestFlock.A;
import static com.belrito.electricsheep.TestFlock.B;
import static com.belrito.electricsheep.TestFlock.C;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrito.electricsheep.billing.IabHelper;
import com.belrito.electricsheep.billing.listeners.BillingStateChangeListener;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final SheepCreditsManager credits = ElectricSheepApplication.sheepCredits;
	private MainActivity main;

	@Before
	public void outOfCredits() throws Exception {
		main = TestFlock.mainActivity();
		credits.adjustCredits(200);
		TestFlock.download(new Callable<Boolean>() {
			public Boolean call() {
				return ElectricSheepApplication.client.timeToNextDownload == -1;
			}
		});
		assertFalse(new File(TestFlock.dataDir(), A).exists());
	}

	@After
	public void unpaid() {
		IabHelper.setPaidForTests(false);
	}

	@Test
	public void unpaidBuyAddsNoCredits() {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_buy).isVisible());
		shadowOf(main).clickMenuItem(R.id.menu_buy);
		assertEquals(0, credits.getAvailableCredits());
	}

	@Test
	public void paidBuyAddsCreditsAndWakesTheClient() throws Exception {
		IabHelper.setPaidForTests(true);
		shadowOf(main).clickMenuItem(R.id.menu_buy);
		TestFlock.waitFor("the download", TestFlock.onDisk(A, B, C));
		assertEquals(97, credits.getAvailableCredits());
	}

	@Test
	public void purchaseOfAnotherSkuIsNotConsumed() {
		IabHelper.setPaidForTests(true);
		IabHelper helper = new IabHelper(main, Const.MARKET_PUBLIC_KEY);
		helper.launchPurchaseFlow(main, "another_item", 2, new BillingStateChangeListener(helper));
		assertEquals(0, credits.getAvailableCredits());
	}
}
