/*
 * Shows an organization picker in a dialog and hands the chosen role to a listener when the user
 * accepts. newInstance stores the role list and listener directly in fields, not in arguments. The
 * adapter built by getAdapterForSpinner puts a placeholder at position 0, ahead of one entry per
 * role in list order, so the click handler maps spinner positions back to role indexes by
 * subtracting one.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.network.apis.LoginApi;

import java.util.ArrayList;

public class ChangeOrganizationDialog extends DialogFragment {
    private String mTitle;
    private String mMessage;
    private Button buttonAccept;
    private Spinner spinner;
    private ArrayList<LoginApi.LoginResponse.Roles> roles;
    private ChangeOrganizationDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the roles and listener fields across configuration changes,
        // since they are not stored in the arguments bundle.
        setRetainInstance(true);
    }

    public interface ChangeOrganizationDialogListener {
        void onDialogPositiveClick(LoginApi.LoginResponse.Roles role);
    }

    public static ChangeOrganizationDialog newInstance(ArrayList<LoginApi.LoginResponse.Roles> roles, String message, ChangeOrganizationDialogListener listener) {
        ChangeOrganizationDialog dialog = new ChangeOrganizationDialog();
        dialog.mListener = listener;
        dialog.roles = roles;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_change_organization, container, false);

        spinner = (Spinner) rootView.findViewById(R.id.spinnerOrganizations);
        buttonAccept = (Button) rootView.findViewById(R.id.buttonAccept);

        ArrayAdapter<String> spinner_adapter = getAdapterForSpinner(roles);
        spinner.setAdapter(spinner_adapter);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the placeholder is selected, nothing reaches the listener and the dialog
                // stays open with a Toast asking the user to pick an organization.
                if (spinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), "Debe seleccionar una organización", Toast.LENGTH_SHORT).show();
                } else {
                    // Position 0 is the placeholder entry, so roles are shifted by one
                    mListener.onDialogPositiveClick(roles.get(spinner.getSelectedItemPosition() - 1));
                    // Dismissing with state loss allowed avoids an exception if the click lands
                    // after the host has saved its state.
                    dismissAllowingStateLoss();
                }
            }
        });


        return rootView;
    }

    /**
     * Builds the labels in role order, using the organization id when the name is null. For
     * example, roles [name "North"; name null, id 42] give ["<choose prompt>", "North", "42"], so
     * spinner position 2 maps to roles index 1.
     */
    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<LoginApi.LoginResponse.Roles> roles) {
        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.choose_organization));
        for (int i = 0; i < roles.size(); i++) {
            String roleName = roles.get(i).getOrganization_name() == null ? String.valueOf(roles.get(i).getOrganization_id()) : roles.get(i).getOrganization_name();
            options.add(roleName);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.my_spinner_layout, options);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message keeps the view teardown during a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


}
