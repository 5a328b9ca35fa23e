package com.mireza.screammeter.fragments;

import android.app.Fragment;

import com.mireza.screammeter.MainActivity;

public class BaseFragment extends Fragment {

    public MainActivity getBaseActivity() {
        MainActivity map = null;
        try {
            // Returns null instead of throwing when the host activity is not a MainActivity, so
            // callers must expect null.
            map = (MainActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
}
