/*
 * Binds the layer-control widgets under rootView to display flags held by an ImageViewer and a
 * Weather object, so that a checkbox, spinner or dialog choice changes the map state and asks for
 * a repaint. The constructor first reads each current flag to preset its widget, then attaches a
 * listener that writes later changes back. setWeather swaps which Weather object the listeners act
 * on and which weather-specific panel is shown. The public update methods go the other way: they
 * pull values from iv into the widgets after those values were changed elsewhere. Several controls
 * are visible only while a parent control is on.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.eldatia.core.weather.Weather;

public class LayersTab {
    /**
     * Activity used to read string arrays, as the context for the option dialogs and to post
     * ItemCleanup tasks.
     */
    EldaTiaActivity app;
    View rootView;
    /**
     * Current weather source. The listeners read this field when an event fires, not the
     * constructor argument, so after setWeather they act on the new object.
     */
    private Weather weather;
    /**
     * Map view found under rootView; almost every listener writes its flag here and then asks it
     * to repaint.
     */
    ImageViewer iv;
    /**
     * Public flag that ItemCleanup resets to false; nothing in this class sets it to true.
     */
    public boolean ignoreForNow = false;

    /**
     * Order matters here: rootView and iv must be assigned before setWeather, which looks up
     * panels under rootView and passes iv on to the weather object.
     */
    public LayersTab(final EldaTiaActivity a, View v, Weather w) {
        app = a;
        rootView = v;
        iv = ((ImageViewer) v.findViewById(R.id.mapview));

        // this.weather is still null at this point, so setWeather only shows the new panel and has
        // no old panel to hide.
        setWeather(w);

        CheckBox layer_metars = (CheckBox) v.findViewById(R.id.layer_metars);
        // setChecked runs before the listener is attached, so presetting the box neither calls
        // back into weather nor triggers a repaint.
        layer_metars.setChecked(weather.getShowMetars());
        layer_metars.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                weather.setShowMetars(isChecked);
                // The weather layers call viewportChanged(true) rather than the redrawNowAsync
                // call used by the overlay toggles further down.
                iv.viewportChanged(true);
            }
        });

        CheckBox layer_pireps = (CheckBox) v.findViewById(R.id.layer_pireps);
        layer_pireps.setChecked(weather.getShowPireps());
        layer_pireps.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                weather.setShowPireps(isChecked);
                iv.viewportChanged(true);
            }
        });

        final CheckBox hsi_needle = (CheckBox) v.findViewById(R.id.hsi_needle);
        hsi_needle.setChecked(iv.getHSI());
        hsi_needle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                iv.setHSI(isChecked);
                iv.redrawNowAsync();
            }
        });
        final CheckBox layer_magnetic_rose = (CheckBox) v
                .findViewById(R.id.layer_magnetic_rose);
        layer_magnetic_rose.setChecked(iv.getShowMagneticRose());
        // The HSI box is visible only while the magnetic rose is on; the rose listener below keeps
        // this in step when the rose is toggled.
        hsi_needle.setVisibility(iv.getShowMagneticRose() ? View.VISIBLE
                : View.GONE);
        layer_magnetic_rose
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        iv.setShowMagneticRose(isChecked);
                        // Hiding the HSI box does not change iv's HSI flag, which keeps whatever
                        // value it had.
                        hsi_needle.setVisibility(isChecked ? View.VISIBLE
                                : View.GONE);
                        iv.redrawNowAsync();
                    }
                });

        final CheckBox layer_sfra = (CheckBox) v.findViewById(R.id.layer_sfra);
        layer_sfra.setChecked(iv.getShowSfra());
        layer_sfra.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                iv.setShowSfra(isChecked);
                iv.redrawNowAsync();
            }
        });
        CheckBox layer_tfrs = (CheckBox) v.findViewById(R.id.layer_tfrs);
        layer_tfrs.setChecked(iv.getShowTfrs());
        // Same dependency as the rose and HSI pair: the SFRA box is visible only while TFRs are
        // shown, and hiding it leaves iv's SFRA flag untouched.
        layer_sfra.setVisibility(iv.getShowTfrs() ? View.VISIBLE : View.GONE);
        layer_tfrs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                iv.setShowTfrs(isChecked);
                layer_sfra.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                iv.redrawNowAsync();
            }
        });

        CheckBox layer_obstacles = (CheckBox) v
                .findViewById(R.id.layer_obstacles);
        layer_obstacles.setChecked(iv.getShowObstacles());
        layer_obstacles.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                iv.setShowObstacles(isChecked);
                iv.redrawNowAsync();
            }
        });

        CheckBox layer_xrxt = (CheckBox) v.findViewById(R.id.layer_xrxt);
        layer_xrxt.setChecked(iv.getShowXRXTraffic());
        layer_xrxt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                iv.setShowXRXTraffic(isChecked);
                iv.redrawNowAsync();
            }
        });

        final Button adsb_details = (Button) v.findViewById(R.id.layer_adsbt_details);

        adsb_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels are read only to size the selection array; the dialog lists the same
                // array resource, so index i of selected matches dialog item i.
                String[] labels = app.getResources().getStringArray(R.array.trafficdetailchoices);
                final boolean[] selected = new boolean[labels.length];

                int mask = iv.getADSBTrafficDetailsMask();
                // Bit i of the mask means item i is checked. Because << binds tighter than &, this
                // tests mask & (1 << i). Example: mask 5 (binary 101) checks items 0 and 2.
                for (int i = 0; i < selected.length; i++)
                    selected[i] = (mask & 1 << i) > 0;

                AlertDialog.Builder builder = new AlertDialog.Builder(app);
                builder.setMultiChoiceItems(R.array.trafficdetailchoices, selected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Ticks only edit this local array; nothing reaches iv until
                                // Selected is pressed, and any other way of closing the dialog
                                // discards them.
                                selected[which] = isChecked;
                            }
                        });
                builder.setNegativeButton("None", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        iv.setADSBTrafficDetailsMask(0);
                        iv.redrawNowAsync();
                    }

                });
                builder.setNeutralButton("Selected", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int mask = 0;
                        for (int i = 0; i < selected.length; i++) {
                            // Rebuilds the mask from the ticks, the inverse of the decoding above:
                            // selected {true, false, true} gives 1 + 4 = 5.
                            mask += selected[i] ? 1 << i : 0;
                        }
                        iv.setADSBTrafficDetailsMask(mask);
                        iv.redrawNowAsync();
                    }
                });
                builder.setPositiveButton("All", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0xff sets the low eight bits regardless of how many labels the array
                        // holds.
                        iv.setADSBTrafficDetailsMask(0xff);
                        iv.redrawNowAsync();
                    }
                });
                builder.show();
            }
        });

        CheckBox layer_adsbt = (CheckBox) v.findViewById(R.id.layer_adsbt);
        layer_adsbt.setChecked(iv.getShowADSBTraffic());
        // The details button is shown only while ADS-B traffic is on, and the listener below keeps
        // it in step.
        adsb_details.setVisibility(iv.getShowADSBTraffic() ? View.VISIBLE : View.GONE);
        layer_adsbt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                iv.setShowADSBTraffic(isChecked);
                adsb_details.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Like the weather layers, this toggle uses viewportChanged(true) instead of
                // redrawNowAsync.
                iv.viewportChanged(true);
            }
        });

        final Button layer_airsigmets = (Button) v.findViewById(R.id.layer_airsigmets);
        layer_airsigmets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same bit-per-item scheme as the traffic details dialog, applied here to the
                // weather object's AIR/SIGMET mask.
                String[] labels = app.getResources().getStringArray(R.array.airsigmetchoices);
                final boolean[] selected = new boolean[labels.length];

                int mask = weather.getAirSigmetMask();
                for (int i = 0; i < selected.length; i++)
                    selected[i] = (mask & 1 << i) > 0;

                AlertDialog.Builder builder = new AlertDialog.Builder(app);
                builder.setMultiChoiceItems(R.array.airsigmetchoices, selected,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        selected[which] = isChecked;
                                    }
                                });
                builder.setNegativeButton("None", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All three buttons go through updateAirSigmets, which also hands weather
                        // back to iv before repainting.
                        updateAirSigmets(0);
                    }

                });
                builder.setNeutralButton("Selected", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int mask = 0;
                        for (int i = 0; i < selected.length; i++) {
                            mask += selected[i] ? 1 << i : 0;
                        }
                        updateAirSigmets(mask);
                    }
                });
                builder.setPositiveButton("All", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateAirSigmets(0xff);
                    }
                });
                builder.show();
            }
        });

        Spinner layer_winds = (Spinner) v.findViewById(R.id.layer_winds);
        // Clearing the listener first keeps any listener left from an earlier setup from reacting
        // to the preset selection made below.
        layer_winds.setOnItemSelectedListener(null);
        SpinnerAdapter adapter = layer_winds.getAdapter();
        int wind_altitude = weather.getWindAltitude();
        // Altitude encoding: 0 selects position 1, any negative value position 0, and a positive
        // value the entry whose text equals the number, so 9000 selects the item "9000". A
        // positive altitude with no matching entry leaves the selection as it was.
        if (wind_altitude == 0)
            layer_winds.setSelection(1);
        else if (wind_altitude > 0) {
            int i = 0;
            for (i = 0; i < adapter.getCount(); i++) {
                String item = (String) adapter.getItem(i);
                if (item.equals(Integer.toString(wind_altitude))) {
                    break;
                }
            }
            // After the loop, i equals getCount() only when no entry matched.
            if (i < adapter.getCount())
                layer_winds.setSelection(i);
        } else
            layer_winds.setSelection(0);
        layer_winds
                .setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        String item = (String) parent
                                .getItemAtPosition(pos);
                        int val;
                        // Inverse of the mapping above: "Off" becomes -1 and "Surface" 0. Any
                        // other entry must be a plain integer, or parseInt throws
                        // NumberFormatException.
                        if (item.equals("Off"))
                            val = -1;
                        else if (item.equals("Surface"))
                            val = 0;
                        else
                            val = Integer.parseInt(item);
                        weather.setWindAltitude(val);
                        iv.viewportChanged(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        final CheckBox layer_tracker = (CheckBox) v
                .findViewById(R.id.layer_tracker);
        layer_tracker.setChecked(iv.getShowTrack());
        layer_tracker.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                iv.setShowTrack(isChecked);
                iv.redrawNowAsync();
            }
        });

        Spinner layer_fuel = (Spinner) v.findViewById(R.id.layer_fuel);
        // The fuel and ring spinners are not preset here; updateFuel and updateRings align them
        // with iv. The selected text is passed to iv unchanged.
        layer_fuel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                String item = (String) parent.getItemAtPosition(pos);

                iv.setFuelType(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner layer_rings = (Spinner) v.findViewById(R.id.layer_rings);
        layer_rings.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                String item = (String) parent.getItemAtPosition(pos);

                iv.setRingType(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the panel of the current weather object, the same panel setWeather already made
        // visible.
        v.findViewById(weather.weatherLayerResource).setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the weather source. The check compares references, so passing the same object again
     * does nothing and setupLayerSelector runs only when the object changes.
     */
    public void setWeather(Weather weather) {
        if (weather == this.weather)
            return;
        if (this.weather != null)
            rootView.findViewById(this.weather.weatherLayerResource).setVisibility(View.GONE);
        this.weather = weather;
        View v = rootView.findViewById(weather.weatherLayerResource);
        v.setVisibility(View.VISIBLE);
        // Lets the new weather object wire its own panel widgets, given the activity, the map view
        // and both views.
        weather.setupLayerSelector(app, iv, rootView, v);
    }

    /**
     * Shared by the three AIR/SIGMET dialog buttons. The mask is stored on weather first, so iv
     * already sees the new mask when weather is passed to it.
     */
    private void updateAirSigmets(int mask) {
        weather.setAirSigmetMask(mask);
        iv.setWeather(weather);
        iv.redrawNowAsync();
    }


    /**
     * Selects the entry whose text equals iv's fuel type. Matching is by string, so when no entry
     * matches, the spinner keeps its current selection. equals is called on the fuel type, so it
     * must not be null.
     */
    public void updateFuel() {
        Spinner layer_fuel = (Spinner) rootView.findViewById(R.id.layer_fuel);

        SpinnerAdapter adapter = layer_fuel.getAdapter();

        String fuel = iv.getFuelType();
        // Stops at the first match, so duplicate labels resolve to the earliest position.
        for (int i = 0; i < adapter.getCount(); i++) {
            String item = (String) adapter.getItem(i);
            if (fuel.equals(item)) {
                layer_fuel.setSelection(i);
                break;
            }
        }
    }

    /**
     * Same string-matching sync as updateFuel, for the ring spinner and iv's ring type; no match
     * leaves the selection unchanged.
     */
    public void updateRings() {
        Spinner layer_rings = (Spinner) rootView.findViewById(R.id.layer_rings);

        SpinnerAdapter adapter = layer_rings.getAdapter();

        String ring = iv.getRingType();
        for (int i = 0; i < adapter.getCount(); i++) {
            String item = (String) adapter.getItem(i);
            if (ring.equals(item)) {
                layer_rings.setSelection(i);
                break;
            }
        }
    }

    /**
     * Pulls state from iv into the widgets. The listeners are still attached, and setChecked fires
     * onCheckedChanged only when the state actually changes, which writes the same value back to
     * iv and requests a redraw.
     */
    public void updateShowMagneticRoseAndHSI() {
        CheckBox layer_magnetic_rose = (CheckBox) rootView.findViewById(R.id.layer_magnetic_rose);
        layer_magnetic_rose.setChecked(iv.getShowMagneticRose());

        CheckBox hsi_needle = (CheckBox) rootView.findViewById(R.id.hsi_needle);
        hsi_needle.setChecked(iv.getHSI());
        // Visibility is recomputed here because the rose listener runs only when the checked state
        // changes.
        hsi_needle.setVisibility(iv.getShowMagneticRose() ? View.VISIBLE : View.GONE);
    }

    public void updateShowTfrs() {
        CheckBox layer_tfrs = (CheckBox) rootView.findViewById(R.id.layer_tfrs);
        layer_tfrs.setChecked(iv.getShowTfrs());

        CheckBox layer_sfra = (CheckBox) rootView.findViewById(R.id.layer_sfra);
        layer_sfra.setChecked(iv.getShowSfra());
        // Recomputes the SFRA visibility for the same reason: if the TFR box was already in the
        // right state, its listener does not run.
        layer_sfra.setVisibility(iv.getShowTfrs() ? View.VISIBLE : View.GONE);
    }

    public void updateShowObstacles() {
        CheckBox layer_obstacles = (CheckBox) rootView.findViewById(R.id.layer_obstacles);
        layer_obstacles.setChecked(iv.getShowObstacles());
    }

    public void updateShowXRXTraffic() {
        CheckBox layer_xrxt = (CheckBox) rootView.findViewById(R.id.layer_xrxt);
        layer_xrxt.setChecked(iv.getShowXRXTraffic());
    }

    public void updateShowADSBTraffic() {
        CheckBox layer_adsbt = (CheckBox) rootView.findViewById(R.id.layer_adsbt);
        layer_adsbt.setChecked(iv.getShowADSBTraffic());

        Button adsb_details = (Button) rootView.findViewById(R.id.layer_adsbt_details);
        // Reads the box that was just set, so the button follows iv's ADS-B flag.
        adsb_details.setVisibility(layer_adsbt.isChecked() ? View.VISIBLE : View.GONE);
    }


    public void updateShowTrack() {
        CheckBox layer_tracker = (CheckBox) rootView.findViewById(R.id.layer_tracker);
        layer_tracker.setChecked(iv.getShowTrack());
    }

    /**
     * Defers the reset of ignoreForNow by handing an ItemCleanup to app.post instead of clearing
     * the flag at once.
     */
    public void updateStatus(int pos) {
        app.post(new ItemCleanup(pos));
    }

    /**
     * Runnable posted by updateStatus; when run, its only effect is to clear ignoreForNow.
     */
    private class ItemCleanup implements Runnable {
        int pos;

        public ItemCleanup(int _pos) {
            pos = _pos;
        }

        @Override
        public void run() {
            ignoreForNow = false;
        }
    }
}
