/*
 * Shows a dialog offering to call, email or text one contact. Each option is enabled only when the
 * value it needs is non-null, so an empty phone number or email still counts as present, and
 * disabled options get their background tinted with the dialog background colour. Calling opens
 * the dialer with the number filled in rather than placing the call, email goes through a chooser,
 * and SMS opens a messaging view. A missing dialer or messaging app is ignored.
 */
package com.evnetra.drivin.app.fragments;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnetra.drivin.app.R;

public class SelectContactMethodFragment extends DialogFragment {

    private String mName;
    private String mPhoneNumber;
    private String mEmail;
    private Context mContext;

    /**
     * Values are held in fields, not in the argument bundle.
     */
    public static SelectContactMethodFragment newInstance(String name, String phoneNumber, String email, Context context) {
        SelectContactMethodFragment fragment = new SelectContactMethodFragment();
        fragment.mName = name;
        fragment.mPhoneNumber = phoneNumber;
        fragment.mEmail = email;
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_select_contact_method, container, false);

        String header = getResources().getString(R.string.select_contact_method);
        TextView tv_header = (TextView) view.findViewById(R.id.contact_method_text);

        // An empty or null name keeps the generic header.
        if (mName != null && !"".equals(mName))
            header = getResources().getString(R.string.address_contact) + ": " + mName;

        tv_header.setText(header);
        final RelativeLayout layout_call = (RelativeLayout) view.findViewById(R.id.layout_contact_phone);
        // Enabled and clickable only for a non-null number, with the tint below marking the
        // disabled state; the SMS option follows the same rule.
        layout_call.setEnabled(mPhoneNumber != null);
        layout_call.setClickable(mPhoneNumber != null);
        if (!layout_call.isClickable())
            layout_call.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
        layout_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL needs no call permission because the user still confirms the call in
                // the dialer.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mPhoneNumber, null));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No dialer app is installed on this device.
                }
            }
        });

        final RelativeLayout layout_email = (RelativeLayout) view.findViewById(R.id.layout_contact_with_email);
        layout_email.setEnabled(mEmail != null);
        layout_email.setClickable(mEmail != null);
        if (!layout_email.isClickable())
            layout_email.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
        layout_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle mailto,
                // and the null title leaves the system's default.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.fromParts("mailto", mEmail, null));
                startActivity(Intent.createChooser(intent, null));
            }
        });

        final RelativeLayout layout_sms = (RelativeLayout) view.findViewById(R.id.layout_contact_with_SMS);
        layout_sms.setEnabled(mPhoneNumber != null);
        layout_sms.setClickable(mPhoneNumber != null);
        if (!layout_sms.isClickable())
            layout_sms.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
        layout_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);

                // The sms scheme carries the number, so the messaging app opens already addressed
                // to it.
                smsIntent.setData(Uri.fromParts("sms", mPhoneNumber, null));

                try {
                    startActivity(smsIntent);
                } catch (ActivityNotFoundException e) {
                    // No messaging app is installed on this device.
                }
            }
        });
        return view;
    }

}
