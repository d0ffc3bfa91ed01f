/*
 * Shows the current sheep list sorted by name in a ListView and returns the chosen sheep to the
 * caller. onTouch records which horizontal tile of a row was touched, and onItemClick puts that
 * tile and the sheep's name into the result, then finishes.
 */
package com.belrito.electricsheep;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Index extends Activity implements AdapterView.OnItemClickListener, View.OnTouchListener {
	private ListView lv;
	private int clickedFrame;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		 
		setContentView(R.layout.index);

		lv = (ListView) findViewById(R.id.sheepList);
		lv.setOnItemClickListener(this);
		lv.setOnTouchListener(this);
		
		fillIndexList();
	}

	private void fillIndexList() {
		final ArrayList<Sheep> sheepList = ElectricSheepApplication.getSheepList();
		if(sheepList == null) return;
		// A sorted copy leaves the shared list's order as the decoder and the other readers see
		// it.
		ArrayList<Sheep> tmpList = (ArrayList<Sheep>)sheepList.clone();
		Collections.sort(tmpList, new Comparator<Sheep>() {
			@Override
			public int compare(Sheep l, Sheep r) {
				// The names are zero-padded, so string order here matches numeric order by
				// generation, then id, then frames.
				return l.toString().compareTo(r.toString()); // Compare as strings to have a well-defined ordering
		    }
		});

		SheepIndexItemAdapter sii = new SheepIndexItemAdapter(this, R.layout.sheep_index_item, tmpList);
		lv.setAdapter(sii);
			
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Refill the list for the new configuration
		fillIndexList();
		
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Sheep sheep = (Sheep)lv.getAdapter().getItem(pos);
		Intent ret = new Intent();
		ret.putExtra(Const.KEY_SHEEP_TO_PLAY, sheep.toString());
		ret.putExtra(Const.KEY_SHEEP_INDEX_FRAME_TO_PLAY, clickedFrame);
		// The request-code id is used as the result code for the caller.
		setResult(R.id.request_code_play_sheep, ret);
		finish();
	}


	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_UP) {
			DisplayMetrics dm = new DisplayMetrics(); 
	        getWindowManager().getDefaultDisplay().getMetrics(dm); 
			int w = dm.widthPixels;
			// Maps the lift position to a tile: with 5 tiles on a 1000-pixel-wide display, x = 430
			// gives (int)(5*430/1000) = 2.
			clickedFrame = (int)(Const.INDEX_CACHE_IMAGE_TILES * ev.getX() / w);
		}
		// Returning false leaves the event to the list, so its click handling still runs and
		// onItemClick reads the frame stored here.
		return false;
	}
}
