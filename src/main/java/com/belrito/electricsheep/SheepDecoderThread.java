/*
 * Runs a background loop that turns sheep, zip archives of images in dataDir, into bitmaps one
 * frame at a time. Other threads choose what plays by moving an index through a play history and
 * setting sheepChanged, and seek by adjusting frameSkip. They wake the loop with notify. After
 * each decode the loop parks in wait until decodeNextFrame sets nextFrameRequested or another
 * notify arrives. Consumers take each frame once through getFrame.
 */
package com.belrito.electricsheep;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SheepDecoderThread extends Thread {
    private final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    private final byte[] bitmapTempStorage = new byte[16384]; // 16k temp storage for bitmap decoding

    /**
     * Ring of recent bitmaps reused as decode targets. It exists only when bitmap reuse is
     * available; otherwise it stays null and every access is guarded by bitmapReuseAvailable.
     */
    private Bitmap[] frames;
    private int frameIndex;

    private ArrayList<Sheep> sheepList;
    /**
     * Sheep played so far, with current indexing into it. A current of -1 means nothing is
     * selected, and the list is trimmed from the front to Const.MAX_HISTORY_SIZE.
     */
    private ArrayList<Sheep> history;
    private int current;
    /**
     * Pending seek in frames, positive forward and negative backward. The run loop consumes it,
     * and any part left over when a sheep ends carries into the next one.
     */
    private int frameSkip;
    Sheep currentSheep;

    // needed so that we can skip frames when rewinding or doing backward fast seek
    private int framesFromBeginning;

    private Context ctx;
    private String dataDir;
    private Random rnd;
    /**
     * Set by closeFiles. While this or sheepChanged is true, each loop iteration closes the open
     * stream; this flag is cleared only after a wait for unmounted storage.
     */
    private boolean needCloseFiles;
    private boolean sheepChanged;
    private Handler handler;

    /**
     * Most recent decoded bitmap. Null means no frame, so haveFrame returns false and getFrame
     * throws NoFrameException.
     */
    private Bitmap nextFrame;

    /**
     * True from a successful decode until getFrame hands that frame out.
     */
    private boolean nextFrameReady;
    private boolean nextFrameRequested; // set by decodeNextFrame, so a request made before the wait is not lost

    long lastDecodeTimestamp;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SheepDecoderThread(Context ctx, String dataDir) {
        super();
        setName("SheepDecoder");

        this.ctx = ctx;
        this.dataDir = dataDir;
        rnd = new Random();
        resetHistory();

        handler = new Handler();

        // Mutable output and inBitmap reuse need API 11 or later, so the ring and these options
        // apply only there.
        if ( bitmapReuseAvailable() ) {
            // 5 bitmaps should suffice (1 rendering, 1 in renderer.nextFrame, 1 in decoder.nextFrame, 1 in play thread, 1 spare)
            frames = new Bitmap[5];

            bitmapOptions.inMutable = true;
            bitmapOptions.inSampleSize = 1;
        }
        bitmapOptions.inTempStorage = bitmapTempStorage;
    }

    /**
     * Opens nothing itself. It sets sheepChanged and wakes the loop so that run closes its stream
     * and reopens history[current] on its next pass.
     */
    private void playCurrentSheep() {
        // if we're trying to play unset sheepfile, - i.e. this occurs when all
        // displayed sheep are filtered out by the user
        if ( current < 0 ) {
            sheepChanged = true;
            synchronized(this) {
                notify();
            }
            ElectricSheepApplication.notifyFrameChange();
        }
        else {
            Sheep cur = history.get(current);

            // - i.e. the set of sheep to draw from might be different than initially provided
            // reset the history - i.e. do not allow returning to sheep that are not part of the set now
            if ( isSheepOnList(cur) == false ) {
                resetHistory();
                playNext(true);
            }

			sheepChanged=true;
            synchronized(this) {
                notify();
            }
            ElectricSheepApplication.notifyFrameChange();

            // history might be empty while the application is reacquiring the sheep list
            if ( history.size() > current && current >= 0 ) {
                Log.i(Const.LOG_ID, String.format("Playing sheep: %s", history.get(current).toString()));
            }
        }

    }

    /**
     * Matches by toString, the name that run also uses to build the file path, rather than by
     * equals.
     */
    private boolean isSheepOnList(Sheep sheep) {
        boolean result = false;
        for ( Sheep listSheep : sheepList ) {
            if ( listSheep.toString().equals(sheep.toString()) ) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void playSheepByName(String sheepName, int startFrame) {
        ArrayList<Sheep> matching = new ArrayList<Sheep>();

        // Opening the archive first means a missing or unreadable file only logs a trace, and
        // nothing about playback changes.
        File f = new File(dataDir + sheepName);
        try {
            ZipFile zipFile = new ZipFile(f);
            for ( Sheep sheep : this.sheepList ) {
                if ( sheep.toString().equals(sheepName) ) {
                    matching.add(sheep);
                    break;
                }
            }
            if ( matching.size() > 0 ) {
                playRandomSheepFromSet(matching);
                // startFrame is a filmstrip tile index, mapped the same way the index thumbnails
                // are chosen. Example: 200 entries, tile 2 and 5 tiles gives 200*2/5 = 80 frames
                // to skip. Multiplying before dividing keeps the integer result exact.
                frameSkip = zipFile.size() * startFrame / Const.INDEX_CACHE_IMAGE_TILES;
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetHistory() {
        history = new ArrayList<Sheep>();
        current = -1;
    }

    public int getSheepListSize() {
        return sheepList == null ? 0 : sheepList.size();
    }

    /**
     * Needs a valid current. A candidate is a different sheep whose first frame equals the current
     * sheep's last frame, in the same generation, so playback continues seamlessly.
     */
    private boolean isCandidate(Sheep sheep) {
        Sheep cur = history.get(current);
        return !sheep.equals(cur) && sheep.getFirstFrame() == cur.getLastFrame() && sheep.getGeneration() == cur.getGeneration();
    }

    public Sheep getCurrentSheep() {
        Sheep result = null;

        if ( current >= 0 ) {
            result = history.get(current);
        }
        return result;
    }

    private void playRandomSheepFromSet(ArrayList<Sheep> sheepList) {
        if (sheepList == null || sheepList.size() == 0) {
            return;
        }

        // The pick is appended at the end even after playPrev moved current back, and current then
        // jumps to it.
        history.add(sheepList.get(rnd.nextInt(sheepList.size())));

        int end = history.size();
        // Only the overflow is removed from the front. If the history holds MAX_HISTORY_SIZE + 1
        // entries, start is 1 and one oldest entry goes.
        int start = (end > Const.MAX_HISTORY_SIZE) ? (end - Const.MAX_HISTORY_SIZE) : 0;
        for ( int i=0; i < start; i++ ) {
            history.remove(0);
        }

        current = history.size() - 1;
        playCurrentSheep();
    }

    public void rewind() {
        // The run loop turns this into a reopen-and-skip on its next pass; see the backward seek
        // there.
        frameSkip -= Const.BACK_FWD_SKIP_FRAMES;
        ElectricSheepApplication.renderer.notifyFrameChange(true);
    }

    public void fastForward() {
        frameSkip += Const.BACK_FWD_SKIP_FRAMES;
        ElectricSheepApplication.renderer.notifyFrameChange(true);
    }

    public void playPrev() {
        // At index 0 there is nothing earlier to step back to, so nothing happens.
        if (current != 0) {
            current--;
            playCurrentSheep();
        }
    }

    public void playNext(boolean overrideLoopLock)
    {
        // The loop-lock preference replays the current sheep. Callers reacting to errors or list
        // changes pass true so they are not stuck on a sheep that must be left.
        if (!overrideLoopLock && current >= 0 && ElectricSheepApplication.defaultPrefs.getBoolean(ctx.getString(R.string.prefs_key_loop_lock), false))
        {
            playCurrentSheep();
        }
        else if (current < 0) {
            playRandomSheepFromSet(sheepList);
        } else if (history.size() > current + 1) {
            current++;
            playCurrentSheep();
        } else {
            ArrayList<Sheep> candidates = new ArrayList<Sheep>();
            for ( Sheep sheep : sheepList ) {
                if ( isCandidate(sheep) ) {
                    candidates.add(sheep);
                }
            }

            if (candidates.size() > 0) {
                playRandomSheepFromSet(candidates);
            } else if (sheepList.size() > 0) {
                playRandomSheepFromSet(sheepList);
            }
            else {
                // Empty list: current becomes -1 and the run loop waits until the history is
                // filled again.
                resetHistory();
            }
        }
    }

    public void playRandom() {
        playRandomSheepFromSet(sheepList);
    }

    private void wipeInvalidSheep(Sheep sheep, String errorMessage) {

        if ( sheep != null ) {
            Log.e(Const.LOG_ID, "invalid sheep " + sheep.toString() + ": " + errorMessage);
            // Removed from the list before playNext so it cannot be chosen again.
            sheepList.remove(sheep);
        }
        playNext(true);

        // remove sheep even if it isn't in list (e.g. downloaded manually) since it's non-decodeable anyway
        if ( sheep != null ) {
            ElectricSheepApplication.client.deleteSheep(sheep);
        }
    }

    /**
     * Stores the given list itself. Playback starts only when requested and either nothing is
     * selected or the list is empty.
     */
    public void setSheepList(ArrayList<Sheep> sheep, boolean playNext) {
        sheepList = sheep;
        ElectricSheepApplication.debug("setting sheep list of size " + sheep.size());
        if ( playNext && (current < 0 || sheep.size() == 0) ) {
            playNext(true);

            // in case of incoming empty list (e.g. moving a filtered sheep to favorites),
            // the thread would be blocked at synchronized wait until we notify it
            if ( sheep.size() == 0 ) {
                // Clearing nextFrame makes haveFrame false so consumers stop showing the old
                // frame.
                nextFrame = null;
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    public void closeFiles() {
        Log.i(Const.LOG_ID, "closing all player files requested");
        needCloseFiles = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Returns the path of a watermarked JPEG of the latest frame, or null when there is no frame.
     */
    public String requestSheepImage() throws IOException {
        String result = null;

        if ( nextFrame != null ) {
            // make a copy because we don't want to mess up the real frame
            Bitmap nextFrameCopy = nextFrame.copy(nextFrame.getConfig(), true);

            // write 'Electric Sheep ##'
            Sheep sheep = getCurrentSheep();
            String nextFrameWatermark = "Electric Sheep " + sheep.getName();
            String nextFrameFilename = String.format(Const.ATTACHMENT_FILENAME_FORMAT, sheep.getName());
            result = dataDir + nextFrameFilename;
            FileOutputStream fos = new FileOutputStream(result);
            Canvas canvas = new Canvas(nextFrameCopy);
            Paint paint = new Paint();

            paint.setTextSize(Const.ATTACHMENT_WATERMARK_SIZE);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setAlpha(Const.ATTACHMENT_WATERMARK_ALPHA);
            paint.setShadowLayer(Const.ATTACHMENT_WATERMARK_SHADOW_RADIUS, Const.ATTACHMENT_WATERMARK_SHADOW_OFFSET, Const.ATTACHMENT_WATERMARK_SHADOW_OFFSET, Color.BLACK);
            // Text is right-aligned: x is the canvas width minus the text width minus the margin,
            // and the baseline sits the margin above the bottom.
            canvas.drawText(nextFrameWatermark, canvas.getWidth() - paint.measureText(nextFrameWatermark) - Const.ATTACHMENT_WATERMARK_MARGIN, canvas.getHeight() - Const.ATTACHMENT_WATERMARK_MARGIN, paint);
            nextFrameCopy.compress(Bitmap.CompressFormat.JPEG, Const.ATTACHMENT_JPEG_QUALITY, fos);
            fos.flush();
            fos.close();
        }

        return result;
    }

    @SuppressWarnings("serial")
	public class NoFrameException extends Exception {
    }

    @SuppressWarnings("serial")
	public class FrameNotReadyException extends Exception {
    }

    /**
     * Each decoded frame is returned once. A second call before the next decode throws
     * FrameNotReadyException.
     */
    public Bitmap getFrame() throws FrameNotReadyException, NoFrameException {
        if ( nextFrame == null ) {
            throw new NoFrameException();
        }
        else if ( nextFrameReady == false ) {
            throw new FrameNotReadyException();
        }
        else {
            nextFrameReady = false;
            return nextFrame;
        }
    }

    public boolean haveFrame() {
        return ( nextFrame != null );
    }

    boolean bitmapReuseAvailable()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * The flag is set under the same lock the loop waits on. A request made before the loop
     * reaches wait is therefore seen, and the loop does not block.
     */
    public synchronized void decodeNextFrame()
    {
        nextFrameRequested = true;
        notify();
    }

    /**
     * Each getNextEntry passes over one entry without decoding it. If the archive ends first, the
     * stream is closed, null is returned and the next sheep is selected, and the rest of frameSkip
     * applies to that sheep. Example: 30 entries left and frameSkip 50 leaves 20 to skip in the
     * next sheep.
     */
    private ZipInputStream skipFrames(ZipInputStream zis) throws IOException {
        Log.i(Const.LOG_ID, "Skipping " + frameSkip + " frames");

        while (frameSkip > 0) {
            if (zis.getNextEntry() == null) {
                zis.close();
                zis = null;

                // the end of the sheep was reached while skipping, continue with the next one
                playNext(true);
                break;
            }
            framesFromBeginning++;
            frameSkip--;
        }
        return zis;
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void run() {
        ZipInputStream zis = null;
        ZipFile zf;
        File fl;

        while (true)
        {
            if(sheepChanged||needCloseFiles)
            {
                // A null stream sends the code below to reopen from history[current].
                if(zis!=null)
                {
                    try {
						zis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
                    zis=null;
                }
            }

            // handle (dynamically) missing data files
            boolean sdMissingWaiting = false;
            // Polls every 500 ms until the storage is mounted.
            while ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false ) {
                Log.i(Const.LOG_ID, "SD card is not mounted, player waiting");
                sdMissingWaiting = true;
                try {
                    sleep(500);
                } catch ( InterruptedException ex ) {
                }
            }

            // after waiting for the storage, reload the sheep list
            if ( sdMissingWaiting ) {
                needCloseFiles = false;
                // Posted to the handler created in the constructor, so the refresh runs on that
                // handler's thread rather than here.
                handler.post(new Runnable() {
                    public void run() {
                        ElectricSheepApplication.client.refreshSheep(false);
                    }
                });
            }

            // Stays null unless a file is opened in this pass, so a later ZipException from an
            // already open stream wipes nothing and only advances.
            currentSheep = null;

            try {
                try {
                    // a negative frameSkip means seeking backwards from the current position
                    if ( zis != null && frameSkip < 0 ) {
                        // Converts the relative seek into an entry count from the start of the
                        // current archive. Example: 100 entries in, a rewind of 40 gives 60, so
                        // the current sheep is reopened and 60 entries are skipped. A rewind of
                        // 150 gives -50, and playPrev handles it.
                        frameSkip += framesFromBeginning;
                        zis.close();
                        zis = null;
                        if ( frameSkip >= 0 ) {
                            playCurrentSheep();
                        }
                        else {
                            playPrev();
                        }
                    }
                    // skip forward within the open sheep
                    if ( zis != null && frameSkip > 0 ) {
                        zis = skipFrames(zis);
                    }
                }
                catch (ZipException ex) {
                    // Rethrown so the outer handler can treat the sheep as undecodable; other I/O
                    // errors here just close the stream and move on.
                    throw ex;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    if (zis != null) {
                        try {
                            zis.close();
                        } catch (IOException ex1) {
                            ex.printStackTrace();
                        }
                        zis = null;
                        playNext(true);
                    }
                }

                // if zis is not set or current file is finished, go to next sheep
                if ( zis == null || zis.getNextEntry() == null || sheepList.size() == 0) {
                    if ( zis != null ) {
                        zis.close();
                        zis = null;
                        playNext(false);
                    }
                    else {
                        // wait until the sheep list has been (re)acquired
                        while (history.size() == 0) {
                            ElectricSheepApplication.debug("history size is 0");
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        currentSheep = history.get(current);
                        fl = new File(dataDir + currentSheep);

                        zis = new ZipInputStream(new FileInputStream(fl));
                        if ( frameSkip < 0 ) {
                            zf = new ZipFile(fl);
                            // A backward seek that ran past the start of the previous sheep counts
                            // from the end of this archive. Example: -50 with 200 entries gives
                            // 150. If it is still negative, the seek steps back one more sheep.
                            frameSkip += zf.size();
                            zf.close();
                            if ( frameSkip < 0 ) {
                                zis.close();
                                zis = null;
                                playPrev();
                            }
                        }
                        if (zis != null) {
                            // playing from beginning or skipping to end (forward)
                            if ( frameSkip > 0 ) {
                                framesFromBeginning = 0;
                                zis = skipFrames(zis);
                            }
                            // playing from beginning (only real frames, wait)
                            else {
                                // need to count fake frame as unnecessary when skipping
                                // time from beginning of the sheep
                                framesFromBeginning = 2;
                                // The first entry is read and dropped without being decoded; the
                                // second is the first frame.
                                zis.getNextEntry();
                                zis.getNextEntry();
                            }
                            sheepChanged = false;
                        }
                    }
                }
                else {
                    // Counts the entry just reached by the getNextEntry check above.
                    framesFromBeginning++;
                }
            }
            catch (ZipException ex ) {
                wipeInvalidSheep(currentSheep, ex.getMessage());
                if ( zis != null ) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    zis = null;
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file is skipped without deleting anything.
                ex.printStackTrace();
                playNext(true);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException ex1) {
                        ex.printStackTrace();
                    }
                    zis = null;
                    playNext(false);
                }
            }

            // compute real decoding FPS
            long ts = System.currentTimeMillis();
            // Frames per second from the milliseconds since the last pass. Example: 40 ms gives
            // 25. With float division, a zero interval gives Infinity rather than an exception.
            ElectricSheepApplication.realDecodeFPS = 1000.0f / (ts - lastDecodeTimestamp);
            lastDecodeTimestamp = ts;

            if (zis != null) {
                if (bitmapReuseAvailable()) {
                    // Decoding goes into the oldest of the five ring slots, so bitmaps still held
                    // by the renderer and play thread are not overwritten.
                    bitmapOptions.inBitmap = frames[frameIndex];
                }
                nextFrame = BitmapFactory.decodeStream(zis, null, bitmapOptions);
                nextFrameReady = true;
                if (bitmapReuseAvailable()) {
                    frames[frameIndex] = nextFrame;
                    if (++frameIndex == frames.length) {
                        frameIndex = 0;
                    }
                }

                // A null result means the entry is not a decodable image, so the sheep is wiped
                // and the stream is dropped.
                if ( nextFrame == null ) {
                    // currentSheep shouldn't be null at this point if
                    // (zis != null) since we re-read it when setting up
                    // zis
                    wipeInvalidSheep(currentSheep, "sheep decoding failed");
                    try {
                        zis.close();
                    } catch (IOException exc) {
                        exc.printStackTrace();
                    }
                    zis = null;
                }
                else if ( sheepList.size() > 0 ) {
                    boolean unlocked = false;
                    while (!unlocked) {
                        try {
                            synchronized (this) {
                                // wait until the next frame is requested
                                if (!nextFrameRequested)
                                    wait();
                                nextFrameRequested = false;
                                unlocked = true;
                            }
                        } catch (InterruptedException ex1) {
                            ex1.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
