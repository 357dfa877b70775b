/*
 * Shows the flight plan owned by the main activity. The view comes from the activity's fp object,
 * which is redrawn with false on resume and with true 150 ms after each updateDisplay call.
 */
package com.eldatia.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FlightPlanFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    EldaTiaActivity dact = (EldaTiaActivity)baseActivity;
    View rv = dact.fp.setViewFull();
    return rv;
  }

  public void onResume() {
    super.onResume();
    ((EldaTiaActivity)baseActivity).fp.asyncDrawPlan(false);
  }
  
  @Override
  public void updateDisplay(){
    postDelayed(new Runnable() {
      public void run() {
        ((EldaTiaActivity)baseActivity).fp.asyncDrawPlan(true);
      }
    }, 150);
  }
  
}
