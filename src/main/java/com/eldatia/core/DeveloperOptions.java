/*
 * Shows developer options as a list and passes the tapped row's string from devoption_flags to the
 * host activity's developerCode.
 */
package com.eldatia.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class DeveloperOptions extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the ListView is returned unattached for the fragment
        // framework to add.
        ListView devOptionsView = (ListView) inflater.inflate(R.layout.deverloperfragment, null);
        final String options[] = getResources().getStringArray(R.array.devoption_flags);
        // position indexes options, which assumes the rows follow the devoption_flags order. The
        // cast requires a EldaTiaActivity host.
        devOptionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                ((EldaTiaActivity) baseActivity).developerCode(options[position]);
            }
        });
        return devOptionsView;
    }
}
