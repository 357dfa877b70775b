/*
 * Shows the live status of a networked weather radio, polling its JSON endpoints about once a
 * second on a background thread. onCreateView records the radio's host name and starts an
 * UpdateThread. onPause stops the thread and onResume starts a fresh one. Each pass fetches four
 * resources and writes their field values into TextViews found by id. Every view change is posted
 * through rootView, so only the UI thread touches views, and the products table is rebuilt only
 * when the reported service level changes.
 */
package com.eldatia.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldatia.core.weather.BaronWeather;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaronStatusFragment extends BaseFragment 
{
    /**
     * Pairs a JSON key with the id of the TextView that shows its value; populate walks arrays of
     * these.
     */
    private static class item
    {
        String name;
        int id;
        
        public item(String name, int id)
        {
            this.name = name;
            this.id = id;
        }
    }
    
    View rootView = null;
    String host = null;
    /**
     * Each array lists the keys read from one endpoint's inner object, so every entry needs a
     * matching view id in the layout.
     */
    item[] idList = new item[] { new item("radioid", R.id.baron_status_radioid) };
    item[] actStatusList = new item[] { new item("srvlevel", R.id.baron_status_srvlevel) };
    item[] signalList = new item[] {
            new item("antenna", R.id.baron_status_antenna),
            new item("sat1_ber", R.id.baron_status_ber1),
            new item("sat2_ber", R.id.baron_status_ber2),
            new item("terr_ber", R.id.baron_status_bergnd),
            new item("sat1_cn", R.id.baron_status_cnr1),
            new item("sat2_cn", R.id.baron_status_cnr2),
            new item("overall", R.id.baron_status_sigquality) };
    item[] countList = new item[] {
            new item("packets", R.id.baron_status_packets),
            new item("bytes", R.id.baron_status_bytes),
            new item("rxerrs", R.id.baron_status_rxerr),
            new item("crcerrs", R.id.baron_status_crcerr),
            new item("othererrs", R.id.baron_status_othererr) };
    
    /**
     * Names listed in the products table: the LT level shows only the first array, and the two
     * higher levels show both.
     */
    String[] aviatorLight = new String[] { "NEXRAD", "TFRs", "METARs", "TAFs" };
    String[] aviator = new String[] { "AIRMETs", "SIGMETs", "Echo Tops", "Satellite Mosaic", "Freezing Level", "Lightning Strikes", "PIREPs" };
    
    class UpdateThread extends Thread
    {
        /**
         * Volatile so that a false written by onPause on the UI thread is seen by the loop; the
         * thread ends only after its current pass and sleep finish.
         */
        volatile boolean keepGoing = true;
        
        public UpdateThread()
        {
            super("Baron Status Update Thread");
        }
        
        private JSONObject get(String resource, String inner) throws java.io.IOException, JSONException
        {
            String url = "http://" + host + "/radio/" + resource + ".json";
            String data = new Fetcher(url, false).httpDownloadToString();
            return ((JSONObject)new JSONTokener(data).nextValue()).getJSONObject(inner);
        }
        
        /**
         * Views are looked up on this worker thread, but their text is set through rootView.post
         * because views may only change on the UI thread; a key absent from j shows <MISSING>.
         */
        private void populate(JSONObject j, item[] list) throws JSONException
        {
            for (item i : list)
            {
                final String value = j.optString(i.name, "<MISSING>");
                final TextView t = (TextView)rootView.findViewById(i.id);
                rootView.post(new Runnable() { public void run() { t.setText(value); } });
            }
        }
        
        public void run()
        {
            JSONObject j = null;
            // Starts empty so that the first pass reporting a nonempty level builds the table; a
            // missing srvlevel also reads as empty, so the table is left untouched.
            String lastLevel = "";
            
            while(keepGoing)
            {
                if (rootView != null)
                {
                    // A failed fetch or parse skips the rest of this pass, so later endpoints keep
                    // their last shown values until a pass succeeds.
                    try
                    {
                        // fetch and populate radio id
                        j = get("id", "radioid");
                        populate(j, idList);
                        
                        // fetch and populate subscription status
                        j = get("actstatus", "actstatus");
                        populate(j, actStatusList);
                        String newLevel = j.optString("srvlevel", "");
                        if (!lastLevel.equals(newLevel))
                        {
                            // fill in product list
                            lastLevel = newLevel;
                            ArrayList<String[]> products = new ArrayList<String[]>();
                            // Example: a change to the LT level adds only aviatorLight, giving
                            // four rows, and either higher level gives eleven rows; any other
                            // level leaves products empty, so the posted task just clears the
                            // table.
                            if (newLevel.equals("Aviator Pro") || newLevel.equals("Aviator"))
                            {
                                products.add(aviatorLight);
                                products.add(aviator);
                            }
                            else if (newLevel.equals("Aviator LT"))
                                products.add(aviatorLight);
                                
                            final TableLayout table = (TableLayout)rootView.findViewById(R.id.baron_status_products);
                            // The whole rebuild runs as one posted task on the UI thread, and
                            // removeAllViews first drops the rows of the previous level.
                            rootView.post(new Runnable() 
                            { 
                                public void run() 
                                { 
                                    table.removeAllViews(); 
                                    for (String[] productSet : products)
                                    {
                                        for (String product : productSet)
                                        {
                                            TableRow r = new TableRow(baseActivity);
                                            TextView t = new TextView(baseActivity);
                                            t.setText(product);
                                            r.addView(t);
                                            table.addView(r);
                                        }
                                    }
                                } 
                            });
                        }
                        
                        j = get("signal", "sigqual");
                        populate(j, signalList);
                        // Only the exact string 1 shows true; any other value, or a missing key
                        // read as unknown, shows false.
                        final String lock = j.optString("tuner_locked", "unknown");
                        final TextView tuner = (TextView)rootView.findViewById(R.id.baron_status_tunerlock);
                        rootView.post(new Runnable() { public void run() { tuner.setText(lock.equals("1") ? "true" : "false"); } });
                        
                        j = get("counters", "counters");
                        populate(j, countList);
                    }
                    catch (IOException e)
                    {}
                    catch (JSONException e)
                    {
                    }
                }
                
                // The sleep runs even while rootView is null, so the loop idles at about one pass
                // per second until the view exists or keepGoing is cleared.
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e) {}
            }
        }
    }
    
    /**
     * Null whenever no poller is running for this fragment; the lifecycle methods check it so they
     * never start a second thread.
     */
    UpdateThread updateThread = null;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        rootView = inflater.inflate(R.layout.baron, container, false);
        // host must be set before the thread starts because every URL it builds uses it; the cast
        // expects the map's weather source to be a BaronWeather.
        host = ((BaronWeather)((EldaTiaActivity)baseActivity).mapFragment.getWeather()).hostname;
        Button b = (Button)rootView.findViewById(R.id.baron_status_web);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + host + "/radio.html"));
                startActivity(intent);
            }
        });
        
        // On first creation the thread starts here, so the onResume that follows finds
        // updateThread set and starts none.
        if (updateThread == null)
            updateThread = (UpdateThread)BaseActivity.backgroundTaskLong(new UpdateThread());
        
        return rootView;
    }
    
    public void onPause() 
    {
        super.onPause();
        
        // This only signals the loop, so the old thread may finish one more pass and post values
        // to the still existing view.
        if (updateThread != null)
        {
            updateThread.keepGoing = false;
            updateThread = null;
        }
    }
    
    public void onResume() 
    {
        super.onResume();
        // rootView is null before the first onCreateView, so this only restarts polling after a
        // pause of a view that was already built.
        if (rootView != null && updateThread == null)
            updateThread = (UpdateThread)BaseActivity.backgroundTaskLong(new UpdateThread());
    }
}
