/*
 * Holds the app-wide state that the rest of the app reads through static fields, and builds it
 * when the process starts. onCreate sets up, in order: the image cache, the bundled sheep copied
 * from assets, the decoder thread, the preference migration, the UID and finally the SheepClient,
 * which is handed the preferences, UID and credits made before it. The client reports each new
 * sheep list through sheepListHandler. The handler stores the list, passes it to the decoder, has
 * the client delete old sheep and tells the main activity. BatteryReceiver tracks power-save mode
 * or battery level and restarts playback when the restriction ends.
 */
package com.belrito.electricsheep;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;

/** This class starts the app by initializing the sheep client and decoder.
 *
 */
public class ElectricSheepApplication extends Application {
	/**
	 * Stays null until the first list arrives through sheepListHandler, and sheepListSet records
	 * when that has happened.
	 */
	private static ArrayList<Sheep> sheepList;
	public static SheepRenderer renderer;
	public static SheepRenderer rendererWallpaper;
	public static SharedPreferences defaultPrefs;
	public static SharedPreferences.Editor defaultEditor;
	public static SharedPreferences statePrefs;
	public static SharedPreferences.Editor stateEditor;
	
	private static Resources res;
	private static MainActivity mainActivity; // Singleton reference to main activity
	public static SheepDecoderThread decoder;
	public static SheepClient client;
	public static SheepCreditsManager sheepCredits;
	public static String uid;
	/**
	 * Holds a percentage and starts at 100, so isBelowBatteryLimit reports false until the first
	 * battery broadcast sets a real level.
	 */
	private static int batteryLevel = 100;
	public static boolean batterySaverIsEnabled = false;
	private String dataDir;
	public static ImageCache imageCache;
	public static boolean sheepListSet;
	public static long lastFrameTimestamp;
	public static float realPlaybackFPS;
	public static float realTimeBetweenFrames;
	public static float realDecodeFPS;

