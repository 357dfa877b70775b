/*
 * Checks on a background thread whether installed charts and document sets are stale, and whether
 * the loaded flight plan lacks required areas, then hands both flags to a map fragment. check
 * cancels any earlier run and starts an UpdateCheckThread. That thread writes its results into the
 * outer missingOrExpired and missingForFlightPlan fields, checking maps, then documents, then the
 * flight plan, and skipping each stage once something is already stale. A runnable posted to the
 * activity's handler delivers the results, and a thread told to die never posts it.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;

public class ChartChecker
{

    boolean missingOrExpired;
    boolean missingForFlightPlan;
    BaseActivity activity;

    /**
     * Maps each chart type key to the preference name that enables it and the default used when
     * that preference is unset.
     */
    private static HashMap<String, ChartSetting> chartSettings = new HashMap<String, ChartChecker.ChartSetting>();

    static {
        chartSettings.put("sectional", new ChartSetting("VFR", true));
        chartSettings.put("tac", new ChartSetting("TAC", true));
        chartSettings.put("heli", new ChartSetting("HELI", false));
        chartSettings.put("loalt", new ChartSetting("IFRLO", true));
        chartSettings.put("hialt", new ChartSetting("IFRHI", true));
        chartSettings.put("iap", new ChartSetting("IFRAP", true));
        chartSettings.put("afd", new ChartSetting("AFD", true));
    }

    private static class ChartSetting
    {
        String name;
        boolean defValue;
        public ChartSetting(String name,boolean defValue)
        {
            this.name = name;
            this.defValue = defValue;
        }
    }

    /**
     * An unknown type counts as disabled. Example: "heli" reads the "HELI" preference and gives
     * false if it was never set, while "tac" gives true by default.
     */
    public static boolean isChartEnabled(SharedPreferences sharedPref, String type)
    {
        ChartSetting cs = chartSettings.get(type);
        return (cs == null) ? false : sharedPref.getBoolean(cs.name,cs.defValue);
    }

    UpdateCheckThread t = null;
    File iapSigFile;
    File afdSigFile;

    public ChartChecker(BaseActivity activity)
    {
        this.activity = activity;
        iapSigFile = activity.paths.iapSigFile;
        afdSigFile = activity.paths.afdSigFile;
    }

    /**
     * Only flags the thread, which runs on to its next shouldDie check but will not post its
     * callback; dropping the reference lets check start a fresh one.
     */
    public void killThread()
    {
        if (t != null)
        {
            t.shouldDie = true;
            t = null;
        }
    }

	public void check(final EldaTiaActivity activity,
	                  final MapFragment mapFrag,
	                  final Map[] maps,
                      final Plates[] docs)
	{
		// Cancels a run still in progress, so only the newest thread's callback reaches the
		// fragment.
		killThread();
        // With no database, no thread starts and the fragment is not notified.
        if (activity.db != null)
        {
		    activity.backgroundTaskImmediate(t = new UpdateCheckThread(activity,maps,docs, new Runnable()
            {
                public void run()
                {
                    mapFrag.notifyExpiredCharts(missingForFlightPlan, missingOrExpired);
                }
            }));
        }
	}
	class UpdateCheckThread extends Thread
	{
		SharedPreferences settings;
		Database db;
        Handler handler;
        Runnable done;
        Map[] maps;
        Plates[] docs;
        /**
         * Volatile because it is set from the calling thread and read inside the worker.
         */
        volatile boolean shouldDie = false;
		
		public UpdateCheckThread(BaseActivity activity,
                                 Map[] maps,
                                 Plates[] docs,
                                 Runnable done)
		{
			super("ChartChecker");
			this.maps = maps;
            this.docs = docs;
            this.done = done;
			db = activity.db;
			handler = activity.getHandler();
			settings = PreferenceManager.getDefaultSharedPreferences(activity);
		}

		/**
		 * Returns at the first enabled map whose stored digest is missing or differs from the
		 * needed one, since one stale map is enough. Null entries and disabled chart types are
		 * skipped.
		 */
		public void checkMaps()
		{
            if (missingOrExpired)
                return; // already out of date

			for (Map m:maps)
			{
				if (m == null)
					continue;
				if (!isChartEnabled(settings,m.type))
				    continue;

				String neededDigest = m.neededDigest();
				String currentDigest = m.currentDownloadMark();
				// A null digest on either side counts as out of date.
				boolean uptodate = (currentDigest != null) && (neededDigest != null) && neededDigest.equals(currentDigest);

                // Checked after the digest work, so a cancelled run leaves the shared flags
                // untouched.
                if (shouldDie)
                    return;

				missingOrExpired |= !uptodate;
				if (!uptodate)
				{
                    Log.v("EldaTia", String.format("map type %s out of date, current SHA1 (%s) != known SHA1 (%s)",
                            m.type, currentDigest, neededDigest));
                    return;
				}
			}
		}
		
		/**
		 * Same pattern as checkMaps, but reads the current digest from each plate set's signature
		 * file, using the outer activity field rather than the one passed to check.
		 */
		public void checkDocuments()
		{
            if (missingOrExpired)
                return; // already out of date

			for (Plates plates:docs)
			{
                if (plates == null)
                    continue;
                if (!isChartEnabled(settings,plates.type))
                    continue;

                String neededDigest = plates.neededDigest();
                String currentDigest = Util.readMark(activity, plates.getSigFile());
                boolean uptodate = (currentDigest != null) && (neededDigest != null) && neededDigest.equals(currentDigest);

                if (shouldDie)
                    return;

                missingOrExpired |= !uptodate;
                if (!uptodate)
                {
                    Log.v("EldaTia", String.format("%s plates out of date, current SHA1 (%s) != known SHA1 (%s)",
                            plates.type,currentDigest,neededDigest));
                    return;
                }
            }
		}

        public void checkForFlightPlan()
        {
            // Only a full activity is cast to reach the flight plan, and the check is skipped when
            // charts are already known stale.
            if (activity.isFullActivity() && !missingOrExpired)
            {
                EldaTiaActivity dact = (EldaTiaActivity)activity;
                boolean missing = dact.fp != null && dact.fp.checkRequiredTerritories(this);
                if (!shouldDie)
                    missingForFlightPlan = missing;
            }
        }

		@Override
		public void run()
		{
            // Flags are reset here, so each run starts from false; if the database is unusable
            // they stay false and the callback still fires.
            if (shouldDie)
                return;
            missingOrExpired = false;
            missingForFlightPlan = false;
			if (activity.isDatabaseUsable())
			{
				checkMaps();
				checkDocuments();
                checkForFlightPlan();
			}

			// Posting makes done run on the handler's thread instead of this worker.
			handler.post(new Runnable()
            {
                public void run()
                {
                    if (!shouldDie)
                        done.run();
                }
            });
		}
		
	}
}
