/*
 * A status box showing NEXRAD, TFR, ADS-B and XRX label/value pairs plus a distance readout. Each
 * setter hands its work to the UI thread through runOnUiThread, so callers on other threads can
 * use it.
 */
package com.eldatia.core;

import android.view.View;
import android.widget.TextView;

public class MessageBox extends BaseBox
{
    private TextView distanceView;
    
    public MessageBox(View rootView, ImageViewer imageViewer, EldaTiaActivity activity)
    {
        // The label id array and the value id array pair up by position, so the ids passed to
        // setValue must appear at the same index in both.
        super(rootView, true, true, imageViewer, activity, null,
                new int[] { R.id.mb_nexrad_label, R.id.mb_tfr_label, R.id.mb_adsb_label, R.id.mb_xrx_label }, 
                new int[] { R.id.mb_nexrad_value, R.id.mb_tfr_value, R.id.mb_adsb_value, R.id.mb_xrx_value });
        
        // The distance view is looked up on first use and then cached.
        distanceView = null;
        reset();
    }

    public void setNexrad(final String nexrad) {
        app.runOnUiThread(() -> setValue(R.id.mb_nexrad_label, R.id.mb_nexrad_value, nexrad));
    }
    
    public void setNexradLabel(final boolean loop) {
        app.runOnUiThread(() -> ((TextView)(rootView.findViewById(R.id.mb_nexrad_label)))
                .setText("NEXRAD" + (loop ? " (LOOP)" : "")));
    }
    
    public void setTfr(final String tfr) {
        app.runOnUiThread(() -> setValue(R.id.mb_tfr_label, R.id.mb_tfr_value, tfr));
    }
    
    public void setTfrLabel(final boolean sfra)
    {
        app.runOnUiThread(() -> ((TextView)rootView.findViewById(R.id.mb_tfr_label))
                .setText("TFR" + (sfra ? "" : " (NO SFRA)")));
    }

    public void setAdsb(final String value)
    {
        setAdsb(value, null);
    }
    
    public void setAdsb(final String value, final Integer imageResource)
    {
        app.runOnUiThread(() -> setValue(R.id.mb_adsb_label, R.id.mb_adsb_value, value, imageResource));
    }

    public void setXrx(final String value)
    {
        app.runOnUiThread(() -> setValue(R.id.mb_xrx_label, R.id.mb_xrx_value, value));
    }

    public void setDistanceValue(final String value) {
        app.runOnUiThread(() -> {
            // Shows the distance at full opacity again before setting the text, in case
            // setDistanceAlpha dimmed it.
            setDistanceAlpha(1.0f);
            setValue(getDistanceView(), value);
        });
    }
    
    public void setDistanceAlpha(final float alpha)
    {
        app.runOnUiThread(() -> getDistanceView().setAlpha(alpha));
    }
    
    private TextView getDistanceView()
    {
        if (distanceView == null)
            distanceView = (TextView) ((View)rootView.getParent()).findViewById(R.id.mb_distance_value);
        return distanceView;
    }

    @Override
    public void reset()
    {
        // The constructor calls reset, so reset of the base box also runs on the UI thread.
        app.runOnUiThread(() -> super.reset());
    }
}
