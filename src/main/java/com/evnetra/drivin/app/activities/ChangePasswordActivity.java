package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evnetra.drivin.app.fragments.ChangePasswordFragment;

/**
 * Screen for the forced password change, hosting a ChangePasswordFragment, which finishes it with
 * RESULT_OK once the new password is saved.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    public static Intent getIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ChangePasswordFragment(), "fragment_change_password").commit();
        }
    }
}
