/*
 * Gives fragments typed access to the hosting MainActivity; a failed cast is caught and logged, so
 * callers get null instead of an exception.
 */
package com.mireza.screammeter.fragments;

import android.app.Fragment;

import com.mireza.screammeter.MainActivity;

public class BaseFragment extends Fragment {

    public MainActivity getBaseActivity() {
        MainActivity activity = null;
        try {
            activity = (MainActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }
}
