/*
 * Value object for one sheep, combining the four numbers that identify it with download details
 * the client fills in later. toString builds the file and index names other classes use to find
 * and sort sheep.
 */
package com.belrito.electricsheep;

public class Sheep {
	/// Specified attributes
	int generation;
	int id;
	int firstFrame;
	int lastFrame;

	/// Dynamic attributes
	String url;
	long size;
	long created;

	/// Methods
	public Sheep(int g, int i, int f, int l) {
		generation = g;
		id = i;
		firstFrame = f;
		lastFrame = l;
	}

	/// Getters and setters
	public String getUrl()                 {  return   url; }
	public long getCreated()               {  return   created; }
	public void  setCreated(long s)        {  created = s; }
	public long getSize()                  {  return   size; }
	public void setSize(long s)            {  size   = s; }
	public void setDownloadParams(String u, long s) { url = u;    size   = s; }
	public int getGeneration()             {  return generation; }
	public int getId()                     {  return id; }
	public int getFirstFrame()             {  return firstFrame; }
	public int getLastFrame()              {  return lastFrame; }

	@Override
	public String toString() {
		return toString(R.id.sheep_name_video);
	}
	
	public String toString(int format) {
		String tmpString = "";
		switch(format) {
		case R.id.sheep_name_video:
			// Each number is padded to five digits: generation 244, id 123 and frames 0 and 0 give
			// "00244=00123=00000=00000." followed by VIDEO_EXT.
			tmpString = String.format("%05d=%05d=%05d=%05d.%s", generation, id, firstFrame, lastFrame, Const.VIDEO_EXT);
			break;
		case R.id.sheep_name_deleted:
			tmpString = String.format("%05d=%05d=%05d=%05d.%s", generation, id, firstFrame, lastFrame, Const.DELETED_EXT);
			break;
		case R.id.sheep_name_no_extension:
			tmpString = String.format("%05d=%05d=%05d=%05d", generation, id, firstFrame, lastFrame);
			break;
		case R.id.sheep_name_index:
			// No padding here, so the same sheep gives "244.123".
			tmpString = generation+"."+id;
			break;

		// Any other id returns an empty string.
		default:
			break;
		}
		return tmpString;
	}
	
	public String getName() {
		// The generation is padded to three digits and the id to five, so generation 244 and id
		// 123 give "244.00123".
		return String.format("%03d.%05d", generation, id);
	}
}
