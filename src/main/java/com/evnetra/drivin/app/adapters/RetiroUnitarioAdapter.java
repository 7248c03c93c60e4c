/*
 * Feeds a list from an ordered Realm collection of RetiroCxp records, with a delete button on each
 * row. Each row shows the OT number, then a count with the short coverage and service names, then
 * a street and number. Delete taps go by position to the OnDeleteListener set through setListener.
 */
package com.evnetra.drivin.app.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class RetiroUnitarioAdapter extends RealmBaseAdapter<RetiroCxp> implements ListAdapter {

    private OnDeleteListener listener;

    /**
     * The collection may be null. Rows are then inflated but left without record data.
     */
    public RetiroUnitarioAdapter(@Nullable OrderedRealmCollection<RetiroCxp> data) {
        super(data);
    }

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public @NonNull
    View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_retiro_pieza_unitaria, parent, false);
        }

        TextView mTextViewOt = (TextView) convertView.findViewById(R.id.mTextView_ot);
        TextView mTextViewDetail1 = (TextView) convertView.findViewById(R.id.mTextView_detail1);
        TextView mTextViewDetail2 = (TextView) convertView.findViewById(R.id.mTextView_detail2);
        ImageView mButtonDelete = (ImageView) convertView.findViewById(R.id.mButton_delete);

        if (adapterData != null) {
            final RetiroCxp retiroCxp = adapterData.get(position);

            // Null text fields become empty strings, so the formatted lines never show the word
            // null. For example, count 2 with coverage A and no service gives "2 A ".
            String cobertura = retiroCxp.getShort_cobertura() != null ? retiroCxp.getShort_cobertura() : "";
            String servicio = retiroCxp.getShort_servicio() != null ? retiroCxp.getShort_servicio() : "";
            String calle = retiroCxp.getCalle() != null ? retiroCxp.getCalle() : "";
            String numero = retiroCxp.getNumero() != null ? retiroCxp.getNumero() : "";

            // A record without an OT shows the fixed text Sin OT.
            mTextViewOt.setText(retiroCxp.getOt() != null ? String.valueOf(retiroCxp.getOt()) : "Sin OT");
            mTextViewDetail1.setText(String.format("%d %s %s", retiroCxp.getCount(), cobertura, servicio));
            mTextViewDetail2.setText(String.format("%s %s", calle, numero));

        }

        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here, so setListener must have been called before any
                // delete button is tapped.
                listener.onDeleteClick(position);
            }
        });

        return convertView;
    }

    public interface OnDeleteListener {
        void onDeleteClick(int position);
    }

}
