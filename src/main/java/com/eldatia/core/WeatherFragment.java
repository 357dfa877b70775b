/*
 * Shows weather for one airport, chosen by an identifier passed in the fragment arguments and
 * resolved in onCreate to the activity's basic airport record. onCreateView fills the static
 * fields: identifier, facility, location, sunrise and sunset computed from latitude and longitude,
 * plus toggles for local time and METAR history. onResume starts a WeatherUpdater on a long
 * background task with the saved scroll position, and onPause records the scroll and stops it. The
 * updater reports back through the progress callbacks, which drive a bar scaled to 1000.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

public class WeatherFragment extends BaseFragment implements WeatherUpdater.WeatherUpdateProgress  {

    /**
     * Null when there are no arguments, and then view setup and the updater are skipped.
     */
    private BaseActivity.AirportBasics airportInfo=null;
    private WeatherUpdater updateThread;
    private ProgressBar progressBar;
    private View rootView;

    public static WeatherFragment newInstance(String ident) {
        WeatherFragment f=new WeatherFragment();
        Bundle args=new Bundle();
        // Same key read back in onCreate.
        args.putString("com.eldatia.value.ident",ident);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args=getArguments();
        if(args!=null)
            airportInfo=baseActivity.getAirportBasics(args.getString("com.eldatia.value.ident").trim().toUpperCase());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Looked up on every resume and hidden until the updater reports a start.
        progressBar=(ProgressBar)rootView.findViewById(R.id.weather_caching_progress);
        progressBar.setVisibility(View.GONE);
        if(airportInfo!=null)
        {
            // The saved scroll position goes to the updater once and is then cleared.
            updateThread= BaseActivity.backgroundTaskLong(new WeatherUpdater(baseActivity,airportInfo.icao,airportInfo,this,rootView,scrollY,null));
        }
        scrollY =0;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll is read before the updater stops, so the next resume can restore it.
        scrollY=rootView.findViewById(R.id.infoholder).getScrollY();
        if(updateThread!=null)
        {
            updateThread.stopUpdates();
            updateThread=null;
        }
            
    }

    /**
     * Carries the info area's scroll offset from onPause to the next onResume.
     */
    private int scrollY=0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView=baseActivity.inflateThemedView(R.layout.weather);
        // The tag links the root view back to this fragment.
        rootView.setTag(this);
        if(airportInfo!=null)
        {
            setupViews();
        }
        
        return rootView;
    }

    private void setupViews()
    {
        final TextView facility=(TextView)rootView.findViewById(R.id.facility),
                location=(TextView)rootView.findViewById(R.id.location),
                sunrise=(TextView)rootView.findViewById(R.id.sunrise),
                sunset=(TextView)rootView.findViewById(R.id.sunset);
        final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(baseActivity);
        ((TextView)rootView.findViewById(R.id.airportident)).setText(airportInfo.icao);
        View icao_locate=rootView.findViewById(R.id.icao_wx_locate);
        baseActivity.setSelectableBackground(icao_locate);
        baseActivity.setupWeatherSelectAirport(icao_locate,airportInfo.icao,0);
        // Sun times are shown only when facility and location are known; otherwise both texts are
        // blanked and the sun fields keep their layout text.
        if(airportInfo.facility!=null&&airportInfo.location!=null) {
            facility.setText(airportInfo.facility);
            location.setText(airportInfo.location);
            boolean local=prefs.getBoolean("suntime_local",false);
            sunrise.setText(calcSunriseOrSunset(true,local));
            sunset.setText(calcSunriseOrSunset(false,local));
        } else {
            location.setText("");
            facility.setText("");
        }

        final LinearLayout localclick = (LinearLayout) rootView.findViewById(R.id.suntime_local);
        localclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored choice, redraws both times with it, then saves it.
                boolean local=!prefs.getBoolean("suntime_local",false); // toggle
                sunrise.setText(calcSunriseOrSunset(true,local));
                sunset.setText(calcSunriseOrSunset(false,local));
                SharedPreferences.Editor edit=prefs.edit();
                edit.putBoolean("suntime_local",local);
                edit.apply();
            }
        });
        final Button showMetarHist=(Button) rootView.findViewById(R.id.show_metar_history);
        // The tag holds the history container that the click toggles.
        showMetarHist.setTag(rootView.findViewById(R.id.mhist_container));
        showMetarHist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View holder=(View) v.getTag();
                if(holder.getVisibility()==View.VISIBLE) {
                    holder.setVisibility(View.GONE);
                    showMetarHist.setText("Show METAR history");
                } else {
                    holder.setVisibility(View.VISIBLE);
                    showMetarHist.setText("Hide METAR history");
                }
            }
            
        });
    }

    
    /**
     * Estimates today's sunrise or sunset in UTC from latitude and longitude, then hands the hour
     * and minute to Timer for formatting.
     */
    private String calcSunriseOrSunset(boolean sunrise,boolean local) {
        // A zero latitude or longitude counts as missing coordinates.
        if(airportInfo==null||airportInfo.lat==0||airportInfo.lon==0)
            return "Unknown";
        Calendar now=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        double month = now.get(Calendar.MONTH) + 1;
        // Day of year with a leap-year correction: 1 March gives 91 - 2 + 1 - 30 = 60 in a common
        // year and 61 in a leap year.
        double d = Math.floor((275 * month) / 9)
                - (Math.floor((month + 9) / 12) * (Math.floor((now.get(Calendar.YEAR)
                - (Math.floor(now.get(Calendar.YEAR) / 4) * 4) + 2) / 3) + 1))
                + now.get(Calendar.DAY_OF_MONTH) - 30;
        // Longitude as hours, 15 degrees each.
        double lonhour = airportInfo.lon / 15;
        // Rough event time in days, assuming 06:00 for sunrise and 18:00 for sunset.
        double t = d + ((sunrise?6:18) - lonhour) / 24;
        double m = (.9856 * t) - 3.289;
        double l = m + (1.916 * Math.sin((m / 180) * Math.PI)) + (0.020 * Math.sin((2 * m / 180) * Math.PI)) + 282.634;
        // m is the sun's mean anomaly and l its true longitude, kept within 0 to 360.
        if (l < 0) l += 360; else if (l > 360) l -= 360;
        double ra = Math.atan(0.91764 * Math.tan((l * Math.PI) / 180)) * 180 / Math.PI;
        if (ra < 0) ra += 360; else if (ra > 360) ra -= 360;
        // Moves the right ascension into the same 90-degree quadrant as l before it becomes hours.
        double t1 = ((Math.floor(l / 90) * 90) - (Math.floor(ra / 90) * 90));
        ra = ra + t1;
        ra /= 15;
        double sinDec = .39782 * Math.sin((l * Math.PI) / 180);
        double cosDec = Math.cos(Math.asin(sinDec));
        // Hour-angle cosine for a zenith of 90.833 degrees at this latitude.
        double cosH = (Math.cos(90.833 * Math.PI/180) - (sinDec * Math.sin((airportInfo.lat * Math.PI) / 180))) / 
                (cosDec * Math.cos((airportInfo.lat * Math.PI) / 180));
        // Outside -1 to 1, the sun does not cross that zenith on this day.
        if(cosH>1||cosH<-1) return "Never";
        double h=sunrise?360-Math.acos(cosH)*180/Math.PI:Math.acos(cosH)*180/Math.PI;
        h/=15;
        // Local mean time, then converted to UTC and wrapped into 0 to 24.
        double ct=h+ra-(0.06571*t)-6.622;
        double utt=ct-lonhour;
        if (utt > 24) utt -= 24; else if (utt < 0) utt += 24;
        int hr=(int) Math.floor(utt);
        int min=(int) Math.round((utt - Math.floor(utt)) * 60);
        // Rounding can give 60 minutes: 5.9999 h becomes 6:00, and 23:60 becomes 0:00.
        if(min==60)
        {
            if(hr+1>23)
                hr-=23;
            else
                hr++;
            min=0;
        }
        now.set(Calendar.HOUR_OF_DAY,hr);
        now.set(Calendar.MINUTE,min);
        // The local flag is passed inverted as the third argument.
        return Timer.getFormattedOffsetTime(now, 0.0d, !local,false);
    }
    
    
    /**
     * Running sum of the chunk fractions reported by the updater.
     */
    private float progressCurrent=0.0f;
    
    
    
    @Override
    public void onWeatherUpdateStart(String icao) {
        progressCurrent=0;
        // The bar is changed only inside a Runnable handed to post.
        post(new Runnable() {
            
            @Override
            public void run() {
                progressBar.setMax(1000);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onWeatherUpdateChunkComplete(String icao, float currentProgress) {
        progressCurrent+=currentProgress;
        post(new Runnable() {
            
            @Override
            public void run() {
                // The sum is scaled to the bar maximum of 1000: 0.25 becomes 250.
                progressBar.setProgress(Math.round(progressCurrent*1000.0f));                
            }
        });
    }

    @Override
    public void onWeatherUpdateStop(String icao) {
        post(new Runnable() {
            
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
        
    }
    
}
