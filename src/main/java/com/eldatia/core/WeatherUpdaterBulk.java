package com.eldatia.core;

import android.view.View;
import android.widget.ProgressBar;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs weather updates for many airports at once and merges their progress into one ProgressBar.
 * Callbacks arrive from executor threads, so shared state is only touched inside
 * synchronized(this).
 */
public class WeatherUpdaterBulk implements WeatherUpdater.WeatherUpdateProgress {
    public static final long UPDATE_INTERVAL =        // Interval between weather updates (ms) = 15 minutes
            1000 * 60 * 15;

    /**
     * The {@code ExecutorService} used to launch and manage the weather update threads
     */
    private static ExecutorService threadExecutor = Executors.newFixedThreadPool(5);

    /**
     * The number of currently active threads
     */
    private int activeThreads = 0;

    /**
     * {@code ProgressBar} used to monitor download progress
     */
    private ProgressBar progressBar = null;

    /**
     * The parent activity object
     */
    private BaseActivity app = null;

    /**
     * Keyed by ICAO, so an airport already being tracked never gets a second updater.
     */
    private HashMap<String,WeatherUpdaterThread>threads = new HashMap<>();

    private boolean useLocalDB;

    public WeatherUpdaterBulk( BaseActivity app, ProgressBar progressBar, boolean useLocalDB ){
        this.app = app;
        this.progressBar = progressBar;
        this.useLocalDB = useLocalDB;
    }

    public WeatherUpdaterBulk( BaseActivity app, ProgressBar progressBar ){
        this( app, progressBar, true );
    }

    private class WeatherUpdaterThread {
        /** Parent activity object */
        BaseActivity app;

        /** ICAO identifier */
        String icao;

        /** Download progress (0 .. 1)*/
        float completed;

        /** {@code true} if the thread is running */
        boolean running = true;

        /** {@code true} once the updater has been handed to the executor */
        boolean submitted = false;

        /** The {@code WeatherUpdater} object managing this thread */
        WeatherUpdater updateThread;

        /** The {@code WeatherUpdateProgress} implementation for this object */
        WeatherUpdater.WeatherUpdateProgress updateProgress;

        /**
         * Constructor
         *
         * @param app Parent activity object
         * @param icao ICAO identifier
         * @param updateProgress {@code WeatherUpdateProgress} implementation for this object
         */
        WeatherUpdaterThread(BaseActivity app, String icao, WeatherUpdater.WeatherUpdateProgress updateProgress ){
            this.app = app;
            this.icao = icao;
            this.updateProgress = updateProgress;
            Set<String> urls = null;

            // With the local database, urls stays null and WeatherUpdater is given no URL set.
            if( !useLocalDB ){
                urls = new HashSet<>();

                // Without the local database, fetch weather from AirNav
                urls.add( "http://www.airnav.com/airport/" + icao );
            }

            this.updateThread = new WeatherUpdater( app, icao, updateProgress, urls  );
        }
    }

    @Override
    public void onWeatherUpdateStart( String icao ){
        synchronized( this ) {
            // The ICAO must already be in threads, because startWeatherUpdate registers it before
            // submitting.
            threads.get( icao ).running = true;
            activeThreads++;

            if( progressBar != null ){
                app.post( new Runnable() {
                    @Override
                    public void run() {
                        // Each active update is worth 1000 bar units. For example, 3 active
                        // updates give a max of 3000, and fractions of 0.5 and 0.25 show as 750.
                        progressBar.setMax( activeThreads * 1000 );
                        progressBar.setProgress( getCompleted() );
                        progressBar.setVisibility( View.VISIBLE );
                    }
                } );
            }
        }
    }

    @Override
    public void onWeatherUpdateChunkComplete( String icao, float chunkFraction ) {
        synchronized( this ) {
            WeatherUpdaterThread t = threads.get( icao );

            // A chunk for an ICAO that is no longer tracked is ignored.
            if (t != null) {
                t.completed += chunkFraction;

                if( progressBar != null ){
                    app.post( new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress( getCompleted() );
                        }
                    } );
                }
            }
        }
    }



    @Override
    public void onWeatherUpdateStop( String icao ) {
        synchronized( this ) {
            WeatherUpdaterThread t = threads.get( icao );
            t.running = false;
            // Resetting to zero removes this update's share from getCompleted at the same time as
            // the max shrinks by 1000.
            t.completed = 0f;
            activeThreads--;

            if( progressBar != null ){
                app.post( new Runnable() {
                    @Override
                    public void run() {
                        // Hidden once the last active update stops.
                        progressBar.setVisibility( activeThreads == 0 ? View.GONE : View.VISIBLE );
                        progressBar.setMax( activeThreads * 1000 );
                        progressBar.setProgress( getCompleted() );
                    }
                } );
            }
        }
    }

    /**
     * Removes entries whose update has stopped. The caller must hold the lock.
     */
    private void dropFinishedThreads(){
        Iterator<Map.Entry<String, WeatherUpdaterThread>> i = threads.entrySet().iterator();

        while( i.hasNext() ){
            Map.Entry<String, WeatherUpdaterThread> e = i.next();
            if( !e.getValue().running ){
                i.remove();
            }
        }
    }

    private void startReadyThreads(){

        // Start threads that are ready
        for( String k : threads.keySet() ) {
            WeatherUpdaterThread t = threads.get(k);

            // Only updaters not yet submitted are handed to the pool, so ones already handed to
            // the pool are skipped.
            if (!t.submitted) {
                t.submitted = true;
                threadExecutor.submit(t.updateThread);
            }
        }
    }

    public void startWeatherUpdate( Collection<String> airports ){
        synchronized( this ) {
            // Finished entries are dropped first, so an airport whose last update stopped gets a
            // fresh updater below.
            dropFinishedThreads();

            // Create new threads
            for (String icao : airports) {
                // Duplicate ICAOs in airports, and ones already tracked, add nothing.
                if (!threads.containsKey(icao)) {
                    threads.put(icao, new WeatherUpdaterThread( app, icao, this ));
                }
            }

            startReadyThreads();
        }
    }

    public void stopWeatherUpdate() {
    // Asks every tracked updater to stop, then restores the file cache's normal connection.
    for( String k : threads.keySet() ) {
            WeatherUpdaterThread t = threads.get(k);
            t.updateThread.stopUpdates();
        }

        BaseActivity.fileCache.resumeNormalConnection( app.getHandler() );
    }

    /**
     * Sum of all completed fractions in bar units, for example 0.4 + 0.35 gives 750. Stopped
     * entries count as 0.
     */
    private int getCompleted(){
        float c = 0;

        for( String k : threads.keySet() ){
            c += threads.get( k ).completed;
        }

        return Math.round( c * 1000);
    }
}
