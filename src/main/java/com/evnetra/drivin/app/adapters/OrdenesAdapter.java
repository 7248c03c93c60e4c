/*
 * Lists Orden items with their code, a status text, a status icon and a visit-type icon. A tap on
 * a whole row goes to an optional OrdenesSelectedListener with the order and its position. Status
 * texts come from a four-entry array of resource strings built once in the constructor. getView
 * swaps that array for a five-entry list when TipoVisita says the order's visit type is a retiro.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.model.Orden;

import java.util.List;

public class OrdenesAdapter extends ArrayAdapter<Orden> {


    private Context mContext;
    private List<Orden> mOrdenList;
    private LayoutInflater mInflater;
    /**
     * Index i holds the text for status id i + 1, in the order pending, full, partial and
     * rejected.
     */
    private String[] mStatusList;
    private OrdenesSelectedListener mListener;

    public OrdenesAdapter(Context context, List<Orden> ordenList) {
        super(context, R.layout.list_item_ordenes, ordenList);
        this.mContext = context;
        this.mOrdenList = ordenList;
        mStatusList = new String[]{
            mContext.getResources().getString(R.string.status_pending),
                mContext.getResources().getString(R.string.status_full),
                mContext.getResources().getString(R.string.status_partially),
                mContext.getResources().getString(R.string.status_rejected),
        };
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        getItemViewType(1);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_ordenes, parent, false);
        }
        final Orden orden = getItem(position);

        String[] statusList = mStatusList;
        // Retiro orders use a different label set. Its first entry is still the pending string,
        // and index 4 is reached only through status id 8.
        if(TipoVisita.checkIsRetiro(orden.getTipo_visita())){
            statusList = new String[]{
                    mContext.getResources().getString(R.string.status_pending),
                    "Retiro total de piezas",
                    "Retiro parcial cliente",
                    "Sin retiro de piezas",
                    "Retiro parcial Chilexpress"
            };
        }

        TextView mCodeTextView = (TextView) convertView.findViewById(R.id.list_item_ordenes_textview);
        mCodeTextView.setText(orden.getCode());
        TextView mStatusTextView = (TextView) convertView.findViewById(R.id.orden_status);

        if (orden.getOrder_status_id() == 8) { // retiro parcial chilexpress
            mStatusTextView.setText(statusList[4]);
        } else {
            // Every other id maps to index id - 1. For example, id 1 shows the first label and id
            // 4 the fourth.
            mStatusTextView.setText(statusList[orden.getOrder_status_id() - 1]);
        }

        ImageView mStatusIcon = (ImageView) convertView.findViewById(R.id.icon_orden_status);
        // The icon switch uses the same zero-based index. Ids 3 and 8 (indexes 2 and 7) share the
        // yellow box.
        switch (orden.getOrder_status_id() - 1) {
            case 0:
                mStatusIcon.setImageResource(R.drawable.drivin_pending_01);
                break;
            case 1:
                mStatusIcon.setImageResource(R.drawable.drivin_boxgreen_01);
                break;
            case 2:
            case 7:
                mStatusIcon.setImageResource(R.drawable.ic_icon_box_yellow);
                break;
            case 3:
                mStatusIcon.setImageResource(R.drawable.drivin_boxred_01);
                break;
        }

        // The handler is replaced on each bind, so the orden and position captured here belong to
        // the row now displayed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != mListener){
                    mListener.onOrdenSelected(orden, position);
                }
            }
        });

        ImageView mTypeIcon = (ImageView) convertView.findViewById(R.id.icon_pickdelivery);

        setImageByVisitType(mTypeIcon, orden.getTipo_visita());

        return convertView;
    }

    /**
     * A resource id of 0 means no icon for this visit type. The image view is then cleared.
     */
    private void setImageByVisitType(ImageView imageView, String tipoVisita) {
        // The drawable is resolved through ContextCompat, so it is loaded with the adapter's
        // context.
        final int iconRes = TipoVisita.getImageByVisitType(tipoVisita);
        if (iconRes != 0) {
            Drawable drawable = ContextCompat.getDrawable(mContext, iconRes);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    public void setListener(OrdenesSelectedListener listener){
        this.mListener = listener;
    }

    public interface OrdenesSelectedListener{
        void onOrdenSelected(Orden orden, int position);
    }
}
