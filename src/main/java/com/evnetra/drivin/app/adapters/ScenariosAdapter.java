/*
 * Shows Scenario items in the platform's two-line list row, letting ArrayAdapter inflate or reuse
 * the row and then overwriting both lines with the scenario's fields.
 */
package com.evnetra.drivin.app.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnetra.drivin.app.model.Scenario;

import java.util.ArrayList;

/**
 * The plan list: each row shows the scenario's description and its deploy date.
 */
public class ScenariosAdapter extends ArrayAdapter<Scenario> {

    public ScenariosAdapter(Activity activity, ArrayList<Scenario> scenarios) {
        // text1 is the view ArrayAdapter fills with each item's toString; getView then replaces
        // that text with the description and fills text2 itself.
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, scenarios);
    }

    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Scenario scenario = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(scenario.getDescription());
        ((TextView) view.findViewById(android.R.id.text2)).setText(scenario.getDeploy_date());
        return view;
    }
}
