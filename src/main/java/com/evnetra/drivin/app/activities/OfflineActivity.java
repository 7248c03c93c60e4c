/*
 * Shows an offline notice screen; its only action, a tap on the button layout, closes it, and
 * getIntent builds the intent that opens it.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Vehicle;

public class OfflineActivity extends AppCompatActivity {

    /**
     * The vehicle argument is not put into the intent; only the target class is set.
     */
    public static Intent getIntent(Context context, Vehicle vehicle) {
        return new Intent(context, OfflineActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        ((LinearLayout)(findViewById(R.id.layout_button_off))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
