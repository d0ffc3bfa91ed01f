/*
 * A background thread that keeps a local directory of sheep files in step with a sheep server. run
 * first rebuilds the in-memory list from the directory and trims it to the data limit, then
 * retries until the redirect request yields a server host, and then loops: it fetches the server's
 * list, downloads missing sheep into temporary files and renames the complete ones, then counts
 * down before the next round. sheepList, downloadList and sheepToDelete are also used by methods
 * called from other threads, and changes to sheepList are posted to the Handler as a serialized
 * list.
 */
package com.belrito.electricsheep;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SheepClient extends Thread {
	private final SharedPreferences prefs;
	private final ConnectivityManager conMan;
	private final String uid;
	/**
	 * Sent with hash, version and uid in the redirect request.
	 */
	private final String username = "android";
	private final String hash = "android";
	private final String version;
	private final String dataDir;
	/**
	 * Server host taken from the redirect response by getRedir; the list and vote requests are
	 * formatted with it.
	 */
	private String redir;
	private final Resources res;
	private final SheepCreditsManager sheepCredits;

	/**
	 * Seconds left in the current countdown. -1 marks the indefinite wait for credits in run, and
	 * resetTimeToNextDownload sets it to 0 to end a countdown early.
	 */
	int timeToNextDownload;
	/**
	 * Percent of the current sheep's expected size written so far.
	 */
	int downloadProgress;
	/**
	 * Latest list returned by the server; sheepOnDownloadList checks names against it when
	 * deciding about deleted-marker files.
	 */
	private ArrayList<Sheep> downloadList = new ArrayList<Sheep>();
	Sheep downloadingSheep;
	private ArrayList<Sheep> sheepList = new ArrayList<Sheep>();
	/**
	 * Queue of sheep whose files deleteOldSheep removes; adds and removes lock on the list itself.
	 */
	private final ArrayList<Sheep> sheepToDelete = new ArrayList<Sheep>();
	private final Handler h;
	/**
	 * Set by closeFiles; stops the read loop of the current download and then the rest of the
	 * flock.
	 */
	private boolean needCloseFiles;
	/**
	 * flockProcessed counts the sheep attempted in the current downloadSheep call, out of
	 * flockSize.
	 */
	int flockProcessed;
	int flockSize;

	public SheepClient(Resources res, Handler h, String uid, String version,
			String dataDir, SharedPreferences prefs,
			ConnectivityManager conMan, SheepCreditsManager sheepCredits) {
		super();
		this.res = res;
		this.h = h;
		this.uid = uid;
		// The reported version carries Const.VERSION_PREFIX ahead of the given version.
		this.version = Const.VERSION_PREFIX + version;
		this.dataDir = dataDir;
		this.prefs = prefs;
		this.conMan = conMan;
		this.sheepCredits = sheepCredits;
		this.setName("SheepClient");
	}

	/**
	 * True only when the stored download mode equals the wifi-only value and there is no active
	 * network or it is not wifi; a missing preference reads as the anytime value.
	 */
	public boolean isDownloadModeOnWifiOnlyButWifiNotEnabled() {
		NetworkInfo ni = conMan.getActiveNetworkInfo();
		return prefs.getString(
				res.getString(R.string.prefs_key_download_mode),
				res.getString(R.string.prefs_download_mode_value_anytime))
				.equals(res
						.getString(R.string.prefs_download_mode_value_on_wifi_only))
				&& (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI);
	}

	public boolean isDownloadModeNone() {
		return prefs.getString(
				res.getString(R.string.prefs_key_download_mode),
				res.getString(R.string.prefs_download_mode_value_anytime))
				.equals(res
						.getString(R.string.prefs_download_mode_value_never));
	}

	/**
	 * All four conditions must hold. It is checked before each sheep and after every buffer read,
	 * so unmounting storage, losing wifi in wifi-only mode or low battery aborts a transfer in
	 * progress.
	 */
	private boolean shouldDownload() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& !isDownloadModeOnWifiOnlyButWifiNotEnabled()
				&& !isDownloadModeNone()
				&& !ElectricSheepApplication.isBelowBatteryLimit();
	}

	private boolean getRedir() {
		String url = String
				.format(Const.HTTP_REDIR_REQ,
						username, hash, version, uid);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// If the parser rejects these features the exception is ignored and parsing goes on with
		// its default settings.
		try {
			// refuse external entities in server responses
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			try {
				Document doc = db.parse(new URL(url).openStream());
				NodeList nl = doc.getElementsByTagName("redir");
				// Only the first redir element is used; its host attribute becomes the server for
				// every later request.
				if (nl.getLength() > 0) {
					redir = nl.item(0).getAttributes().getNamedItem("host")
							.getNodeValue();
				} else
					return false;
				
				Log.i(Const.LOG_ID, "Sheep server: " + redir);

				return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// Reached after any caught parse or network exception, which run treats as a failed
		// attempt and retries later.
		return false;
	}

	/**
	 * Rebuilds sheepList from file names: a name matching goodSheepPattern gives the four captured
	 * integers to the Sheep constructor, and size and creation time come from the file itself.
	 * With deleteOld set, names that are temporary files, or deleted markers whose sheep is not on
	 * downloadList, are removed from disk.
	 */
	public void refreshSheep(boolean deleteOld) {
		File dir = new File(dataDir);
		String[] files = dir.list();
		ArrayList<Sheep> newSheepList = new ArrayList<Sheep>();

		Log.i(Const.LOG_ID, "Refreshing sheep list from directory");

		// An unreadable or empty directory leaves sheepList and the Handler untouched.
		if ((files != null) && (files.length > 0)) {
			for (String file : files) {
				Matcher matcher = Const.goodSheepPattern.matcher(file);
				if (matcher.matches()) {
					Sheep s = new Sheep(Integer.parseInt(matcher.group(1)),
							Integer.parseInt(matcher.group(2)),
							Integer.parseInt(matcher.group(3)),
							Integer.parseInt(matcher.group(4)));
					// Paths are built by plain concatenation, so dataDir must end with a
					// separator.
					File f = new File(dataDir + file);
					s.setSize(f.length());
					s.setCreated(f.lastModified());
					newSheepList.add(s);

				} else {
					if (deleteOld) {
						matcher = Const.tmpSheepPattern.matcher(file);
						Matcher delMatcher = Const.delSheepPattern
								.matcher(file);
						// tmp files always deleted,
						// files, which are marked for no-download, but now have their
						// download back on should be deleted since will be downloaded again and created
						if (matcher.matches()
								|| (delMatcher.matches() && !sheepOnDownloadList(delMatcher
										.group(1)))) { 
							File f = new File(dataDir + file);
							Log.i(Const.LOG_ID,
									"Removing old temporary/deleted sheep "
											+ f.getAbsolutePath());
							f.delete();
						}
					}
				}
			}
			sheepList = newSheepList;
			notifyListChanged();
		}
	}

	/**
	 * Returns the sheep with the smallest creation time, or null on an empty list; on equal times
	 * the earlier entry in the list is kept.
	 */
	private Sheep getOldest() {
		Sheep oldest = null;
		for (Sheep s : sheepList) {
			if (oldest == null || s.getCreated() < oldest.getCreated())
				oldest = s;
		}
		return oldest;
	}

	public long getTotalSheepSize() {
		long total = 0;
		for (Sheep s : sheepList) {
			total += s.getSize();
		}
		return total;
	}

	/**
	 * Fetches the gzip-compressed server list and builds a Sheep for each sheep element, all
	 * sharing the generation from the first list element's gen attribute. Any caught failure
	 * returns what was built so far: if the third sheep has a non-numeric size, the first two are
	 * returned.
	 */
	private ArrayList<Sheep> getSheepList() {
		ArrayList<Sheep> retList = new ArrayList<Sheep>();
		URL url;
		try {
			url = new URL(String.format(Const.HTTP_LIST_REQ, redir, uid,
					version));
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return retList;
		}
		InputSource is;
		try {
			is = new InputSource(new GZIPInputStream(url.openStream()));
		} catch (IOException ex) {
			ex.printStackTrace();
			return retList;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// refuse external entities in server responses
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder builder;
		try {
			builder = dbf.newDocumentBuilder();
			try {
				Document doc = builder.parse(is);
				NodeList nl = doc.getElementsByTagName("list");
				if (nl.getLength() > 0) {
					int generation = Integer.parseInt(nl.item(0)
							.getAttributes().getNamedItem("gen").getNodeValue());

					Log.i(Const.LOG_ID, "Flock generation: " + generation);

					nl = doc.getElementsByTagName("sheep");
					if (nl != null) {
						for (int i = 0; i < nl.getLength(); i++) {
							NamedNodeMap nnm = nl.item(i).getAttributes();
							Sheep s = new Sheep(generation, Integer
									.parseInt(nnm.getNamedItem("id")
											.getNodeValue()), Integer
									.parseInt(nnm.getNamedItem("first")
											.getNodeValue()), Integer
									.parseInt(nnm.getNamedItem("last")
											.getNodeValue()));
							String u = nnm.getNamedItem("url").getNodeValue();
							s.setDownloadParams(u,
									Integer.parseInt(nnm.getNamedItem("size")
											.getNodeValue()));
							retList.add(s);
						}
					}

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return retList;
	}

	/**
	 * Sheep are matched by their toString values, not by object identity.
	 */
	private boolean sheepExists(Sheep s) {
		for (Sheep s2 : sheepList) {
			if (s.toString().equals(s2.toString())) {
				return true;
			}
		}
		return false;
	}

	private void removeFromSheepList(Sheep s) {
		for (Sheep sToDel : sheepList) {
			if (sToDel.toString().equals(s.toString())) {
				// The break right after removing keeps the for-each loop from advancing over a
				// modified list, which would throw ConcurrentModificationException.
				sheepList.remove(sToDel);
				break;
			}
		}
	}

	/**
	 * The sheep leaves the in-memory list and the Handler is told at once, but its file is only
	 * deleted later by deleteOldSheep.
	 */
	public void deleteSheep(Sheep s) {
		removeFromSheepList(s);
		notifyListChanged();

		synchronized (sheepToDelete) {
			sheepToDelete.add(s);
		}
	}

	private void deleteSheepOverLimit(long newSize) {
		// The preference is in megabytes; 1048576 converts it to bytes.
		float dataLimit = 1048576f
				* prefs.getFloat(
						res.getString(R.string.prefs_key_data_limit),
						ElectricSheepApplication
								.getFloatValue(R.dimen.prefs_default_data_limit));
		// Deletes oldest-first until the stored sheep plus the incoming size fit. With a 100 MB
		// limit, 95 MB stored and a 10 MB sheep coming, sheep are dropped until at most 90 MB
		// remain; the loop also ends once the list is empty.
		while ((getTotalSheepSize() + newSize > dataLimit)) {
			Sheep oldest = getOldest();
			if (oldest == null)
				break;
			Log.i(Const.LOG_ID,
					"Removing sheep " + oldest.toString()
							+ " to keep max data limit.");
			deleteSheep(oldest);
		}
		deleteOldSheep();
	}

	public void deleteSheepOverLimit() {
		deleteSheepOverLimit(0);
	}

	/**
	 * Tries each sheep in the given list in order and returns those still not stored, so run can
	 * pass the result back in to retry. Removals go to a clone, leaving the list being iterated
	 * unchanged.
	 */
	private ArrayList<Sheep> downloadSheep(ArrayList<Sheep> list) {
		byte buf[] = new byte[Const.DOWNLOAD_BUF_LEN];
		BufferedInputStream bis;
		FileOutputStream fos;
		ArrayList<Sheep> listCopy = (ArrayList<Sheep>) list.clone();
		URL url;

		if (!sheepCredits.canDownloadSheep()) {
			Log.i(Const.LOG_ID, "Out of sheep credits, aborting download");
			return listCopy;
		}
		File dir = new File(dataDir);
		if (!dir.exists())
			dir.mkdir();

		flockSize = list.size();
		flockProcessed = 0;

		for (Sheep s : list) {
			if (!shouldDownload()) {
				Log.i(Const.LOG_ID,
						"Downloading only on WiFi and WiFi not connected, aborting pending downloads");
				break;
			}
			if (!sheepCredits.canDownloadSheep()) {
				Log.i(Const.LOG_ID,
						"Out of sheep credits, aborting download");
				break;
			}
			flockProcessed++;
			downloadProgress = 0;
			bis = null;
			fos = null;
			if (sheepExists(s)) {
				Log.e(Const.LOG_ID, "Sheep already exists: "
						+ s.toString());
				listCopy.remove(s);
				continue;
			}
			File tmpFile = new File(dataDir + s.toString() + "." + Const.TMP_EXT);
			try {
				File deletedFile = new File(dataDir
						+ s.toString(R.id.sheep_name_deleted));
				// A leftover temporary file or a deleted marker makes the sheep count as handled,
				// so a sheep the user deleted is not fetched again.
				if (tmpFile.exists() || deletedFile.exists()) {
					Log.e(Const.LOG_ID, "Sheep already exists: "
							+ s.toString());
					listCopy.remove(s);
					continue;
				}
				Log.i(Const.LOG_ID,
						String.format("Downloading sheep %s as %s",
								s.getUrl(), tmpFile.getAbsolutePath()));

				int downBytes = 0;

				try {
					url = new URL(s.getUrl());
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
					// A malformed URL leaves the sheep in listCopy, so it is tried again on the
					// next round.
					continue;
				}
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url
						.openConnection();
				httpUrlConnection.setReadTimeout(60000);
				try {
					bis = new BufferedInputStream(
							httpUrlConnection.getInputStream());
				} catch (IOException ex) {
					ex.printStackTrace();
					continue;
				}
				try {
					fos = new FileOutputStream(tmpFile);
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					bis.close();
					continue;
				}
				s.setCreated(tmpFile.lastModified());

				ElectricSheepApplication.debug("current total size: " + getTotalSheepSize()
						+ ", new sheep size: " + s.getSize());

				// Checked again after connecting; the sheep and all later ones stay in the
				// returned list.
				if (!shouldDownload()) {
					tmpFile.delete();
					return listCopy;
				}
				// Room is made using the size announced by the server list, before any bytes are
				// written.
				deleteSheepOverLimit(s.getSize());

				downloadingSheep = s;

				while (true) {
					int ret = bis.read(buf);
					if (ret == -1 || needCloseFiles) {
						break;
					}
					downBytes += ret;
					fos.write(buf, 0, ret);
					// Multiplying by 100L keeps the product in long: 30,000,000 bytes times 100
					// would overflow an int.
					downloadProgress = (int) (downBytes * 100L / s.getSize());
					if (!shouldDownload()) {
						Log.i(Const.LOG_ID,
								"Downloading only on WiFi and WiFi not connected, aborting download of "
										+ downloadingSheep.toString());
						break;
					}
				}
				// Only an exact byte count is kept. Stopping through needCloseFiles or
				// shouldDownload usually leaves fewer bytes, so the temporary file is deleted and
				// the sheep stays pending.
				if (downBytes != s.getSize()) {
					Log.e(Const.LOG_ID, String.format(
							"Sheep size mismatch %d != %d, deleting %s",
							downBytes, s.getSize(), s.toString()));
					tmpFile.delete();
				} else {
					Log.e(Const.LOG_ID, String.format(
							"Sheep successfully downloaded: %s",
							s.toString()));
					// The finished file takes its final name, the sheep joins sheepList and is
					// counted against the credits.
					tmpFile.renameTo(new File(dataDir + s.toString()));
					sheepCredits.countDownloadedSheep();
					listCopy.remove(s);
					sheepList.add(s);
					notifyListChanged();
				}
				bis.close();
				// stop the whole flock when closing was requested
				if (needCloseFiles) {
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// After any other exception the sheep stays in listCopy and is retried.
				tmpFile.delete(); // a part download is not kept
			} finally {
				// Runs for every sheep, including the continue paths, so streams are closed before
				// the next one is opened.
				try {
					if (bis != null) {
						bis.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (listCopy.size() > 0)
			Log.i(Const.LOG_ID, "Not all sheep were downloaded: "
					+ listCopy.toString());
		return listCopy;
	}

	private boolean sheepOnDownloadList(String name) {
		if (downloadList.size() == 0)
			return false;

		for (Sheep s : downloadList) {
			if (s.toString().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drains the queue and deletes each file. When downloadList is empty or still names the sheep,
	 * a deleted marker is created first so downloadSheep skips that sheep later.
	 */
	public void deleteOldSheep() {
		while (sheepToDelete.size() > 0) {
			Sheep s = sheepToDelete.get(0);
			File f = new File(dataDir + s.toString());
			if (downloadList.size() == 0 || sheepOnDownloadList(s.toString())) {
				File fDel = new File(dataDir
						+ s.toString(R.id.sheep_name_deleted));
				try {
					fDel.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			f.delete();

			synchronized (sheepToDelete) {
				sheepToDelete.remove(s);
			}
		}
	}

	private void notifyListChanged() {
		Message m = new Message();
		Bundle b = new Bundle();

		// When credits still allow downloads and more sheep are stored than credits used, the
		// credit counter is raised to the list size.
		if (sheepCredits.canDownloadSheep()
				&& sheepList.size() > sheepCredits.getUsedCredits()) {
			Log.e(Const.LOG_ID,
					"More downloaded sheep than sheep credits, adjusting sheep credits counter");
			sheepCredits.adjustCredits(sheepList.size());
		}

		ElectricSheepApplication.debug("notifying about new sheep list: "
				+ sheepList.toString());
		// The live sheepList object goes into the Bundle, not a copy made here.
		b.putSerializable(Const.HANDLER_MESSAGE_LIST_KEY, sheepList);
		m.setData(b);
		h.sendMessage(m);

	}

	/**
	 * Sends +1 or -1 on a separate short-lived thread; the response body is discarded and network
	 * errors are swallowed.
	 */
	public void vote(final int sheepId, final boolean up) {
		final int vote = up ? 1 : -1;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				try {
					url = new URL(String.format(
							Const.HTTP_VOTE_REQ, redir, uid,
							version, sheepId, vote));
					url.openStream().close();
				} catch (MalformedURLException e) {
				} catch (IOException e) {
				}
			}
		});
		t.start();
	}

	/**
	 * Ticks once per second, so another thread zeroing the value ends the countdown within a
	 * second; an interrupt only cuts the current sleep short.
	 */
	private void countdownToNextDownload() {
		while (timeToNextDownload > 0) {
			timeToNextDownload--;
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void run() {
		refreshSheep(true);
		deleteSheepOverLimit();

		// Loops until downloading is allowed and the redirect request succeeds, checking again
		// every SECONDS_BETWEEN_NET_CHECK seconds.
		while (!shouldDownload() || !getRedir()) {
			Log.i(Const.LOG_ID, String.format(
					"Getting redir failed, next try in %d seconds",
					Const.SECONDS_BETWEEN_NET_CHECK));
			timeToNextDownload = Const.SECONDS_BETWEEN_NET_CHECK;
			countdownToNextDownload();
		}

		while (true) {
			if (shouldDownload()) {
				downloadList = new ArrayList<Sheep>();

				// An empty result counts as failure, so a server list with no sheep is retried in
				// the same way as a network error.
				while ((downloadList = getSheepList()).size() == 0) {
					Log.i(Const.LOG_ID, String.format(
							"Error getting sheep list, rettrying in %d seconds",
							Const.SECONDS_BETWEEN_NET_CHECK));
					timeToNextDownload = Const.SECONDS_BETWEEN_NET_CHECK;
					countdownToNextDownload();
				}

				Log.i(Const.LOG_ID, "Sheep to download found on sheep server: " + downloadList.toString());
				
				ArrayList<Sheep> toDownload = downloadList;
				// Leftovers from each pass are fed back in until all are stored or downloading is
				// no longer allowed.
				while (toDownload.size() > 0 && shouldDownload()) {
					toDownload = downloadSheep(toDownload);
					if (toDownload.size() > 0) {
						if (sheepCredits.canDownloadSheep()) {
							Log.i(Const.LOG_ID, String.format(
									"Not all sheep were downloaded, "
											+ "retrying in %d seconds.",
									Const.SECONDS_BETWEEN_NET_CHECK));
							timeToNextDownload = Const.SECONDS_BETWEEN_NET_CHECK;
							countdownToNextDownload();
						} else {
							// wait indefinitely:
							timeToNextDownload = -1;

							try {
								synchronized (this) {
									// Blocks until another thread calls notify on this object;
									// resetTimeToNextDownload cannot end this wait.
									this.wait();
								}
							} catch (InterruptedException e) {
							}

							// reset timeToNextDownload to 0 so that our loop
							// resumes:
							timeToNextDownload = 0;
						}
					}
				}
			}
			// The next round waits SECONDS_BETWEEN_DOWNLOADS after a pass while downloading stays
			// allowed, otherwise the shorter network-check interval.
			if (shouldDownload()) {
				Log.i(Const.LOG_ID, String.format(
						"Download finished, next try in %d seconds",
						Const.SECONDS_BETWEEN_DOWNLOADS));
				timeToNextDownload = Const.SECONDS_BETWEEN_DOWNLOADS;
			} else {
				Log.i(Const.LOG_ID, String.format(
						"Download only on WiFi and with SD mounted, next check in %d seconds",
						Const.SECONDS_BETWEEN_NET_CHECK));
				timeToNextDownload = Const.SECONDS_BETWEEN_NET_CHECK;
			}
			countdownToNextDownload();
		}
	}

	public void closeFiles() {
		Log.i(Const.LOG_ID, "closing all client files requested");
		needCloseFiles = true;
	}

	/**
	 * Only a running countdown is cleared; the -1 wait state is left as it is.
	 */
	public void resetTimeToNextDownload() {
		if (timeToNextDownload > 0) {
			timeToNextDownload = 0;
		}
	}
}
