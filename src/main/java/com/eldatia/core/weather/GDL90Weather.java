/*
 * Abstract base for GDL90 sources. activate creates the decoder, starts a GDL90Thread and
 * registers an ADSBFlightDataSource; deactivate stops playback and recording, tells the thread to
 * exit and clears the AHRS and the indicator. The thread takes bytes either from a playback log,
 * paced by its recorded timestamps, or from the subclass's getRawData, feeds them to the decoder,
 * optionally records them, and passes each decoded non-heartbeat object to handleGDL90Object,
 * which routes it by type. When the thread ends it posts an unregistration of the data source,
 * skipped if a newer thread is running. activate, deactivate and that unregistration all
 * synchronize on this instance.
 */
package com.eldatia.core.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.ErrorDialog;
import com.eldatia.core.GDL90;
import com.eldatia.core.Util;
import com.eldatia.core.flightdata.ADSBFlightDataSource;
import com.eldatia.core.flightdata.AHRS;
import com.eldatia.core.flightdata.FlightDataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class GDL90Weather extends ADSBWeather
{
    protected GDL90 gdl90;
    /**
     * Used as the data source name and in the thread name; a null argument gives "Abstract GDL90".
     */
    protected String name             = null;
    protected boolean forceDataSource = false;    // choose this source as the primary flight data source

    /**
     * Non-null while a thread runs; isListenerActive uses it to gate playback, recording and
     * notification actions.
     */
    private GDL90Thread listenerThread = null;
    /**
     * Created by activate when null and nulled only by the cleanup the thread posts when it ends.
     */
    private ADSBFlightDataSource fds;
    /**
     * Created from the first AHRSData's provider and cleared by deactivate.
     */
    private AHRS ahrs;
    /**
     * When this is false, the thread turns the indicator back on as soon as an object arrives.
     */
    private boolean indicatorActive = false;

    public GDL90Weather(EldaTiaActivity a, Runnable msgHandler, Database db, String n)
    {
        super (a, msgHandler, db);
        name = (n == null) ? "Abstract GDL90" : n;
    }

    @Override public synchronized void activate()
    {
        super.activate();
        // super.activate runs even when a thread already exists; only the thread start and setup
        // below are skipped.
        if (listenerThread != null)
            return;     // No need for a second thread if already running!

        // The decoder is kept across deactivate and activate; if its initializer fails an error
        // dialog is posted and no thread starts.
        if (gdl90 == null)
            try
            {
                gdl90 = new GDL90(baseActivity);
            }
            catch (ExceptionInInitializerError e)
            {
                baseActivity.post(new ErrorDialog(baseActivity, "GDL90", "GDL90 initialization failed in initializer"));
                return; 
            }
        indicatorActive = baseActivity.indicatorADSBactive(true);
        // Stats are reset so the indicator reflects only this session.
        gdl90.dataStats.resetDataStats();

        listenerThread = BaseActivity.backgroundTaskLong(new GDL90Thread());

        // As long as we are running, register a flight data source.
        if (fds == null)
        {
            fds = new ADSBFlightDataSource(name, baseActivity);
            FlightDataManager.registerDataSource(fds);

            // Only force this source as the chosen one when requested.
            FlightDataManager.choose(forceDataSource ? name : null);
        }
    }

    @Override public synchronized void deactivate()
    {
        super.deactivate();
        if (listenerThread != null)
        {
            // Playback and recording files are closed here before the thread is told to exit; the
            // thread is not joined and ends on its next loop check, which may wait for a blocking
            // getRawData.
            listenerThread.stopPlayback(false);
            listenerThread.stopRecording();
            listenerThread.exit = true;
            // Clearing the reference lets a later activate start a new thread and makes the
            // exiting thread's cleanup unregister the data source unless that happens first.
            listenerThread = null;
        }
        if (iv != null && iv.msgBox != null)
            iv.msgBox.setAdsb(null);
        ahrs = null;
        ((EldaTiaActivity)baseActivity).setAHRS(null);
        baseActivity.indicatorADSBactive(false);
    }

    /**
     Subclasses fill rawData with the next chunk of received GDL90 bytes.
     On no data or error, rawData.data stays null and rawData.length 0.
    */
    protected abstract void getRawData(RawGDL90Data rawData);

    /**
     * Holder reused by the thread for every chunk; only the first length bytes of data are valid.
     */
    public static class RawGDL90Data
    {
        protected byte[] data;
        protected int length;
    }

    /**
        Reads GDL90 data (from the subclass or from a playback log),
        optionally records it, and dispatches the decoded objects.
    */

    private class GDL90Thread extends Thread
    {
        /**
         * Volatile because deactivate sets it from another thread while the loop reads it.
         */
        public volatile boolean exit = false;
        private NetworkLog.Output networkLogRec = null;
        /**
         * Non-null while a log is played; while it is set, getRawData is not called.
         */
        private NetworkLog.Input _nlPlay = null;
        /**
         * Timestamp of the previous played packet; 0 means the next packet plays without delay.
         */
        private long playbackLogTimeStamp = 0;
        /**
         * Non-null while the file picker is showing, which already counts as playback.
         */
        private AlertDialog pickADSBLog = null;

        private class PlaybackFiles
        {
            boolean loop;
            ArrayList<File> files;
            Iterator<File> iterator;
            PlaybackFiles() 
            { 
                loop = false; 
                files = new ArrayList<File>(); 
                iterator = null; 
            }
        };
        private PlaybackFiles playback;

        public GDL90Thread()
        {
            super(GDL90Weather.this.name + " thread");
            playback = new PlaybackFiles();
        }

        public boolean isPlayback()
        {
           return (_nlPlay != null) || (pickADSBLog != null);
        }

        @SuppressWarnings("ConstantConditions")
        @Override public void run() 
        {
            // Reused on every pass and cleared before each getDataObjects call.
            final ArrayList<Object> objects = new ArrayList<Object>(5);
            final RawGDL90Data rawData = new RawGDL90Data();
            NetworkLog.Input.Packet p = null;

            while (!exit)
            {
                rawData.data = null;
                rawData.length = 0;
                if (_nlPlay != null) // Playback? Get data from the file
                {
                    if (p == null) 
                        p = new NetworkLog.Input.Packet(65536);

                    try
                    {
                        if (_nlPlay.read(p))
                        {
                            // Synchronize time here if we have a previous timestamp.
                            if (playbackLogTimeStamp > 0)
                            {
                                interrupted(); // Clear any pending interrupt before sleeping
                                // Sleeps the gap between recorded timestamps in milliseconds; e.g.
                                // stamps 1000 then 1250 sleep 250 ms, and a backwards stamp sleeps
                                // 0.
                                sleep(Math.max(p.timeStamp - playbackLogTimeStamp, 0));
                            }
                            playbackLogTimeStamp = p.timeStamp;

                            rawData.data = p.data;
                            rawData.length = p.length;

                            // Set the percent complete
                            int pc = (int)(_nlPlay.bytesTotal <= Integer.MAX_VALUE ? _nlPlay.bytesRead : _nlPlay.bytesRead * 100 / _nlPlay.bytesTotal );
                            ((EldaTiaActivity)baseActivity).progressBarProgress(pc);
                        }
                        else // Playback is complete
                        {
                            // End of file: playBackFiles closes this log and opens the next
                            // selected one, restarting the list when looping.
                            stopPlayback(true);
                        }
                    }
                    catch (InterruptedException ignore)
                    {
                        // Playback was stopped while sleeping; start the loop over.
                        continue;
                    }
                    catch (Exception e)
                    {
                        // Any other read error ends playback, so this same pass falls through to
                        // the subclass.
                        stopPlayback(false);
                    }

                }
                // Also runs in the pass where playback just ended, since _nlPlay is checked again
                // here.
                if (_nlPlay == null) // Ok - no playback, get the data from the socket
                    getRawData(rawData);
                if (rawData.data == null || rawData.length <= 0)
                    continue;

                // The decoder accumulates fragments; complete objects are taken out by
                // getDataObjects below.
                gdl90.addFragment(rawData.data, rawData.length);

                // Is there a thread recording this?
                NetworkLog.Output rec = networkLogRec;
                if (rec != null)
                    try
                    {
                        // Raw bytes are recorded, so playback feeds them back through the same
                        // decoder path.
                        rec.write(rawData.data, 0, rawData.length);
                    }
                    catch (IOException ie)
                    {
                        baseActivity.post(new ErrorDialog(baseActivity, "GDL90", "Stopped recording ADS-B stream due to error"));
                        stopRecording();
                    }

                objects.clear();
                gdl90.getDataObjects(objects, ((EldaTiaActivity)baseActivity).getShowMessageStats());
                for (final Object o : objects)
                {
                    if (!indicatorActive)
                    {
                        indicatorActive = baseActivity.indicatorADSBactive(true);
                        gdl90.dataStats.resetDataStats();
                    }
                    // The exit check stops the indicator updating after deactivate.
                    if (!exit) baseActivity.indicateADSBreceiving(gdl90.dataStats);

                    if (o instanceof GDL90.ADSBHeartbeat)
                        continue; // ADS-B heartbeat; do nothing for now

                    handleGDL90Object(o);
                } // for each object
            } // While not exiting

            // Clean up and go home
            AlertDialog picker = pickADSBLog;
            if (picker != null)
            {
                // If the user is in the process of selecting an ADS-B file to play
                // back, dismiss the dialog.

                picker.dismiss();
            }

            baseActivity.post(new Runnable ()
            {
                @Override
                public void run()
                {
                    synchronized (GDL90Weather.this)
                    {
                        // A later activate keeps using this source; leave it registered then.
                        if (listenerThread != null)
                            return;
                        // Clearing fds makes the next activate register a fresh source.
                        FlightDataManager.unregisterDataSource(name);
                        fds = null;
                    }
                }
            });
        }

        // Show a list of GDL90 NetworkLog files to play back
        // for the user to select from.
        public void startPlayback(File dir)
        {
            // ".adsb" is the extension startRecording gives its files.
            final File[] files = BaseActivity.getFiles(dir, ".adsb");
            if (files.length == 0)
            {
                baseActivity.toast("No playback files found");
                return;
            }

            // Labels are "name (size)" and are sorted below while files is not, so preparePlayBack
            // matches labels to files by name rather than by index.
            final String fileNames[] = new String[files.length];
            final boolean fileSel[] = new boolean[files.length];
            for (int i = 0; i < files.length; i++)
            {
                fileNames[i] = files[i].getName() +
                        " (" + BaseActivity.getFormattedSize(files[i]) + ")";
                fileSel[i] = false;
            }
            Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
            pickADSBLog = new AlertDialog.Builder(baseActivity)
                .setMultiChoiceItems(fileNames, fileSel, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which indexes the sorted labels, so fileSel follows label order.
                        fileSel[which] = isChecked;
                    }
                })
                .setPositiveButton("Loop", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        preparePlayBack(fileNames, fileSel, files, true);
                        playBackFiles();
                    }
                })
                .setNeutralButton("Play", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        preparePlayBack(fileNames, fileSel, files, false);
                        playBackFiles();
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                        @Override
                        public void onClick(DialogInterface dialog, int i)
                        {
                        }
                })
                .setTitle("ADS-B Playback")
                .create();
            pickADSBLog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    // Clearing this ends the picker's playback state and keeps the thread's exit
                    // cleanup from dismissing it again.
                    pickADSBLog = null;
                }
            });
            pickADSBLog.show();
        } /// startPlayback


        /**
         * Rebuilds the selection and resets the iterator so playBackFiles starts from the first
         * chosen file; files are added in sorted label order, which becomes the play order.
         */
        private void preparePlayBack(String[] fileNames, boolean[] fileSel, File[] files, boolean looping) 
        {
            playback.loop = looping;
            playback.files.clear();
            playback.iterator = null;
            int s;
            for (s=0; s < fileSel.length; s++)
                if (fileSel[s])
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        // If the user wants to play this file, setup files array to include it.
                        String s1 = fileNames[s].split(" *\\(.*B\\)")[0];
                        String s2 = files[i].getName();
                        if (s1.compareToIgnoreCase(s2) == 0)
                            playback.files.add(files[i]);
                    }
                }

        }
        
        private void playBackFiles()
        {
            // stop a playback in case one is already in progress.
            stopPlayback(false);

            while (playback.files.size() > 0)
            {
                // Restart the iterator when looping so playback can repeat endlessly.
                if (playback.iterator == null || (!playback.iterator.hasNext() && playback.loop == true))
                    playback.iterator = playback.files.iterator();

                File f = playback.iterator.next();
                try
                {
                    ((EldaTiaActivity)baseActivity).track.reset();
                    ((EldaTiaActivity)baseActivity).reportTraffic(null);
                    _nlPlay = new NetworkLog.Input(f);
                    // Reset so the first packet of the new file is not delayed by the old file's
                    // timestamps.
                    playbackLogTimeStamp = 0;
                    BaseActivity.showNotification(baseActivity, 20, 
                        "Playing ADS-B data from " + f.getName());
                    baseActivity.toast("ADS-B Playback Started: " + _nlPlay.fileName);

                    ((EldaTiaActivity)baseActivity).progressBarShow(
                        (int)(_nlPlay.bytesTotal <= Integer.MAX_VALUE ? _nlPlay.bytesTotal : 100)
                    );
                    ((EldaTiaActivity)baseActivity).progressBarProgress(0);
                }
                catch (IOException e)
                {
                    // On an open failure _nlPlay stays null, so the thread goes back to reading
                    // the subclass.
                    baseActivity.post(new ErrorDialog(baseActivity, "Error", "Error opening log file " + f, e));
                }
                catch (NetworkLog.BadMagic e)
                {
                    baseActivity.toast("Bad log magic for " + f);
                }
                // Only one file is opened per call; the thread opens the next when this one ends,
                // via stopPlayback(true).
                break;
            }
        }

        /**
         * true moves on to the next file through playBackFiles, which itself first calls
         * stopPlayback(false); false closes the log, removes notification 20 and hides the
         * progress bar.
         */
        private void stopPlayback(boolean nextSong)
        {
            if (nextSong)
                playBackFiles();
            else
            {
                if (_nlPlay != null)
                {
                    baseActivity.toast("ADS-B Playback Complete: " + _nlPlay.fileName);
                    _nlPlay.close();
                    _nlPlay = null;
                    // When called from the thread itself at the end of a file, this sets its own
                    // interrupt flag, which the loop clears before its next sleep.
                    interrupt();
                }
                BaseActivity.killNotification(baseActivity, 20);
                ((EldaTiaActivity)baseActivity).progressBarHide();
            }


        }

        public void startRecording(File dir)
        {
            // The file is named from the current UTC time, and any recording in progress is closed
            // first.
            File f = new File(dir, Util.getFileNameUTC() + ".adsb");
            stopRecording();
            try
            {
                networkLogRec = new NetworkLog.Output(f);
                BaseActivity.showNotification(baseActivity, 19, "Recording ADS-B data to " + f.getName());
                baseActivity.toast("ADS-B Recording Started: " + networkLogRec.fileName);
            }
            catch (IOException e)
            {
                baseActivity.post(new ErrorDialog(baseActivity, "Error", "Error creating log file " + f, e));
            }
        }

        public void stopRecording()
        {
            if (networkLogRec != null)
            {
                // Notification 19 is the recording one; 20 is used for playback.
                BaseActivity.killNotification(baseActivity, 19);
                baseActivity.toast("ADS-B Recording Complete: " + networkLogRec.fileName);
                networkLogRec.close();
                networkLogRec = null;
            }
        }
    }

    public void handleGDL90Object(Object o)
    {
        if (o instanceof GDL90.OwnshipTrafficReport) 
        {
            GDL90.TrafficReport tr = (GDL90.TrafficReport)o;

            if (fds != null && tr.validLocation)
            {
                // Altitude comes from the "Altitude" stat when present, else from the report when
                // valid, else stays null.
                Integer gdl90Alt = gdl90.dataStats.getDataStatInt("Altitude");
                if (gdl90Alt == null && tr.validAltitude) // i.e. GPS
                    gdl90Alt = tr.alt;

                fds.newLocation(tr.lat, tr.lon, 
                        gdl90Alt, tr.hdg, 
                        (int)(tr.validHorizVelocity ? tr.horizVelocity / 1.94384449244 : 0), 
                        tr.getNacRadius(),
                        gdl90.dataStats.getDataStatInt("Sats Locked"), 
                        gdl90.dataStats.getDataStatInt("Sats Visible"), 
                        isPlayback());
            }
        } 
        else if (o instanceof GDL90.OtherTrafficReport) 
        {
            GDL90.OtherTrafficReport tr = (GDL90.OtherTrafficReport)o;
            baseActivity.reportTraffic(tr);
        }
        else if (o instanceof String) 
        {
            handleDLACString((String)o);
        }
        else if (o instanceof GDL90.GBR) 
        {
            handleGBR((GDL90.GBR)o);
        }
        else if (o instanceof GDL90.AerodromeTextHeader) 
        {
            handleAerodromeText((GDL90.AerodromeTextHeader)o);
        }
        else if (o instanceof GDL90.AHRSData)
        {
            if (ahrs == null)
            {
                // The first AHRSData creates the AHRS with its provider and hands it to the
                // activity; later data only updates it until deactivate clears it.
                ahrs = new AHRS(((GDL90.AHRSData)o).provider);
                ((EldaTiaActivity)baseActivity).setAHRS(ahrs);
            }
            ahrs.setData((GDL90.AHRSData)o);
        }
    }

    public void handleIntent(Intent intent)
    {
        // Any other action is ignored; when no thread runs, a toast is shown and nothing happens.
        if (isListenerActive())
        {
            String action = intent.getAction();
            if (action.equals("notification.gdl90.stoprecording"))
                listenerThread.stopRecording();
            else if (action.equals("notification.gdl90.stopplayback"))
                listenerThread.stopPlayback(false);
        }
    }

    public void startPlayback(File dir)
    {
        if (isListenerActive())
            listenerThread.startPlayback(dir);
    }

    public void startRecording(File dir)
    {
        if (isListenerActive())
            listenerThread.startRecording(dir);
    }

    private boolean isListenerActive()
    {
        boolean active = (listenerThread != null);
        // Warns the user here, so callers need no message of their own.
        if (!active)
            baseActivity.toast("GDL90 listener thread not active");
        return active;
    }

    protected boolean isPlayback()
    {
       // Copied to a local because deactivate can null the field between the check and the call.
       GDL90Thread thread = listenerThread;
       return (thread != null) && thread.isPlayback();
    }

} // class GDL90Weather
