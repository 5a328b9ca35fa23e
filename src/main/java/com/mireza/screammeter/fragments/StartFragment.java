/*
 * Shows the start menu: onCreateView inflates the layout, and onViewCreated then wires the two
 * buttons and starts their scale animations. The start button asks MainActivity to switch to the
 * glass screen, and the other button opens a store search through Utils.moreGames.
 */
package com.mireza.screammeter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.mireza.screammeter.InteractiveImageView;
import com.mireza.screammeter.R;

public class StartFragment extends BaseFragment {

    public static final String ID = "StartFragment";

    private InteractiveImageView startBtn;
    private InteractiveImageView moreAppsBtn;

    public StartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    /**
     * Needs the inflated view, so it is called from onViewCreated; each button gets its own
     * animation loaded from resources.
     */
    public void initViews(View v) {

        Animation scaleBtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_start_btn);
        Animation scaleMoreBtnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_more_btn);

        startBtn = v.findViewById(R.id.start_btn);
        startBtn.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true here, while the glass screen's back button passes false; what the
                // flag changes is decided in MainActivity.
                getBaseActivity().setFragment(SelectSongFragment.ID, true);
            }
        });

        moreAppsBtn = v.findViewById(R.id.more_apps_btn);
        moreAppsBtn.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.moreGames(getActivity());
            }
        });
        // Animations start only after both listeners are set; the animation resources define how
        // each button scales.
        startBtn.startAnimation(scaleBtnAnimation);
        moreAppsBtn.startAnimation(scaleMoreBtnAnimation);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }


}
