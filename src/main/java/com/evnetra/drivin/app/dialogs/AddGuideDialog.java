/*
 * Three inputs feed one path: the add button or Enter key, the camera scanner's activity result,
 * and the scanner broadcast through finishScanner all call addGuide. addGuide normalizes the code,
 * rejects empty, repeated or surplus entries, then appends it and refreshes the list and counter.
 * The dialog edits its own copy of the guides, which an adapter over that same list displays, and
 * a long press deletes a row. The broadcast receiver is registered in onResume and unregistered in
 * onPause, so it delivers only while the dialog is resumed. Both the close button and cancelling
 * pass the edited list to the listener.
 */
package com.evnetra.drivin.app.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.CxpBarCode.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;

import io.realm.RealmList;
import io.realm.RealmResults;

/**
 * Guide codes of one consolidated pickup, typed, scanned with the camera or read from the
 * scanner broadcast. At most count guides, and none already stored in any pickup row. Closing
 * hands the list to the listener.
 */
public class AddGuideDialog extends DialogFragment implements DataEditing.OnfinishScannerListener {
    /**
     * Marks the camera scanner launch so onActivityResult accepts only that result.
     */
    private static final int REQUESTCODE_SCANNER_GUIDE = 201;
    /**
     * Backs the adapter directly, and the same object is the one handed to the listener.
     */
    private RealmList<String> mGuideList;
    /**
     * Read only by the duplicate check; the dialog never writes to these rows.
     */
    private RealmResults<RetiroCxp> mRetiroCxps;
    /**
     * Upper bound on the list size: with a value of 3 and three guides already listed, a fourth is
     * refused with the quantity message.
     */
    private int mCount;
    private OnRefreshedGuidListListener mListener;
    private ArrayAdapter<String> mAdapter;
    private TextView mTextView_count;
    private EditText mEditText_guide;
    /**
     * Created on the first resume and reused, so registerReceiver and unregisterReceiver always
     * see the same receiver object.
     */
    private DataEditing dataEditing;

    public interface OnRefreshedGuidListListener {
        void onRefreshGuideList(RealmList<String> guidelist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists and listener are plain fields, so retaining the instance keeps them across
        // configuration changes.
        setRetainInstance(true);
    }

    /**
     * Values go into fields rather than fragment arguments, so they survive configuration changes
     * only through the retained instance set in onCreate.
     */
    public static AddGuideDialog newInstance(RealmList<String> guides, RealmResults<RetiroCxp> retiroCxps, int count, OnRefreshedGuidListListener listener) {
        AddGuideDialog dialog = new AddGuideDialog();
        // Edited on a copy; the caller gets the list back when the dialog closes.
        dialog.mGuideList = new RealmList<>();
        dialog.mGuideList.addAll(guides);
        dialog.mRetiroCxps = retiroCxps;
        dialog.mCount = count;
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_add_guide, container, false);
        mTextView_count = rootView.findViewById(R.id.mTextView_count);
        mEditText_guide = rootView.findViewById(R.id.mEditText_guide);
        ListView listView = rootView.findViewById(R.id.listView);
        Button mButton_add = rootView.findViewById(R.id.mButton_add);
        Button mButton_scan = rootView.findViewById(R.id.mButton_scan);
        Button mButton_close = rootView.findViewById(R.id.mButton_close);

        // The adapter wraps mGuideList itself, so any add or remove shows up once refresh calls
        // notifyDataSetChanged.
        mAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_dropdown_item, mGuideList);
        listView.setAdapter(mAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position equals the list index because both views share one list;
                // returning true consumes the long press.
                mGuideList.remove(position);
                refresh();
                return true;
            }
        });
        mButton_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addGuide(mEditText_guide.getText().toString());
            }
        });
        mEditText_guide.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only ACTION_DOWN adds, so one Enter press adds once instead of once for the down
                // event and again for the up event.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    addGuide(mEditText_guide.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mButton_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A guide is kept whole, not cut to the 12 characters of an OT.
                Intent intent = new Intent(getActivity(), NewScannerActivity.class);
                intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_SIMPLE);
                intent.putExtra(NewScannerActivity.KEY_GUIDE, true);
                startActivityForResult(intent, REQUESTCODE_SCANNER_GUIDE);
            }
        });
        mButton_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss does not go through onCancel, so this path and the cancel path each
                // notify exactly once.
                dismiss();
                notifyListener();
            }
        });
        refresh();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The caller unregisters its own scanner receiver while this dialog is open.
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, false);
        }
        // Registered on every resume and paired with the unregister in onPause, so the receiver is
        // never registered twice.
        getActivity().registerReceiver(dataEditing, new IntentFilter(DataEditing.ACTION_BARCODE_DATA));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(dataEditing);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a missing result intent leaves the list unchanged.
        if (requestCode == REQUESTCODE_SCANNER_GUIDE && resultCode == Activity.RESULT_OK && data != null) {
            addGuide(data.getStringExtra("otot"));
        }
    }

    @Override
    public void finishScanner(String value, String type) {
        addGuide(value);
    }

    /**
     * The checks run in a fixed order, empty, then duplicate, then limit, so a repeated code
     * reports the duplicate message even when the list is already full.
     */
    private void addGuide(String code) {
        // Stored without leading zeros, so the duplicate check compares the same form.
        String guide = DataEditing.trimLeadingZeros(code.trim());
        if (guide.isEmpty()) {
            showMessage(getString(R.string.cant_be_empty));
            return;
        }
        if (isDuplicated(guide)) {
            showMessage(getString(R.string.code_already_scanned));
            return;
        }
        if (mGuideList.size() >= mCount) {
            showMessage(getString(R.string.quantity_pices_mustbe_same_guides));
            return;
        }
        mGuideList.add(guide);
        // The input field is cleared only on success, so a rejected code stays visible for
        // correction.
        mEditText_guide.setText("");
        refresh();
    }

    /**
     * Checks this list and the guides of every stored pickup row.
     */
    private boolean isDuplicated(String guide) {
        if (mGuideList.contains(guide)) return true;
        // Rows whose guide list is null are skipped instead of counted.
        for (RetiroCxp retiroCxp : mRetiroCxps) {
            if (retiroCxp.getGuides() != null && retiroCxp.getGuides().contains(guide)) return true;
        }
        return false;
    }

    private void refresh() {
        mAdapter.notifyDataSetChanged();
        // Shows the formatted count followed by the limit: with 2 guides and a limit of 5 the text
        // ends in " / 5".
        mTextView_count.setText(String.format(getString(R.string.add_guides_number), mGuideList.size()) + " / " + mCount);
    }

    private void showMessage(String message) {
        // No listener is passed, so the warning's button only closes it.
        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), message, null).show(getFragmentManager(), "guide_warning");
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRefreshGuideList(mGuideList);
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the dialog's teardown during a configuration change
        // from dismissing the retained fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
