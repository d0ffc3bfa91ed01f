package com.belrito.electricsheep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On shutdown, reboot and media eject, asks the client and the decoder to close their files.
 */
public class SheepBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ElectricSheepApplication.client.closeFiles();
		ElectricSheepApplication.decoder.closeFiles();
	}
}
