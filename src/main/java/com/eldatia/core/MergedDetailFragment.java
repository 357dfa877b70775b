/*
 * Shows airport details as a fragment with three tabs, Airport, FBO and Weather, each created from
 * the same argument bundle. newInstance packs the ident, the direct-to flag and the starting tab
 * into that bundle, and buildRootView reads them back when the view is created. Switching night
 * mode builds a fresh instance, keeping the tab currently shown, and swaps it in, so the themed
 * layout is inflated again. showDirectTo toggles the direct-to and find-airport controls later on
 * the UI queue.
 */
package com.eldatia.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTabHost;

public class MergedDetailFragment extends BaseFragment
{
    private View rootView;
    private LinearLayout containerView;
    private FragmentTabHost tabHost;

    // Bundle is expected to have these three arguments:
    // com.eldatia.value.ident (String)
    // com.eldatia.value.directto (boolean)
    // com.eldatia.value.tab (int)
    //
    public static MergedDetailFragment newInstance(String ident, boolean directTo, int tab)
    {
        // Arguments go through setArguments instead of fields, so the same values are there when
        // the fragment is rebuilt.
        MergedDetailFragment frag = new MergedDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.eldatia.value.ident", ident);
        bundle.putBoolean("com.eldatia.value.directto", directTo);
        bundle.putInt("com.eldatia.value.tab", tab);

        frag.setArguments(bundle);
        return frag;
    }

    private BaseFragment getCurrentFragment()
    {
        // Walks down from the tab layout through each view's first child and returns the first tag
        // found, cast to BaseFragment. It returns null if the chain ends before any tag is found.
        View tabView = rootView.findViewById(R.id.tablayout);
        BaseFragment tabFrag = null;
        while (tabFrag == null) {
            if (tabView == null) {
                break;
            }
            tabFrag = (BaseFragment) tabView.getTag();
            tabView = ((ViewGroup) tabView).getChildAt(0);
        }

        return tabFrag;
    }

    @Override
    public void useNightMode(boolean value) {
        super.useNightMode(value);
        // Without an attached activity nothing is rebuilt; otherwise the replacement keeps the
        // ident and flag but starts on the tab that is showing now.
        if (baseActivity != null) {
            Bundle args = getArguments();
            MergedDetailFragment newFrag = MergedDetailFragment.newInstance(
                args.getString("com.eldatia.value.ident"),
                args.getBoolean("com.eldatia.value.directto"),
                tabHost.getCurrentTab());
            baseActivity.replaceTopFragment(newFrag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = buildRootView();
        // The tab layout is wrapped in a full-size LinearLayout, and that wrapper is what the
        // fragment returns as its view.
        containerView = new LinearLayout(baseActivity);
        containerView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        containerView.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return containerView;
    }

    private View buildRootView()
    {
        Bundle args = getArguments();
        // Inflated through the activity's themed inflater, which is why a night-mode change
        // rebuilds the whole fragment.
        rootView = baseActivity.inflateThemedView(R.layout.mergedetail);

        tabHost = (FragmentTabHost)rootView.findViewById(R.id.tabhost);
        // Setup the TabHost with the holder Layout and FragmentManager of the container Activity.
        tabHost.setup(baseActivity, getChildFragmentManager(), R.id.tablayout);
        tabHost.addTab(tabHost.newTabSpec("Airport").setIndicator("Airport"), DetailFragment.class, args);
        tabHost.addTab(tabHost.newTabSpec("FBO").setIndicator("FBO"), FboFuelFragment.class, args);
        tabHost.addTab(tabHost.newTabSpec("Weather").setIndicator("Weather"), WeatherFragment.class, args);

        // Start at the requested tab
        tabHost.setCurrentTab(args.getInt("com.eldatia.value.tab"));

        return rootView;
    }

    public void showDirectTo(final boolean show)
    {
        // Does nothing before onCreateView has set rootView.
        if (rootView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    View directToWrapper = rootView.findViewById(R.id.directto);
                    View findWrapper = rootView.findViewById(R.id.findairport);
                    if (directToWrapper != null && findWrapper != null) {
                        directToWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
                        // The find-airport control is shown only when direct-to is shown and the
                        // view already carries a TAG_RUNWAY tag.
                        boolean showFind = findWrapper.getTag(R.id.TAG_RUNWAY) != null;
                        findWrapper.setVisibility(show && showFind ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }
}
