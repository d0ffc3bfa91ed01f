/*
 * Holds the app-wide constants: storage paths and file extensions, network timing, server request
 * formats, animation timings, index-cache image geometry, intent and message keys, attachment
 * watermark settings, store items, and the file-name patterns used to sort sheep files.
 */
package com.belrito.electricsheep;

import java.util.regex.Pattern;

public class Const {
	
	public static final String DATA_DIR = "/electricsheep/";
	
	/**
	 * 32768 bytes, or 32 KiB, per download read.
	 */
	public static final int DOWNLOAD_BUF_LEN = 32768;
	public static final int SECONDS_BETWEEN_NET_CHECK = 60;          // 60 seconds
	public static final int SECONDS_BETWEEN_DOWNLOADS = 3600;       // one hour
	
	public static final String VIDEO_EXT = "shp";
	public static final String TMP_EXT = "tmp";
	
	public static final String LOG_ID = "electricsheep";
	
	public static final String KEY_CLIENT = "key";
	public static final int CONTROLS_SLIDE_MILIS = 300;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, or ten minutes.
	 */
	public static final int TIME_BETWEEN_WARNINGS_MILIS = 10 * 60 * 1000;
	public static final int FADE_IN_MILIS = 2 * 1000;
	public static final int FADE_IN_AFTER_FADE_OUT_MILIS = 200;
	/**
	 * 1.5 * 1000 is cast to int, giving 1500 ms.
	 */
	public static final int FADE_OUT_MILIS = (int) (1.5 * 1000);
	public static final int ZOOM_FADE_IN_MILIS = 500;
	public static final int ZOOM_FADE_OUT_MILIS = 1000;

	public static final int BACK_FWD_SKIP_FRAMES = 80;
	public static final int STATUS_REFRESH_MILIS = 500;
	
	/**
	 * Fill with String.format: server base (expected to end in a slash, since "cgi" follows
	 * directly), user id and client version.
	 */
	public static final String HTTP_LIST_REQ = "%scgi/list?u=%s&v=%s";
	/**
	 * Takes the same three strings, then two integers (%d) for the sheep id and the vote.
	 */
	public static final String HTTP_VOTE_REQ = "%scgi/vote?u=%s&v=%s&id=%d&vote=%d";
	public static final String HTTP_REDIR_REQ = "http://community.sheepserver.net/query.php?q=redir&u=%s&p=%s&v=%s&i=%s";
	public static final String HTTP_STATUS_URL = "http://v2d7c.sheepserver.net/cgi/node.cgi?id=%d&detail=mobile";
	public static final String DELETED_EXT = "xxx";

	public static final String HANDLER_SHEEP_NAME_KEY = "name";
	public static final String HANDLER_SHEEP_FRAME_BITMAP_KEY = "frame";
	public static final String HANDLER_MESSAGE_LIST_KEY = "list";

	/**
	 * The zoom size goes from 0.6 down to 0.5, then up to 1.0.
	 */
	public static final float ZOOM_START_SIZE=0.6f;
	public static final float ZOOM_MID_SIZE=0.5f;
	public static final float ZOOM_END_SIZE=1.0f;
	
	public static final int INDEX_CACHE_IMAGE_TOTAL_WIDTH = 480;
	public static final int INDEX_CACHE_IMAGE_HEIGHT = 43;
	public static final int INDEX_CACHE_IMAGE_MARGIN_LEFT = 1;
	public static final int INDEX_CACHE_IMAGE_MARGIN_TOP = 7;
	public static final int INDEX_CACHE_IMAGE_WIDTH = 78;
	/**
	 * Six tiles of 78 px use 468 px of the 480 px total width.
	 */
	public static final int INDEX_CACHE_IMAGE_TILES = 6;
	
	public static final int INDEX_CACHE_FILMSTRIP_WIDTH = 80;
	public static final int INDEX_CACHE_FILMSTRIP_HEIGHT = 57;
	public static final String INDEX_CACHE_DIR_NAME = "index.cache";
	
	public static final String KEY_TEXT_ACTIVITY_TITLE_ID = "title_id";
	public static final String KEY_TEXT_ACTIVITY_TEXT = "text";
	
	public static final String KEY_SHEEP_TO_PLAY = "sheep_to_play";
	public static final String KEY_SHEEP_INDEX_FRAME_TO_PLAY = "index_frame_to_play";	
	
	/**
	 * Prefix for the client version string.
	 */
	public static final String VERSION_PREFIX = "AND_";
	
	public static final int ATTACHMENT_WATERMARK_SIZE = 20;
	public static final int ATTACHMENT_WATERMARK_ALPHA = 192;
	public static final int ATTACHMENT_WATERMARK_SHADOW_OFFSET = 3;
	public static final int ATTACHMENT_WATERMARK_SHADOW_RADIUS = 3;
	public static final int ATTACHMENT_WATERMARK_MARGIN = 10;
	public static final int ATTACHMENT_JPEG_QUALITY = 80; 
	
	/**
	 * The %s receives the part of the name between "electricsheep." and ".jpg".
	 */
	public static final String ATTACHMENT_FILENAME_FORMAT = "electricsheep.%s.jpg";
	
	public static final int STARTING_SHEEP_CREDITS = 200;
	
	public static final float parallaxWallpaperScale = 2.0f;
	public static final float parallaxWallpaperInvisiblePart = 0.39999998f;
	public static final float parallaxWallpaperVisiblePart = 0.6f;

	
	public static final int MAX_HISTORY_SIZE = 100;
	
	// Debug
	public static final boolean DEBUG_ENABLED = false;
	
	/**
	 * Pairs a store SKU with the number of sheep that it grants.
	 */
	public static class MarketItemEntry {
		public String sku;
		public int sheepCount;

		public MarketItemEntry(String newSku, int newCount) {
			sku = newSku;
			sheepCount = newCount;
		}
	}

	/**
	 * Holds one entry: SKU dl_101, worth 100 sheep.
	 */
	public static final MarketItemEntry[] MARKET_ITEMS = { 
		new MarketItemEntry("dl_101", 100),
	};
	
	public static final String MARKET_PUBLIC_KEY = "YOUR_MARKET_PUBLIC_KEY";
	
	public static final String APP_MARKET_LINK = "https://market.android.com/details?id=com.belrito.electricsheep";
	
	public static final String GOO_GL_API_KEY = "YOUR_GOO_GL_API_KEY";
	
	/**
	 * Matches a complete sheep file name: four groups of exactly five digits joined by '=', ending
	 * in ".shp" (VIDEO_EXT), for example 00001=00002=00003=00004.shp; each group is captured.
	 */
	public static final Pattern goodSheepPattern = Pattern.compile("^(\\d{5})=(\\d{5})=(\\d{5})=(\\d{5})\\.shp$");
	/**
	 * Matches partial downloads, that is, any name ending in ".shp.tmp" (VIDEO_EXT then TMP_EXT).
	 */
	public static final Pattern tmpSheepPattern = Pattern.compile("^.+\\.shp\\.tmp$"); 
	/**
	 * The greedy prefix consumes up to the last '/', so group 1 captures only the final path
	 * segment ending in ".xxx" (DELETED_EXT).
	 */
	public static final Pattern delSheepPattern = Pattern.compile("^.+/(.+\\.xxx)$"); 
}
