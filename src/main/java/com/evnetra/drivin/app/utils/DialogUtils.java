/*
 * Adds a DialogFragment under a tag and commits allowing state loss, so showing it after the host
 * has saved its state does not throw.
 */
package com.evnetra.drivin.app.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class DialogUtils {

    public static void showDialogAllowingStateLoss(FragmentManager fm, DialogFragment df, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(df, tag);
        ft.commitAllowingStateLoss();
    }
}
