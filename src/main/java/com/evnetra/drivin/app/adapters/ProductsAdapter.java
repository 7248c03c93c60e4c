/*
 * Renders Product items as rows with a code, a description, delivered over total units, a status
 * icon and a status text. Row taps go to an optional ProductoSelectedListener set through
 * setListener. The icon and text both come from the product's status id, after ids below 1 are
 * folded into full acceptance. The text table is recreated from string resources each time a row
 * is bound.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Product;

import java.util.List;

public class ProductsAdapter extends ArrayAdapter<Product> {


    /**
     * Product status ids. The text for an id is mStatusList[id - 1].
     */
    public static final int KEY_PRODUCTO_PENDIND = 1;
    public static final int KEY_PRODUCTO_FULL_ACCEPTED = 2;
    public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
    public static final int KEY_PRODUCTO_FULL_REJECTED = 4;
    private Context mContext;
    private List<Product> mProductList;
    private LayoutInflater mInflater;
    private String[] mStatusList;
    private ProductoSelectedListener mListener;

    public ProductsAdapter(Context context, List<Product> listaProducto) {
        super(context, R.layout.list_item_products, listaProducto);
        this.mContext = context;
        this.mProductList = listaProducto;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        mStatusList = new String[]{
                mContext.getResources().getString(R.string.status_pending),
                mContext.getResources().getString(R.string.status_full),
                mContext.getResources().getString(R.string.status_partially),
                mContext.getResources().getString(R.string.status_rejected),
        };

        getItemViewType(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_products, parent, false);
        }
        final Product product = getItem(position);

        TextView mCodigo = (TextView) convertView.findViewById(R.id.product_cod_textview);
        mCodigo.setText(product.getCode());

        TextView mTitle = (TextView) convertView.findViewById(R.id.product_title_textview);
        mTitle.setText(product.getDescription());

        TextView mCantidad = (TextView) convertView.findViewById(R.id.product_cant_textview);
        // Shows progress as delivered over total. For example, 2 delivered of 5 units reads 2/5.
        mCantidad.setText( String.valueOf(product.getDelivered_units()) + "/"+ String.valueOf(product.getUnits()) );

        ImageView mStatusIcon = (ImageView) convertView.findViewById(R.id.product_icon_status_imageview);

        int status_id = product.getStatus_id();
        // A status id below 1 is treated as fully accepted (id 2), so such a product shows the
        // green box and the second label.
        if(status_id<1){status_id = 2;}
        switch (status_id) {
            case KEY_PRODUCTO_FULL_ACCEPTED:
                mStatusIcon.setImageResource(R.drawable.drivin_boxgreen_01);
                break;

            case KEY_PRODUCTO_FULL_REJECTED:
                mStatusIcon.setImageResource(R.drawable.drivin_boxred_01);
                break;

            case KEY_PRODUCTO_PENDIND:
                mStatusIcon.setImageResource(R.drawable.drivin_pending_01);
                break;

            case KEY_PRODUCTO_PARTIAL_REJECTED:
                mStatusIcon.setImageResource(R.drawable.drivin_boxorange_01);
                break;
        }

        // Set on each bind, so the captured product is the one now in this recycled row. Without a
        // listener, taps are ignored.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != mListener){
                    mListener.onProductoSelected(product);
                }
            }
        });

        TextView mTextViewStatus = (TextView) convertView.findViewById(R.id.product_status_textview);
        // Indexing by status_id - 1 matches the switch above. For example, id 4 gives the fourth
        // label beside the red box.
        mTextViewStatus.setText(mStatusList[status_id - 1]);


        return convertView;
    }

    public void setListener(ProductoSelectedListener listener){
        this.mListener = listener;
    }

    public interface ProductoSelectedListener{
        void onProductoSelected(Product product);
    }
}
