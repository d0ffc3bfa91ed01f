/*
 * Supplies list rows for the sheep index, each showing a title and a filmstrip of thumbnails taken
 * from the sheep's zip archive. getView reuses row views through a ViewHolder, clears the image
 * and posts a task that builds or fetches the strip with LoadBitmap. LoadBitmap samples evenly
 * spaced entries, draws each over a film-frame drawable and caches the result by sheep name in
 * ElectricSheepApplication.imageCache.
 */
package com.belrito.electricsheep;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SheepIndexItemAdapter extends ArrayAdapter<Sheep> {
    int resource;
    String response;
    Activity activity;
    Handler handler;

    public SheepIndexItemAdapter(Activity context, int resource, List<Sheep> items) {
        super(context, resource, items);
        this.resource = resource;
        this.activity = context;
        handler = new Handler();
    }

    /**
     * Returns the cached strip, or builds one from the archive and caches it. It returns null on
     * any failure, and since null is not cached, the next call tries again.
     */
    public Bitmap LoadBitmap(Sheep sheep) {
        Bitmap result=null;
        String sheepName=sheep.toString(R.id.sheep_name_no_extension);
        result = ElectricSheepApplication.imageCache.get(sheepName);

        if(result==null) {
            result = Bitmap.createBitmap(Const.INDEX_CACHE_IMAGE_TOTAL_WIDTH, Const.INDEX_CACHE_FILMSTRIP_HEIGHT, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(result);

            String dir = Environment.getExternalStorageDirectory() + Const.DATA_DIR;
            ZipFile zf = null;
            try {
                zf = new ZipFile(new File(dir + sheep));
                int size = zf.size();
                int[] frames = new int[Const.INDEX_CACHE_IMAGE_TILES];
                for (int i = 0; i < frames.length; i++) {
                    // Evenly spaced entry indices. Example: 100 entries and 5 tiles give 0, 20,
                    // 40, 60, 80. With fewer entries than tiles, indices repeat, matching stops at
                    // the first repeat, and the remaining tiles stay blank.
                    frames[i] = i * size / frames.length;
                }

                Enumeration<? extends ZipEntry> entries = zf.entries();
                int frameindex = 0;
                int bmpindex = 0;
                Bitmap film = BitmapFactory.decodeResource(activity.getResources(), R.drawable.filmstrip);

                while (true) {
                    ZipEntry ze = entries.hasMoreElements() ? entries.nextElement() : null;
                    if (ze == null) {
                        break;
                    }
                    // Entries are visited in archive order, and only those whose index is the next
                    // sampled one are decoded.
                    if (frames[bmpindex] == frameindex) {
                        InputStream is = zf.getInputStream(ze);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding at a quarter of the width and height keeps memory low before
                        // the scale to thumbnail size.
                        options.inSampleSize = 4;
                        Bitmap bmpTmp = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                        Bitmap bmp = Bitmap.createScaledBitmap(bmpTmp, Const.INDEX_CACHE_IMAGE_WIDTH, Const.INDEX_CACHE_IMAGE_HEIGHT, false);
                        bmpTmp.recycle();
                        // Each tile gets the film-frame graphic at its slot, and the thumbnail is
                        // drawn inside it, offset by the left and top margins.
                        canvas.drawBitmap(film, bmpindex * Const.INDEX_CACHE_FILMSTRIP_WIDTH, 0, null);
                        canvas.drawBitmap(bmp, bmpindex * Const.INDEX_CACHE_FILMSTRIP_WIDTH + Const.INDEX_CACHE_IMAGE_MARGIN_LEFT, Const.INDEX_CACHE_IMAGE_MARGIN_TOP, null);
                        bmp.recycle();
                        bmpindex++;
                        if (bmpindex == frames.length) {
                            break;
                        }
                    }
                    frameindex++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A partly drawn strip is discarded rather than cached.
                result = null;
            } finally {
                try {
                    if (zf != null)
                        zf.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (result != null) {
                ElectricSheepApplication.imageCache.put(sheepName, result);
            }
        }
        return result;
    }

    private class ViewHolder {
        public TextView title;
        public ImageView image;

        public ViewHolder(TextView t, ImageView i) {
            title=t;
            image=i;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout newView;

        final Sheep sheep = getItem(position);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int width = dm.widthPixels;

        String title = sheep.toString(R.id.sheep_name_index);
        ViewHolder holder;
        if(convertView==null) {
            newView=new LinearLayout(getContext());
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(resource, newView, true);
            holder = new ViewHolder((TextView) newView.findViewById(R.id.sheepTitle),
                                                        (ImageView) newView.findViewById(R.id.rowImage));
            newView.setTag(holder);
        }
        else {
            newView=(LinearLayout)convertView;
            holder=(ViewHolder)newView.getTag();
        }

        holder.title.setText(title);
        // Clearing first stops a recycled row from showing the previous sheep's strip while the
        // posted load is pending.
        holder.image.setImageBitmap(null);

        final ViewHolder holder1 = holder;

        // Set the contents of the image row
        handler.post(new Runnable() {
            public void run() {
                Bitmap image=LoadBitmap(sheep);
                holder1.image.setImageBitmap(image);
                // the filmstrip could not be built, leave the row empty
                if (image != null) {
                    // Scales the strip's height to the screen width while keeping its aspect
                    // ratio. Example: a 500x100 strip on a 1080-pixel-wide screen gives 216.
                    holder1.image.setMinimumHeight(image.getHeight()*width/image.getWidth());
                }
            }
        });
        return newView;
    }
}
