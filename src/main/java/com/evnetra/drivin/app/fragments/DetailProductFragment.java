/*
 * Shows one product of a delivery order and lets the user record it as fully accepted, partially
 * rejected or fully rejected, then step to the other products of the same order. The order,
 * product, address and vehicle come from the fragment arguments or from saved state. The product
 * is matched by id into the order's product list, and its index there drives previous and next
 * navigation. The number picker sets delivered units and switches which action button shows. When
 * the session cache holds reasons, the accept and reject buttons open a reason spinner, and the
 * On* flags tell the spinner's selection which action to complete. Each action writes status,
 * delivered units and reason onto the product, then saveProductChanges puts the order back into
 * the session cache and passes it to RemoteProductDao.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class DetailProductFragment extends Fragment {
	public static final String TAG = "fragment_detail_product";
	public static final String KEY_PRODUCTOS = "productos";
	public static final String KEY_PRODUCTO = "producto";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_ORDEN = "orden";
	public static final String KEY_VEHICLE = "vehicle";
	public static final String KEY_ORDER = "order";
	/**
	 * These are the values the accept, partial and reject methods write to a product's status_id;
	 * saveProductChanges also turns a status of 0 into pending.
	 */
	public static final int KEY_PRODUCTO_PENDIND = 1;
	public static final int KEY_PRODUCTO_FULL_ACCEPTED = 2;
	public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
	public static final int KEY_PRODUCTO_FULL_REJECTED = 4;
	
	private TextView mRejectButton, mRejectAllButton, mPartialButton, mAcceptButton;
	private ArrayAdapter<String> mDetalleProductosAdapter;
	private String[] mMotiveList;
	private ArrayList<Reason> mReasons,mReasonsApproved;
	private Address mAddress;
	private ArrayList<Product> mAllProducts;
	private Orden mOrden;
	private Vehicle mVehicle;
	private Product mProduct;
	private Product mLastProduct, mFirstProduct;
	private Drawable[] mStatusIconList;
	private String[] mStatusList;
	private LinearLayout mProductLayoutMotive, mLayoutGoBack, mAcceptProductLayout,
			mSaveProductLayout;
	private TextView mTextMotive, mTitleAddressText, mLicensePlateText, mOrderIdText,
			mProductTitleText, mStatusText,mQuantityText, mNextProduct, mPreviousProduct;
	private ImageView mStatusProducto, mNextProductIcon, mPreviousProductIcon;
	/**
	 * mIndexProduct is the shown product's position in mAllProducts; mDeliveredProduct holds the
	 * picker's last value and feeds partialRejectProduct.
	 */
	private int mIndexProduct, mNumElement, mDeliveredProduct;
	private Product mTmpProduct;
	/**
	 * Holds the id of the reason picked in the spinner, or null when there is none; the accept,
	 * reject and partial methods copy it onto the product.
	 */
	private Integer mReasonActiveId;
	/**
	 * OnRejectProduct and OnPartialReject tell the spinner listener which action a reason
	 * selection completes, and neither being set means accept; mUsingApproved makes
	 * getAdapterForReasons list approved reasons instead of reject reasons.
	 */
	private boolean OnRejectProduct = false, OnAcceptProduct = false,OnPartialReject = false,mUsingApproved = false;
	NumberPicker np;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMotiveList = getResources().getStringArray(R.array.motive_array);
		SessionCache cache = SessionCache.getCache(getActivity());
		mReasons = cache.getReasonList();
		mReasonsApproved = cache.getReasonApprovedList();

		// A fresh fragment reads its data from the arguments; after recreation the same four keys
		// come from the bundle written by onSaveInstanceState.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			mProduct = args.getParcelable(KEY_PRODUCTO);
			mAddress = args.getParcelable(KEY_ADDRESS);
			mOrden = args.getParcelable(KEY_ORDEN);
			mVehicle = args.getParcelable(KEY_VEHICLE);
		} else {
			mProduct = savedInstanceState.getParcelable(KEY_PRODUCTO);
			mAddress = savedInstanceState.getParcelable(KEY_ADDRESS);
			mOrden = savedInstanceState.getParcelable(KEY_ORDEN);
			mVehicle = savedInstanceState.getParcelable(KEY_VEHICLE);
		}
		// Without an order there is nothing to show, so the host activity is closed; onCreateView
		// checks the same field and returns no view.
		if(mOrden == null){
			getActivity().finish();
			return;
		}
		
		mAllProducts = mOrden.getProductos();
		
		// This requires the order to contain at least one product. When mProduct's id is found,
		// mProduct becomes the order's own entry; otherwise mIndexProduct stays at 0.
		mFirstProduct = mAllProducts.get(0);
		mLastProduct = mAllProducts.get(mAllProducts.size() - 1);
		for (int i = 0; i < mAllProducts.size(); i++) {
			if (mProduct.getId() == mAllProducts.get(i).getId()){
				mIndexProduct = i;
				mProduct = mAllProducts.get(i);
				break;
			}
		}
		// mTmpProduct tracks mProduct and is what updateProduct reads after navigation.
		mTmpProduct = mProduct;
		setHasOptionsMenu(true);
		// Labels and icons must stay in status id order with pending first, because both arrays
		// are read at status id minus 1.
		mStatusList = new String[] {
				getResources().getString(R.string.status_pending),
				getResources().getString(R.string.status_full_accepted),
				getResources().getString(R.string.status_partially_rejected),
				getResources().getString(R.string.status_full_rejected) };
				
		mStatusIconList = new Drawable[] { 
				getResources().getDrawable(R.drawable.drivin_pending_01),
				getResources().getDrawable(R.drawable.drivin_boxgreen_01),
				getResources().getDrawable(R.drawable.drivin_boxorange_01),
				getResources().getDrawable(R.drawable.drivin_boxred_01)

		};

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PRODUCTO, mProduct);
		outState.putParcelable(KEY_ADDRESS, mAddress);
		outState.putParcelable(KEY_ORDEN, mOrden);
		outState.putParcelable(KEY_VEHICLE, mVehicle);
	}

	/**
	 * Builds the spinner entries: a prompt at position 0, then the descriptions of either the
	 * approved or the reject reasons, chosen by mUsingApproved. Spinner position p therefore maps
	 * to reason p-1; for example, position 3 picks the third reason, at index 2.
	 */
	public ArrayAdapter<String> getAdapterForReasons() {
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(getString(R.string.choose_reason));
		if(!mUsingApproved){
			for (int i = 0; i < mReasons.size(); i++) {
				arrayList.add(mReasons.get(i).getDescription());
			}
		}else{
			for (int i = 0; i < mReasonsApproved.size(); i++) {
				arrayList.add(mReasonsApproved.get(i).getDescription());
			}
		}

		ArrayAdapter<String> mDetalleProductosAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_dropdown_item_1line,
				arrayList);
		mDetalleProductosAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		return mDetalleProductosAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Matches the early return in onCreate, where the activity is finished before mAllProducts
		// and the status arrays are filled.
		if (mOrden == null) {
			return null;
		}
		View v = inflater.inflate(R.layout.fragment_detail_product, container,
				false);
		mSaveProductLayout = (LinearLayout) v
				.findViewById(R.id.layout_save_product);

		mPreviousProduct = (TextView) v.findViewById(R.id.previous_product);
		mPreviousProductIcon = (ImageView) v
				.findViewById(R.id.previous_product_icon);
		mNextProduct = (TextView) v.findViewById(R.id.next_product);
		mNextProductIcon = (ImageView) v.findViewById(R.id.next_product_icon);
		LinearLayout btn_scanner = (LinearLayout) v
				.findViewById(R.id.button_scanner);
		btn_scanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),NewScannerActivity.class);
				intent.putExtra(NewScannerActivity.KEY_ACTION, 0);
				startActivity(intent);
	
			}
		});

		mPreviousProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousProduct();
			}
		});

		mNextProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextProduct();
			}
		});

		mRejectAllButton = (TextView) v.findViewById(R.id.products_button_reject);
		mPartialButton = (TextView) v.findViewById(R.id.products_button_partial);
		mAcceptButton = (TextView) v.findViewById(R.id.products_button_accept);
		mTextMotive = (TextView) v.findViewById(R.id.products_text_motive);
		mProductLayoutMotive = (LinearLayout) v.findViewById(R.id.layout_products_text_motive);
		mTitleAddressText = (TextView) v.findViewById(R.id.ordernes_text_title_address);
		mTitleAddressText.setText(mAddress.getAddress_1());
		mLicensePlateText = (TextView) v.findViewById(R.id.txt_license_plate);
		mLicensePlateText.setText(mVehicle.getLicensePlate());
		mOrderIdText = (TextView) v.findViewById(R.id.product_order_id);
		mOrderIdText.setText(getResources().getString(R.string.order) + " #" + mOrden.getCode());
		mProductTitleText = (TextView) v.findViewById(R.id.products_text_title);
		mProductTitleText.setText(mProduct.getDescription());
		mStatusText = (TextView) v.findViewById(R.id.products_text_title_status);

		String temp = getResources().getString(R.string.product_status);
		mStatusText.setText(temp + ": " + setStatusProduct(mProduct.getStatus_id()));
		mStatusProducto = (ImageView) v.findViewById(R.id.product_icon_status_imageview);
		set_icon_by_actual_product();
		// The picker runs from 0 to the product's units and starts at its delivered units. In its
		// listener, 0 shows reject-all and hides partial, values from 1 to units minus 1 show
		// partial and hide reject-all, and the full count shows accept and hides the other two.
		// For example, with 5 units a value of 3 shows partial. Accept's visibility is set only in
		// that last case.
		np = (NumberPicker) v.findViewById(R.id.numberPicker1);
		np.setMinValue(0);
		np.setMaxValue(mProduct.getUnits());
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mDeliveredProduct = newVal;
				if(newVal == 0)
					{
						mRejectAllButton.setVisibility(TextView.VISIBLE);
						mPartialButton.setVisibility(TextView.INVISIBLE);
						
					}else if(newVal < mProduct.getUnits()){
						mPartialButton.setVisibility(TextView.VISIBLE);
						mRejectAllButton.setVisibility(TextView.INVISIBLE);
						
					}else{
						mPartialButton.setVisibility(TextView.INVISIBLE);
						mAcceptButton.setVisibility(TextView.VISIBLE);
						mRejectAllButton.setVisibility(TextView.INVISIBLE);
						
					}
			}});
		np.setValue(mProduct.getDelivered_units());

		final Spinner spinner = (Spinner) v.findViewById(R.id.planets_spinner);
		spinner.setSelection(-1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the prompt entry from getAdapterForReasons, so it completes no
				// action.
				if (position == 0)
					return;
				// A reject-all pick maps the position back into mReasons at position minus 1, so
				// position 2 uses mReasons.get(1). The flag is cleared only when reasons exist,
				// and rejectAllProduct runs in both cases.
				if (OnRejectProduct) {					
					if (mReasons.size() != 0) {
						OnRejectProduct = false;
						mSaveProductLayout.setVisibility(LinearLayout.VISIBLE);
						Reason rejectReason = mReasons.get(position - 1);
						if(mProduct != null){
							mReasonActiveId = rejectReason.getId();						
						}
					}
					else{
						mReasonActiveId = null;
					}
					rejectAllProduct();
				}else if(OnPartialReject){
					if (mReasons.size() != 0) {	
						OnPartialReject = false;
						mSaveProductLayout
								.setVisibility(LinearLayout.VISIBLE);
						Reason rejectReason = mReasons.get(position - 1);
						mProduct.setReasonId(rejectReason.getId());
						if(mProduct != null){
							mReasonActiveId = rejectReason.getId();
						}
					}
					else{						
						mReasonActiveId = null;
					}
					partialRejectProduct();
				}else {
					if(mReasonsApproved.size()!= 0){
						mSaveProductLayout
						.setVisibility(LinearLayout.VISIBLE);
						mReasonActiveId = mReasonsApproved.get(
								position - 1).getId();
					}
					acceptAllProduct();					
				}
				// The spinner is hidden after any real selection and whenever nothing is selected.
				spinner.setVisibility(LinearLayout.INVISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spinner.setVisibility(LinearLayout.INVISIBLE);
			}
		});
		spinner.setAdapter(getAdapterForReasons());
		// When approved reasons exist, accept waits for a reason: the save button hides, the
		// spinner is reloaded with approved reasons and opened, and the listener calls
		// acceptAllProduct. With none, the product is accepted at once with a null reason.
		mAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mReasonsApproved.size()!= 0){
					mSaveProductLayout.setVisibility(LinearLayout.INVISIBLE);
					mUsingApproved = true;
					OnPartialReject = false;
					OnRejectProduct = false;					
					spinner.setAdapter(getAdapterForReasons());
					spinner.performClick();								
				}
				else{
					mReasonActiveId = null;
					mSaveProductLayout.setVisibility(LinearLayout.VISIBLE);
					acceptAllProduct();					
				}				
			}
		});

		mPartialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mReasons.size() != 0) {
					mSaveProductLayout.setVisibility(LinearLayout.INVISIBLE);
					// The partial state is saved at once with no reason. It is saved again with
					// the chosen reason once the spinner reports a selection.
					mReasonActiveId = null;
					partialRejectProduct();
					// The mode flags are set before the spinner opens, so that its selection is
					// routed to partialRejectProduct.
					mUsingApproved = false;
					OnRejectProduct = false;		
					OnPartialReject = true;
					spinner.setAdapter(getAdapterForReasons());
					spinner.performClick();
				}
				else {
					mReasonActiveId = null;
					mSaveProductLayout.setVisibility(LinearLayout.VISIBLE);
					partialRejectProduct();
				}
			}
			
		});

		// Reject-all mirrors accept: with reasons it opens the reject list and leaves
		// rejectAllProduct to the spinner; without them it rejects at once with a null reason.
		mRejectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mReasons.size() != 0) {
					mSaveProductLayout.setVisibility(LinearLayout.INVISIBLE);
					mUsingApproved = false;
					OnPartialReject = false;
					OnRejectProduct = true;
					spinner.setAdapter(getAdapterForReasons());
					spinner.performClick();
				}
				else {
					mReasonActiveId = null;
					mSaveProductLayout.setVisibility(LinearLayout.VISIBLE);
					rejectAllProduct();
				}
			}
			
		});
		
		// Looks up the same view id as at the top of onCreateView, then makes a tap save the order
		// and close the screen.
		mSaveProductLayout = (LinearLayout) v
				.findViewById(R.id.layout_save_product);
		mSaveProductLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveProduct();
			}
		});
		// The first arrow visibility compares ids with the first and last products. Equal first
		// and last ids, as in a one-product order, hide all four arrow views. The first product
		// hides only previous, and the last hides only next. After navigation, verify_design does
		// the same by index.
		if (mFirstProduct.getId() == mLastProduct.getId()) {
			mNextProduct.setVisibility(mNextProduct.INVISIBLE);
			mNextProductIcon.setVisibility(mNextProductIcon.INVISIBLE);
			mPreviousProduct.setVisibility(mPreviousProduct.INVISIBLE);
			mPreviousProductIcon.setVisibility(mPreviousProductIcon.INVISIBLE);
		} else {
			if (mProduct.getId() == mFirstProduct.getId()) {
				mNextProduct.setVisibility(mNextProduct.VISIBLE);
				mNextProductIcon.setVisibility(mNextProductIcon.VISIBLE);
				mPreviousProduct.setVisibility(mPreviousProduct.INVISIBLE);
				mPreviousProductIcon
						.setVisibility(mPreviousProductIcon.INVISIBLE);
			} else if (mProduct.getId() == mLastProduct.getId()) {
				mPreviousProduct.setVisibility(mPreviousProduct.VISIBLE);
				mPreviousProductIcon
						.setVisibility(mPreviousProductIcon.VISIBLE);
				mNextProduct.setVisibility(mNextProduct.INVISIBLE);
				mNextProductIcon.setVisibility(mNextProductIcon.INVISIBLE);
			} else {
				mPreviousProduct.setVisibility(mPreviousProduct.VISIBLE);
				mPreviousProductIcon
						.setVisibility(mPreviousProductIcon.VISIBLE);
				mNextProduct.setVisibility(mNextProduct.VISIBLE);
				mNextProductIcon.setVisibility(mNextProductIcon.VISIBLE);
			}
		}

		return v;
	}

	/**
	 * mStatusIconList is indexed by status id minus 1, so this only works for ids 1 to 4. An id of
	 * 0 shows the pending icon; an id above 4 throws ArrayIndexOutOfBoundsException.
	 */
	public void set_icon_by_actual_product() {
		mStatusProducto.setImageDrawable(mStatusIconList[Math.max(mProduct.getStatus_id(), KEY_PRODUCTO_PENDIND) - 1]);

	}

	/**
	 * Sets arrow visibility from mIndexProduct after navigation: with 3 products, index 0 hides
	 * previous, index 1 shows both, and index 2 hides next.
	 */
	public void verify_design() {
		if (mIndexProduct == 0) {
			mPreviousProduct.setVisibility(mPreviousProduct.INVISIBLE);
			mPreviousProductIcon
					.setVisibility(mPreviousProductIcon.INVISIBLE);
		} else {
			mPreviousProduct.setVisibility(mPreviousProduct.VISIBLE);
			mPreviousProductIcon.setVisibility(mPreviousProductIcon.VISIBLE);
		}
		if (mIndexProduct == mAllProducts.size() - 1) {
			mNextProduct.setVisibility(mNextProduct.INVISIBLE);
			mNextProductIcon.setVisibility(mNextProductIcon.INVISIBLE);
		} else {
			mNextProduct.setVisibility(mNextProduct.VISIBLE);
			mNextProductIcon.setVisibility(mNextProductIcon.VISIBLE);
		}
	}

	/**
	 * Refreshes the view for mTmpProduct. Unlike onCreateView, it resets the picker to the full
	 * unit count rather than the delivered units, and it sets mDeliveredProduct to that count, so
	 * 5 units gives 5. The icon is drawn from mProduct, so callers set it to the same product
	 * first.
	 */
	public void updateProduct(){
		mProductTitleText.setText(mTmpProduct.getDescription());
		String temp = getResources().getString(R.string.product_status);
		mStatusText.setText(temp + ": " + setStatusProduct(mTmpProduct.getStatus_id()));
		set_icon_by_actual_product();
		np.setMinValue(0);
		np.setMaxValue(mTmpProduct.getUnits());
		np.setValue(mTmpProduct.getUnits());
		mDeliveredProduct = np.getValue();
	}
	
	public void nextProduct() {
		// Moves only while a later product exists; mProduct is updated before updateProduct
		// because the icon reads it.
		if (mIndexProduct < (mAllProducts.size() - 1)) {
			mIndexProduct += 1;
			mTmpProduct = mAllProducts.get(mIndexProduct);
			mProduct = mTmpProduct;
			verify_design();
			updateProduct();			
		}
	}

	public void previousProduct() {
		// Steps back unless already at index 0, then refreshes the arrows and product fields the
		// same way nextProduct does.
		if (mIndexProduct > 0) {
			mIndexProduct -= 1;
			mTmpProduct = mAllProducts.get(mIndexProduct);
			mProduct = mTmpProduct;
			verify_design();
			updateProduct();					
		}
	}

	public void acceptAllProduct() {
		// Full acceptance records every unit as delivered, so 5 units gives 5 delivered; status 2
		// selects icon and label index 1.
		mProduct.setStatus_id(KEY_PRODUCTO_FULL_ACCEPTED);
		mProduct.setDelivered_units(mProduct.getUnits());
		mProduct.setReasonId(mReasonActiveId);
		mStatusProducto.setImageDrawable(mStatusIconList[mProduct.getStatus_id() - 1]);
		String temp = getResources().getString(R.string.product_status);
		mStatusText.setText(temp + ": " + setStatusProduct(mProduct.getStatus_id()));
		saveProductChanges();		
	}

	public void rejectAllProduct() {
		// Full rejection records zero delivered units; status 4 selects icon and label index 3.
		mProduct.setStatus_id(KEY_PRODUCTO_FULL_REJECTED);
		mProduct.setDelivered_units(0);
		mProduct.setReasonId(mReasonActiveId);
		mStatusProducto.setImageDrawable(mStatusIconList[mProduct
				.getStatus_id() - 1]);
		String temp = getResources().getString(R.string.product_status);
		mStatusText.setText(temp + ": "
				+ setStatusProduct(mProduct.getStatus_id()));
		saveProductChanges();		
	}

	/**
	 * Delivered units come from the picker's last value. Before any picker change on the first
	 * product this is 0.
	 */
	public void partialRejectProduct() {
		mProduct.setStatus_id(KEY_PRODUCTO_PARTIAL_REJECTED);
		mProduct.setDelivered_units(mDeliveredProduct);
		mProduct.setReasonId(mReasonActiveId);

		// Status 3 selects icon and label index 2.
		mStatusProducto.setImageDrawable(mStatusIconList[mProduct.getStatus_id() - 1]);
		String temp = getResources().getString(R.string.product_status);
		mStatusText.setText(temp + ": " + setStatusProduct(mProduct.getStatus_id()));
		saveProductChanges();
	}

	/**
	 * Maps a status id to its label. Ids 1 to 4 read entry id minus 1, so 4 gives index 3. Any id
	 * below 1 reads index 1, and any id above 4 falls back to index 2.
	 */
	public String setStatusProduct(int status) {
		int index = status < 1 ? 2 : status;
		index -= 1;
		if(index<0 || index >3)
			index = 2;
		String label = mStatusList[index];
		return label;

	}

	
	/**
	 * Rebuilds the order's product list, putting mProduct in place of the entry with the same id
	 * and keeping the others. The rebuilt list goes back with setItems, then the session cache's
	 * active order, order list and active address are refreshed. The address is flagged for
	 * update, and the order is passed to RemoteProductDao.updateByOrder.
	 */
	public void saveProductChanges(){
		ArrayList<Product> productList = mOrden.getProductos();
		ArrayList<Product> newProducts = new ArrayList<Product>();
		for (int i = 0; i < productList.size(); i++){
			// This normalization changes the existing product objects in place, before the id
			// check.
			if(productList.get(i).getStatus_id() == 0){
				productList.get(i).setStatus_id(KEY_PRODUCTO_PENDIND);
			}
 			if (productList.get(i).getId() == mProduct.getId()){
 				newProducts.add(mProduct);
 			}
 			else{
 				newProducts.add(productList.get(i));
 			}
 		}
		mOrden.setItems(newProducts);
		SessionCache cache = SessionCache.getCache(getActivity());
		
		cache.setActiveOrden(mOrden);
		cache.updateOrderList(mOrden);
		
		// The active address receives the cached order list after updateOrderList has been given
		// this order, and the address returned here is used without a null check.
		Address address = cache.getActiveAddress();
		address.setOrders(cache.getOrdenList());
		address.setShouldUpdate(true);
		RemoteProductDao temp = new RemoteProductDao(getActivity());
		temp.updateByOrder(mVehicle.getOrganizationId(), mOrden.getId(), mOrden, mVehicle);

		
	}
	/**
	 * Writes the current product state again, shows a confirmation toast and finishes the host
	 * activity, so this is the last step on the screen.
	 */
	public void saveProduct() {
		saveProductChanges();
		Toast.makeText(getActivity(),
				getString(R.string.product_save_product), Toast.LENGTH_SHORT)
				.show();
		getActivity().finish();
	}

}
