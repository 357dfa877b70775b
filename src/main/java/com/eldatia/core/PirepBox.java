/*
 * Builds an info box of ten label/value rows for a report (time, altitude, aircraft, sky
 * condition, weather, temperature, wind, turbulence, icing and remarks) on top of BaseBox, with
 * one setter per row.
 */
package com.eldatia.core;

import android.view.View;

public class PirepBox extends BaseBox {
    public PirepBox(View rootView, ImageViewer imgViewer, EldaTiaActivity bw) {
        // Label ids and value ids are parallel arrays: index i of each belongs to the same row, so
        // adding or reordering a row means editing both arrays in step. reset runs after the
        // superclass has received both arrays.
        super(rootView, false, false, imgViewer, bw, 0xbbb01010,
                new int[] {
                        R.id.pb_time_label,
                        R.id.pb_altitude_label,
                        R.id.pb_aircraft_label,
                        R.id.pb_skycondition_label,
                        R.id.pb_weather_label,
                        R.id.pb_temperature_label,
                        R.id.pb_wind_label,
                        R.id.pb_turbulence_label,
                        R.id.pb_icing_label,
                        R.id.pb_remarks_label },
                new int[] {
                        R.id.pb_time_value,
                        R.id.pb_altitude_value,
                        R.id.pb_aircraft_value,
                        R.id.pb_skycondition_value,
                        R.id.pb_weather_value,
                        R.id.pb_temperature_value,
                        R.id.pb_wind_value,
                        R.id.pb_turbulence_value,
                        R.id.pb_icing_value,
                        R.id.pb_remarks_value });
        reset();
    }

    /**
     * Each setter passes its row's label id and value id as a pair to setValue, mirroring the same
     * positions in the constructor arrays.
     */
    public void setTime(String value) {
        setValue(R.id.pb_time_label, R.id.pb_time_value, value);
    }

    public void setAltitude(String value) {
        setValue(R.id.pb_altitude_label, R.id.pb_altitude_value, value);
    }

    public void setAircraft(String value) {
        setValue(R.id.pb_aircraft_label, R.id.pb_aircraft_value, value);
    }

    public void setSkyCondition(String value) {
        setValue(R.id.pb_skycondition_label, R.id.pb_skycondition_value, value);
    }

    public void setWeather(String value) {
        setValue(R.id.pb_weather_label, R.id.pb_weather_value, value);
    }

    public void setTemperature(String value) {
        setValue(R.id.pb_temperature_label, R.id.pb_temperature_value, value);
    }

    public void setWind(String value) {
        setValue(R.id.pb_wind_label, R.id.pb_wind_value, value);
    }

    public void setTurbulence(String value) {
        setValue(R.id.pb_turbulence_label, R.id.pb_turbulence_value, value);
    }

    public void setIcing(String value) {
        setValue(R.id.pb_icing_label, R.id.pb_icing_value, value);
    }

    public void setRemarks(String value) {
        setValue(R.id.pb_remarks_label, R.id.pb_remarks_value, value);
    }
}
