/*
 * Tracks used and total sheep download credits and saves both in one preferences string under the
 * key "sid". On first use the constructor stores 0 used of 200 total; otherwise it parses the
 * stored string. Each change bumps a counter and calls updatePrefs, which writes a fresh
 * 64-character random hex string with both counts embedded at random offsets.
 */
package com.belrito.electricsheep;

import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class SheepCreditsManager {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private int usedCredits;
    private int totalCredits;

    private static final String prefsKey = "sid";

    public SheepCreditsManager(SharedPreferences dp, SharedPreferences.Editor dpe) {
        prefs = dp;
        prefsEditor = dpe;

        String sid = prefs.getString(prefsKey, "");
        if ( sid.length() == 0 ) {
            usedCredits = 0;
            totalCredits = 200;
            updatePrefs();
        }
        else {
            // Characters 0-1 hold the offset of the used count and 5-6 the offset of the total.
            // Each count runs from its offset up to the first "F" after it.
            int freePos = Integer.parseInt(sid.substring(0, 2));
            int paidPos = Integer.parseInt(sid.substring(5, 7));

            String usedCreditsStr = sid.substring(freePos);
            usedCredits = Integer.parseInt(usedCreditsStr.substring(0, usedCreditsStr.indexOf("F")));

            String paidCreditsStr = sid.substring(paidPos);
            totalCredits = Integer.parseInt(paidCreditsStr.substring(0, paidCreditsStr.indexOf("F")));

            Log.i("electricsheep", String.format("Sheep credits: %d/%d", usedCredits, totalCredits));
        }
    }

    private void updatePrefs() {
        SecureRandom rnd = new SecureRandom();
        // The offsets fall in 10..29 and 40..59, so each prints as exactly two digits. Example:
        // freePos 12, paidPos 45, used 3 and total 200 give "12", 3 random chars, "45", 5 random
        // chars, "3F" at 12-13, random chars through 44, "200F" at 45-48, then random chars to 63,
        // for 64 in all.
        int freePos = rnd.nextInt(20) + 10;
        int paidPos = rnd.nextInt(20) + 40;

        String sid = String.format("%016X%016X%016X%016X", rnd.nextLong(), rnd.nextLong(), rnd.nextLong(), rnd.nextLong());

        sid = freePos
            + sid.substring(2, 5)
            + paidPos
            + sid.substring(7, freePos)
            + usedCredits
            + "F"
            + sid.substring(freePos+1+String.valueOf(usedCredits).length(), paidPos)
            + totalCredits
            + "F"
            + sid.substring(paidPos+1+String.valueOf(totalCredits).length(), 64);

        // commit writes synchronously, so the new counts are stored before this method returns.
        prefsEditor.putString(prefsKey, sid);
        prefsEditor.commit();
        Log.i("electricsheep", String.format("Sheep credits: %d/%d", usedCredits, totalCredits));
    }

    public void countDownloadedSheep() {
        this.usedCredits++;
        updatePrefs();
    }

    public boolean addSheepCredits(int quantity) {
        this.totalCredits += quantity;
        updatePrefs();
        return true;
    }

    public boolean canDownloadSheep() {
        return (usedCredits < totalCredits);
    }

    public int getUsedCredits() {
        return this.usedCredits;
    }

    public int getAvailableCredits() {
        return this.totalCredits - this.usedCredits;
    }

    /**
     * Replaces the used count with the argument rather than adding it.
     */
    public void adjustCredits(int adjustment) {
        usedCredits = adjustment;
        updatePrefs();
    }
}
