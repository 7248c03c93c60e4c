/*
 * Shows one order's products for an address and vehicle, and lets the driver accept or reject all
 * of them at once, optionally with a reason picked from a spinner. The order, address, vehicle and
 * product list come from the fragment arguments on first creation and from saved state after
 * recreation. The reason lists and the current order are shared through SessionCache. A button
 * press sets the mode flags and then either applies the status directly or opens the spinner,
 * whose selection feeds changeStatusIdProducts. That method rewrites every product, stores the
 * order in the cache, sends it through RemoteProductDao and redraws the list; an offline-update
 * callback finishes the host activity.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DetailProductActivity;
import com.evnetra.drivin.app.adapters.ProductsAdapter;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class ProductsFragment extends Fragment
  implements ProductsAdapter.ProductoSelectedListener, RemoteProductDao.onUpdateComplete {

  /**
   * Set once the views exist, because onResume may refresh the list only after mListProductos has
   * been assigned in onCreateView.
   */
  protected boolean onCreateViewCalled = false;
  /**
   * Set when a product detail screen is opened, so the list is reloaded from the cache once when
   * the fragment resumes.
   */
  protected boolean onShowDetalleActivity = false;
  /**
   * Mode flags for the single shared spinner: OnRejectProduct decides whether a selection rejects
   * or accepts, and mUsingApproved picks which reason list getAdapterForReasons loads.
   */
  private boolean OnRejectProduct = false;
  private boolean OnAcceptProduct = false;
  private boolean mUsingApproved = false;


  public static final String TAG = "fragment_products";

  public static final String KEY_VEHICLE = "vehicle";
  public static final String KEY_ORDEN = "orden";
  public static final String KEY_PRODUCTOS = "productos";
  public static final String KEY_ADDRESS = "address";
  public static final String KEY_ORDER = "order";

  /**
   * Status ids for products and orders. This fragment writes only FULL_ACCEPTED and FULL_REJECTED,
   * and changeStatusIdProducts treats any id above FULL_ACCEPTED as a rejection when it picks the
   * order reason.
   */
  public static final int KEY_PRODUCTO_PENDIND = 1;
  public static final int KEY_PRODUCTO_FULL_ACCEPTED = 2;
  public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
  public static final int KEY_PRODUCTO_FULL_REJECTED = 4;


  private ProductsAdapter mAdapterProduct;
  private ListView mListProductos;
  private Vehicle mVehicle;
  private Orden mOrden;
  private Address mAddress;
  private ArrayList<Product> mProductList;

  private TextView mAcceptButton;
  private TextView mRejectButton;

  private LinearLayout mSaveProductLayout;
  private LinearLayout mProductLayoutMotive;
  private TextView mTextMotive;


  private ArrayList<Reason> mReasons;
  private ArrayList<Reason> mReasonsApproved;

  /**
   * Holds an index into whichever reason list is active (spinner position minus one), not a reason
   * id; null or -1 means no reason.
   */
  private Integer mReasonActiveId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    SessionCache cache = SessionCache.getCache(getActivity());

    mReasons = cache.getReasonList();
    mReasonsApproved = cache.getReasonApprovedList();

    // The arguments are read only on first creation, so they must carry the same four keys that
    // onSaveInstanceState writes for later recreations.
    if(savedInstanceState == null) {

      //Check for bundle extras
      Bundle intent_bundle = getArguments();
      mOrden = intent_bundle.getParcelable(KEY_ORDEN);
      mAddress = intent_bundle.getParcelable(KEY_ADDRESS);
      mVehicle = intent_bundle.getParcelable(KEY_VEHICLE);
      mProductList = intent_bundle.getParcelableArrayList(KEY_PRODUCTOS);

    }else{
      mOrden = savedInstanceState.getParcelable(KEY_ORDEN);
      mAddress = savedInstanceState.getParcelable(KEY_ADDRESS);
      mVehicle = savedInstanceState.getParcelable(KEY_VEHICLE);
      mProductList = savedInstanceState.getParcelableArrayList(KEY_PRODUCTOS);
    }
    SessionCache.getCache(getActivity()).setActiveAddress(mAddress);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(KEY_ORDEN, mOrden);
    outState.putParcelable(KEY_ADDRESS, mAddress);
    outState.putParcelable(KEY_VEHICLE, mVehicle);
    outState.putParcelableArrayList(KEY_PRODUCTOS, mProductList);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Picks up the order stored in the cache while paused, such as the one changeStatusIdProducts
    // saved there; a null order stays null until onCreateView loads it.
    if (mOrden != null) { mOrden = SessionCache.getCache(getActivity()).getActiveOrden(); }

    if(onCreateViewCalled && onShowDetalleActivity){
      refreshProductList();
      onShowDetalleActivity = false;
    }

  }

  private void setListSize(){

    Display display  = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // On screens 800 pixels tall or less, the list is clamped to a raw 130 pixels, a value that is
    // not scaled by screen density.
    if (metrics.heightPixels <= 800) {
      mListProductos.getLayoutParams().height = 130;
    }
  }

  public ArrayAdapter<String> getAdapterForReasons(){
    ArrayList<String> descriptionReasons = new ArrayList();
    // The prompt sits at position 0, so spinner position p maps to reason index p - 1; for
    // example, picking position 3 selects the reason at index 2.
    descriptionReasons.add(getString(R.string.choose_reason));

    if(!mUsingApproved) {
      // A null rejection list yields only the prompt. The approved branch has no null check, but
      // mUsingApproved is set only after the accept button has found that list non-empty.
      for (int i = 0; mReasons != null && i < mReasons.size(); i++) {
        descriptionReasons.add(mReasons.get(i).getDescription());
      }
    }else{
      for (int i = 0; i < mReasonsApproved.size(); i++) {
        descriptionReasons.add(mReasonsApproved.get(i).getDescription());
      }
    }
    ArrayAdapter<String> adapterMotive =
        new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, descriptionReasons);
    adapterMotive.setDropDownViewResource(R.layout.simple_spinner_dropdown);

    return adapterMotive;
  }



  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    onCreateViewCalled = true;
    final View rootView = inflater.inflate(R.layout.fragment_products, container, false);
    TextView txt_address = (TextView)rootView.findViewById(R.id.ordernes_text_title_address);
    // The parcelled order may be absent, so the cached active order is used instead. The address
    // and vehicle have no such fallback and must be non-null here.
    if(mOrden == null){
      mOrden = SessionCache.getCache(getActivity()).getActiveOrden();
    }
    txt_address.setText(mAddress.getAddress_1());

    TextView txt_license_plate = (TextView)rootView.findViewById(R.id.txt_license_plate);
    txt_license_plate.setText(mVehicle.getLicensePlate());

    mSaveProductLayout = (LinearLayout) rootView.findViewById(R.id.layout_save_product);

    mTextMotive = (TextView)rootView.findViewById(R.id.products_text_motive);
    mProductLayoutMotive = (LinearLayout) rootView.findViewById(R.id.layout_products_text_motive);

    mListProductos = (ListView)rootView.findViewById(android.R.id.list);
    mAdapterProduct = new ProductsAdapter(getActivity(), mProductList);
    mAdapterProduct.setListener(this);
    mListProductos.setAdapter(mAdapterProduct);

    mRejectButton = (TextView) rootView.findViewById(R.id.products_button_reject);
    mAcceptButton = (TextView) rootView.findViewById(R.id.products_button_accept);

    final Spinner spinner = (Spinner) rootView.findViewById(R.id.planets_spinner);

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the prompt, which is also the selection after each setAdapter, so it
        // applies nothing.
        if (position == 0) {
          return;
        }
        if(OnRejectProduct){

          // rejectAllProducts stores the index itself, while the accept path must set
          // mReasonActiveId here before changeStatusIdProducts reads it.
          rejectAllProducts(position - 1);
        }else{
          mReasonActiveId = (position - 1);
          acceptAllProducts();
        }

      }
      public void onNothingSelected(AdapterView<?> parent) {}
    });

    spinner.setAdapter(getAdapterForReasons());

    mRejectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        OnRejectProduct = true;
        OnAcceptProduct = false;
        mUsingApproved = false;
        // Reloads the rejection reasons, since the accept button may have left the approved list
        // in the spinner.
        spinner.setAdapter(getAdapterForReasons());

        // With no rejection reasons, the products are rejected at once with index -1, which clears
        // the reason.
        if(mReasons == null || mReasons.size() == 0){
          rejectAllProducts(-1);
        }else {
          spinner.performClick();
        }
      }
    });

    mAcceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        OnAcceptProduct = true;
        OnRejectProduct = false;
        // With no approved reasons, acceptance is applied directly, and changeStatusIdProducts
        // then sets no reason because that list is empty.
        if(mReasonsApproved == null || mReasonsApproved.size() == 0){
          acceptAllProducts();
        }else {
          mUsingApproved = true;
          spinner.setAdapter(getAdapterForReasons());
          spinner.performClick();
        }
      }
    });

    mSaveProductLayout = (LinearLayout) rootView.findViewById(R.id.layout_save_product);
    mSaveProductLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveOrder();
      }
    });

  setListSize();
    return rootView;
  }

  @Override
  public void onProductoSelected(Product producto) {
    // Flags the return trip, so onResume reloads the list in case the detail screen changed the
    // cached order.
    onShowDetalleActivity = true;
    Intent intent = DetailProductActivity.getIntent(getActivity(), producto, mVehicle, mAddress, mOrden);
    startActivity(intent);
  }

  private void refreshProductList(){
    mOrden = SessionCache.getCache(getActivity()).getActiveOrden();
    // Replaces the adapter contents with the cached order's products, so the active order must
    // already be in the cache.
    ProductsAdapter adapterProducts = ((ProductsAdapter) mListProductos.getAdapter());
    adapterProducts.clear();
    adapterProducts.addAll(mOrden.getProductos());
    adapterProducts.notifyDataSetChanged();

  }


  private void changeStatusIdProducts(int status_id){
    // Changes the order's own product objects in place and applies the same status to every
    // product.
    ArrayList<Product> products = mOrden.getProductos();
      for(int i = 0; i < products.size(); i ++){
        Product product = products.get(i);
        product.setStatus_id(status_id);



        // A rejection delivers nothing and takes the reason from the rejection list when an index
        // is set; rejectAllProducts stores null rather than -1, so a null check is enough here.
        if(status_id == KEY_PRODUCTO_FULL_REJECTED){ // Products Rejected
          product.setDelivered_units(0);
          if(mReasons != null && mReasons.size() > 0 && mReasonActiveId != null){
            product.setReasonId(mReasons.get(mReasonActiveId).getId());
          }else {
            product.setReasonId(null);
          }

        }else if(status_id == KEY_PRODUCTO_FULL_ACCEPTED){// Produtcts Approved
          // A full acceptance marks every ordered unit as delivered.
          product.setDelivered_units(product.getUnits());

          if(mReasonsApproved != null && mReasonsApproved.size() > 0 && mReasonActiveId != null && mReasonActiveId != -1){
            product.setReasonId(mReasonsApproved.get(mReasonActiveId).getId());
          }else {
            product.setReasonId(null);
          }
        }
      }
      mOrden.setItems(products);
      // The order reason follows the same list as the products: a status above FULL_ACCEPTED uses
      // rejection reasons, FULL_ACCEPTED uses approved reasons, and anything else clears it. For
      // example, rejecting at spinner position 2 gives index 1, so each product and the order get
      // mReasons.get(1).getId().
      if(mReasons != null && mReasonActiveId != null &&  mReasonActiveId != -1  && mReasons.size() > 0  && status_id > KEY_PRODUCTO_FULL_ACCEPTED){
        mOrden.setReason_id(mReasons.get(mReasonActiveId).getId());
      }else if(mReasonsApproved != null &&  mReasonActiveId != null &&  mReasonActiveId != -1 && mReasonsApproved.size() > 0 && status_id == KEY_PRODUCTO_FULL_ACCEPTED){
        mOrden.setReason_id(mReasonsApproved.get(mReasonActiveId).getId());
      }else{
        mOrden.setReason_id(null);
      }

      mOrden.setOrder_status_id(status_id);
      // The cache is updated before saving and refreshing, because refreshProductList reads the
      // order back from the cache.
      SessionCache.getCache(getActivity()).setActiveOrden(mOrden);
      saveOrder();

      refreshProductList();

  }

  private void rejectAllProducts(int position){
    if(position != -1){
      // The caller has already mapped the spinner position to a valid index into mReasons, and the
      // chosen description is shown as the motive.
      Reason reason = mReasons.get(position);
      mTextMotive.setText(reason.getDescription());
      mReasonActiveId = position;
    }else{
      mReasonActiveId = null;
    }


    changeStatusIdProducts(KEY_PRODUCTO_FULL_REJECTED);
  }

  private void acceptAllProducts(){
      changeStatusIdProducts(KEY_PRODUCTO_FULL_ACCEPTED);
  }


  public void saveOrder(){

    // Each save builds a new DAO and registers this fragment for its completion callback. The save
    // layout's click handler also reaches this path, not only status changes.
    RemoteProductDao remoteProductDao = new RemoteProductDao(getActivity());
    remoteProductDao.setListener(this);
    remoteProductDao.updateByOrder(mVehicle.getOrganizationId(), mOrden.getId(), mOrden, mVehicle);

  }

  @Override
  public void onTaskUpdateProductsOffline() {
    // The callback can arrive after the fragment is detached, when getActivity returns null.
    if(getActivity() != null){
      getActivity().finish();
    }
  }


}
