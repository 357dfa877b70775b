/*
 * Activity that runs the superclass setup, sets the shared standalone layout and then calls
 * showWeightAndBalance.
 */
package com.eldatia.core;

import android.os.Bundle;

public class WeightAndBalanceActivity extends StandaloneActivity {

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);

        setContentView( R.layout.standaloneactivity );
        showWeightAndBalance();
    }
}