    private PowerManager mPowerManager = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, and
	 * handleMessage runs on that thread.
	 */
	private static Handler sheepListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			debug("handle message (set sheep list)");
			// The client sends the list serialized in the message bundle under
			// HANDLER_MESSAGE_LIST_KEY.
			sheepList = (ArrayList<Sheep>) data.getSerializable(Const.HANDLER_MESSAGE_LIST_KEY);
			sheepListSet = true;
			if (decoder != null) {
				decoder.setSheepList(sheepList, true);
			}
			// This needs client to be set; it is assigned at the end of onCreate, and it is also
			// the object that posts these messages.
			client.deleteOldSheep();
			// Notify main activity (and from there the settings activity) about
			//  the new list
			if(mainActivity != null) {
				mainActivity.onSheepListChanged();
			}
		}
    };

    /**
     * One receiver serves both the battery-changed and the power-save-mode actions, and decides by
     * API level which check applies.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        private boolean mWasPowerSaveModeEnabled = true; // true so that it updates the app on first start

        @Override
        public void onReceive(Context context, Intent intent) {
            // On Lollipop and later only power-save mode counts, and the battery-level path runs
            // only on older versions.
            if (!checkAndroidLollipopBSModeStatus()) {
                checkBSModeStatusForLowerAndroidVersions(intent);
            }
        }

        private void checkBSModeStatusForLowerAndroidVersions(Intent intent) {
            boolean wasBelowBatteryLimit = isBelowBatteryLimit();
            // Integer percent: for example, level 45 on scale 50 gives 45*100/50 = 90. A missing
            // level reads as 0, and a missing scale as 100.
            ElectricSheepApplication.batteryLevel = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 100);
            boolean isBelowBatteryLimit = isBelowBatteryLimit();

            // start if status changes from below to above limit
            if (wasBelowBatteryLimit && !isBelowBatteryLimit) {
                notifyFrameChange();
                decoder.playNext(false);
            }

            // pause if status changes from above to below limit
            if (!wasBelowBatteryLimit && isBelowBatteryLimit) {
                Log.i(Const.LOG_ID, "Battery level below set threshold, pausing download and playback");
            }
        }

        private boolean checkAndroidLollipopBSModeStatus() {
            boolean handled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handled = true;
                // The current mode is read on every broadcast, whichever of the two actions
                // arrived.
                ElectricSheepApplication.batterySaverIsEnabled = mPowerManager.isPowerSaveMode();
                if (ElectricSheepApplication.batterySaverIsEnabled) {
                    if (!mWasPowerSaveModeEnabled) {
                        mWasPowerSaveModeEnabled = true;
                    }
                } else if (!ElectricSheepApplication.batterySaverIsEnabled && mWasPowerSaveModeEnabled) {
                    notifyFrameChange();
                    decoder.playNext(false);
                    mWasPowerSaveModeEnabled = false;
                }
            }
            return handled;
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
     * once, and that first delivery sets batteryLevel or the power-save flag at startup.
     */
    private void registerBroadcastReceiver() {
        BatteryReceiver batteryReceiver = new BatteryReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	    filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
	    registerReceiver(batteryReceiver, filter);
    }

	/** Initialize decoder, preferences and client
	 */
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(Const.LOG_ID, "Starting Electric Sheep");

		// isBelowBatteryLimit and getFloatValue read this static, so they depend on onCreate
		// having run.
		res = getResources();

		/// Initialize environment
		dataDir = Environment.getExternalStorageDirectory() + Const.DATA_DIR;
		// copySheepsFromAssets appends asset names directly to dataDir, so it relies on DATA_DIR
		// ending in a separator, while ImageCache adds its own.
		imageCache = new ImageCache(dataDir);

        // The receiver's checkAndroidLollipopBSModeStatus reads mPowerManager, so it is set before
        // registration. onReceive runs later on the main thread, after onCreate returns, by which
        // time decoder and defaultPrefs are also assigned.
        mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        registerBroadcastReceiver();
        // The bundled sheep are copied before the decoder starts, so their files are already on
        // disk when it begins.
        copySheepsFromAssets();

		/// Start decoder
		decoder = new SheepDecoderThread(this, dataDir);
		decoder.start();

		/// Listen for shutdown, reboot and media eject
		SheepBroadcastReceiver sbr = new SheepBroadcastReceiver();
		IntentFilter sd = new IntentFilter(Intent.ACTION_SHUTDOWN);
		registerReceiver(sbr, sd);
		sd = new IntentFilter("android.intent.action.REBOOT");
		registerReceiver(sbr, sd);
		sd = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		registerReceiver(sbr, sd);

		/// Set up preferences
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		defaultEditor = defaultPrefs.edit();
		statePrefs = this.getSharedPreferences("state", Context.MODE_PRIVATE);
		stateEditor = statePrefs.edit();
		// copyOldPrefs writes through defaultPrefs and defaultEditor, so both must be assigned
		// first.
		copyOldPrefs();
		sheepCredits = new SheepCreditsManager(statePrefs, stateEditor);
		setUID();

		/// Start client and update check
		client = new SheepClient(res, sheepListHandler, uid,
				getString(R.string.app_version), dataDir,
				defaultPrefs, (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE),
				sheepCredits);
		client.start();
	}

	/**
	 * Copies into the default preferences every Boolean, Float, Integer, Long or String from the
	 * old "prefs" file whose key is not already set there. Entries of any other type are skipped.
	 * It then converts the old boolean download mode to the string form and empties the old file,
	 * so a later start finds nothing left to copy.
	 */
	private void copyOldPrefs() {
		SharedPreferences oldPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// Get all preferences from old settings file and set them in new settings file
		// if the new settings file does not contain the settings
		Map<String,?> keys = oldPrefs.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){
			Object obj = entry.getValue();
			String key = entry.getKey();

			// Don't copy the setting if it's already set in the new prefs file
			if(defaultPrefs.contains(key)) continue;
			
			if(obj instanceof Boolean) {
				defaultEditor.putBoolean(key, (Boolean)obj);
			}
			else if(obj instanceof Float) {
				defaultEditor.putFloat(key, (Float)obj);				
			}
			else if(obj instanceof Integer) {
				defaultEditor.putInt(key, (Integer)obj);
			}
			else if(obj instanceof Long) {
				defaultEditor.putLong(key, (Long)obj);
			}
			else if(obj instanceof String) {
				defaultEditor.putString(key, (String) obj);
			}

		}
		// This commits before the download-mode check below, so that check sees any value the loop
		// just copied.
		defaultEditor.commit();

		// Migrate 'Network download mode' setting from boolean to string
		if(!defaultPrefs.contains(getString(R.string.prefs_key_download_mode)) &&
			oldPrefs.contains(getString(R.string.prefs_key_download_mode_old))) {
			// An old true maps to the Wi-Fi-only value and an old false to the anytime value.
			boolean oldVal = oldPrefs.getBoolean(getString(R.string.prefs_key_download_mode_old), false);
			defaultEditor.putString(getString(R.string.prefs_key_download_mode),
					oldVal ? getString(R.string.prefs_download_mode_value_on_wifi_only) : getString(R.string.prefs_download_mode_value_anytime));
			defaultEditor.commit();
		}

		SharedPreferences.Editor editor = oldPrefs.edit();
		editor.clear();
		editor.commit();
	}
	
	public static void setMainActivity(MainActivity m) {
		mainActivity = m;
	}
	
	private void setUID() {
		// An empty string means no UID yet. A new one is the hex of a random 64-bit long without
		// leading zeros; for example, nextLong() = 255 gives "FF" and -1 gives "FFFFFFFFFFFFFFFF".
		// It is stored in the state prefs so later starts load the same value.
		uid = statePrefs.getString("uid", "");
		if(uid.length() == 0) {
			SecureRandom rnd = new SecureRandom();
			uid = String.format("%X", rnd.nextLong());
			stateEditor.putString("uid", uid);
			stateEditor.commit();
			Log.i(Const.LOG_ID, "Generated UID: "+uid);
		}
		else
			Log.i(Const.LOG_ID, "Loaded UID: "+uid);
	}
	
	public static ArrayList<Sheep> getSheepList() {
		return sheepList;
	}
	
	/// Debugging function, currently does nothing
	public static void debug(String debugMsg) {
	}
	
	public static String getSheepStorageSpaceFormatted() {
		// Fewer decimals as the size grows: 3.456 MB gives "3.46", 52.34 gives "52.3" and 1536
		// gives "1536". The separator follows the default locale.
		float szMb = (float)client.getTotalSheepSize() / 1024 / 1024;
		String fmt = "%.2f";
		if(szMb > 100)    fmt = "%.0f";
		else if(szMb > 10) fmt = "%.1f";
		return String.format(fmt, szMb);
		
	}

	/**
	 * Copies each asset whose name matches goodSheepPattern into dataDir through a 1 KB buffer,
	 * skipping any file that already exists. An IOException stops the whole loop, so later assets
	 * wait for the next start.
	 */
	private void copySheepsFromAssets() {
		AssetManager assets = getAssets();
		String[] files;
		try {
			files = assets.list("");
			for(String f : files) {
				Matcher p = Const.goodSheepPattern.matcher(f);		
				if(p.matches()) {
					File sheepFile = new File(dataDir + f);
					if(!sheepFile.exists()) {
						debug("Copy sheep delivered with apk: "+ f);
						InputStream is = assets.open(f);
						OutputStream os = new FileOutputStream(sheepFile);
						byte[] b = new byte[1024];
						int r;
						try {
							// read returns -1 at the end of the stream, which ends the loop.
							while ((r = is .read(b)) > 0) {
							    os.write(b, 0, r);
							}
						} catch (IOException e) {
							sheepFile.delete(); // a part copy would be taken for a whole sheep on the next start
							throw e;
						} finally {
							is.close();
							os.close();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

    public static boolean isBelowBatteryLimit() {
        // The battery percentage is compared against a limit stored as a float preference, with
        // the default taken from a dimen resource through getFloatValue.
        return batteryLevel < defaultPrefs.getFloat(res.getString(R.string.prefs_key_battery_limit),
                getFloatValue(R.dimen.prefs_default_battery_limit));
    }
	
	public static void notifyFrameChange() {
		// Either renderer may be null, and each one that exists is told the frame changed.
		if(renderer != null) renderer.notifyFrameChange(true);
		if(rendererWallpaper != null) rendererWallpaper.notifyFrameChange(true);
	}
	
	public static float getFloatValue(int resId) {
		TypedValue tmpVal = new TypedValue();
		// The reference is resolved, and the value is read with getFloat, so resId must name a
		// resource stored as a float.
		res.getValue(resId,
				 tmpVal,
		 true);
		return tmpVal.getFloat();
	}
	
	@SuppressWarnings("deprecation")
	private static int getRotation_ECLAIR(Display display){
		return display.getOrientation();
	}
	
	@TargetApi(8)
    public static int getDisplayRotation(Display display) {
        // API 7 and below use the deprecated getOrientation, and API 8 and above use getRotation.
        if (Build.VERSION.SDK_INT <= 7){
            return getRotation_ECLAIR(display);
        } else {
            return display.getRotation();
        }
    }
}
