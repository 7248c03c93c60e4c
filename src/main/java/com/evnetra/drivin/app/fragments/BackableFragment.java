/*
 * Fragment base whose onBackPressed hook returns false unless a subclass overrides it.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;

public class BackableFragment extends Fragment {
    public boolean onBackPressed() {
        return false;
    }
}
