/*
 * Shows each Load as a row with its quantity, title, description and two status icons, a check and
 * a missing mark, chosen from the load's status id. Taps on either icon go by row position to the
 * check or missing listener. For editable loads, a tap on the quantity opens a
 * LoadQuantityFragment dialog. The accepted value from that dialog goes to the quantity listener
 * together with the row position. Positions reach the click handlers through view tags, and
 * LoadTag carries the load together with its position for the quantity handler.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.LoadQuantityFragment;
import com.evnetra.drivin.app.model.Load;

import java.util.List;

public class LoadsAdapter extends ArrayAdapter<Load> {

    public static String TAG = "LOAD ADAPTER";

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The three listeners are set after construction and may stay null. Each click handler checks
     * for null before calling.
     */
    private LoadQuantityListener mQuantityListener;
    private LoadCheckListener mCheckListener;
    private LoadMissingListener mMissingListener;

    public LoadsAdapter(Context context, List<Load> list) {
        super(context, R.layout.list_load_item, list);
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_load_item, parent, false);
        }
        Load load = getItem(position);
        TextView mTextViewQuantity = (TextView) convertView.findViewById(R.id.txt_load_quantity);
        mTextViewQuantity.setText(load.getQuantity().toString());
        TextView mTextViewTitle = (TextView) convertView.findViewById(R.id.txt_load_title);
        mTextViewTitle.setText(load.getTitle());
        TextView mTextViewDescription = (TextView) convertView.findViewById(R.id.txt_load_description);
        mTextViewDescription.setText(load.getDescription());

        ImageView mImageViewCheck = (ImageView) convertView.findViewById(R.id.load_check);
        ImageView mImageViewReject = (ImageView) convertView.findViewById(R.id.load_reject);

        // LOADED_STATUS fills the check icon and MISSING_STATUS fills the missing mark. Any other
        // status leaves both icons empty, and each branch sets both images so a recycled row shows
        // no stale state.
        switch (load.getStatusId()) {
            case Load.LOADED_STATUS:
                mImageViewCheck.setImageResource(R.drawable.icon_check_filled);
                mImageViewReject.setImageResource(R.drawable.icon_missing_empty);
                break;
            case Load.MISSING_STATUS:
                mImageViewCheck.setImageResource(R.drawable.icon_check_empty);
                mImageViewReject.setImageResource(R.drawable.icon_missing_filled);
                break;
            default:
                mImageViewCheck.setImageResource(R.drawable.icon_check_empty);
                mImageViewReject.setImageResource(R.drawable.icon_missing_empty);
        }

        // The position is stored in the view's tag and read back at click time. The handler
        // therefore reports the row this recycled view currently displays.
        mImageViewCheck.setTag(position);
        mImageViewCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int pos = (int) view.getTag();
                Log.i(TAG, "check click");
                if (null != mCheckListener) {
                    mCheckListener.onLoadCheckClick(pos);
                }
            }
        });

        mImageViewReject.setTag(position);
        mImageViewReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int pos = (int) view.getTag();
                Log.i(TAG, "missing click");
                if (null != mMissingListener) {
                    mMissingListener.onLoadMissingClick(pos);
                }
            }
        });

        // Only editable loads get a quantity handler. Its tag carries both the load, whose current
        // quantity seeds the dialog, and the position to report back.
        if (load.getEditable()) {
            mTextViewQuantity.setTag(new LoadTag(load, position));
            mTextViewQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These locals shadow the outer position and load and hold the values bound
                    // when this row was last drawn.
                    LoadTag tag = (LoadTag) view.getTag();
                    final int position = tag.getPosition();
                    final Load load1 = tag.getLoad();

                    Log.i(TAG, "qty click");

                    LoadQuantityFragment loadQuantityFragment =
                            LoadQuantityFragment.newInstance(load1.getQuantity());

                    loadQuantityFragment.setListener(new LoadQuantityFragment.OnAcceptActions() {
                        @Override
                        public void sendAcceptLoadQuantityChanged(Integer quantity) {
                            Log.i(TAG, "qty click");
                            if (null != mQuantityListener) {
                                mQuantityListener.onLoadQuantityChange(position, quantity);
                            }
                        }
                    });

                    // mContext must be an AppCompatActivity because the dialog is shown through
                    // its support fragment manager. Any other context makes this cast throw when
                    // the quantity is tapped.
                    loadQuantityFragment.show(((AppCompatActivity) mContext).getSupportFragmentManager(),
                            "fragment_dialog_load_qty");
                }
            });


        } else {
            // A recycled view may come from an editable row, so its handler and tag are cleared
            // here. Otherwise a tap on a read-only quantity would open the dialog for a different
            // load.
            mTextViewQuantity.setOnClickListener(null);
            mTextViewQuantity.setTag(null);
        }

        return convertView;
    }

    public void setLoadChangeQuantityListener(LoadQuantityListener listener) {
        this.mQuantityListener = listener;
    }

    public void setCheckListener(LoadCheckListener listener) {
        this.mCheckListener = listener;
    }

    public void setMissingListener(LoadMissingListener listener) {
        this.mMissingListener = listener;
    }

    public interface LoadCheckListener {
        void onLoadCheckClick(int position);
    }

    public interface LoadMissingListener {
        void onLoadMissingClick(int position);
    }


    public interface LoadQuantityListener {
        void onLoadQuantityChange(int position, int quantity);
    }

    /**
     * Pairs a load with its row position so that one object can travel through a view tag. The
     * no-argument form holds no load and position 0.
     */
    public class LoadTag {
        private Load mLoad;
        private int mPosition;

        public LoadTag() {
            mLoad = null;
            mPosition = 0;
        }

        public LoadTag(Load mLoad, int mPosition) {
            this.mLoad = mLoad;
            this.mPosition = mPosition;
        }

        public Load getLoad() {
            return mLoad;
        }

        public int getPosition() {
            return mPosition;
        }
    }

}
