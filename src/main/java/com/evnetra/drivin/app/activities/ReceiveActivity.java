/*
 * Lists the orders of a receive operation so the driver can tick some and confirm them to the
 * server. Orders load either at start, from the "object_id" extra, or after the operation button
 * fetches the organization's operations, shows them in a picker dialog and the user chooses one.
 * Each load refills orderToReceiveList in place and records id_operation, which the confirm step
 * later sends along with the ticked order ids. Every server call is an asynchronous Retrofit call
 * whose callbacks dismiss the shared progressDialog. While the screen is resumed, a local
 * broadcast receiver turns "action.receive" messages into dialogs.
 */
package com.evnetra.drivin.app.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.ReceiveAddressesAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReceiveActivity extends AppCompatActivity implements ReceiveAddressesAdapter.OnCheckListener {

    private Button button_confirmar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ReceiveAddressesAdapter receiveAddressesAdapter;
    /**
     * Backs receiveAddressesAdapter. It is cleared and refilled rather than replaced, so the
     * adapter keeps working on the same instance, and the selected flags on its items decide which
     * orders get confirmed.
     */
    private ArrayList<OrderToReceive> orderToReceiveList;

    /**
     * Shared by all three requests: shown before a request is sent (by the operation button for
     * getRequestOperations, inside the method for the other two) and dismissed in both callbacks.
     * It cannot be cancelled, so the screen stays blocked until a reply or failure arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Operation whose orders are on screen; it is sent as the operation id in the confirm call. It
     * is set from the start extra and again after each successful order load.
     */
    private int id_operation;
    private Button mButton_operation;
    /**
     * Rebuilt on each successful operations reply and handed to OperationAdapter by
     * showOperationView.
     */
    private ArrayList<Operation> operationArrayList;
    private String idOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);
        orderToReceiveList = new ArrayList<OrderToReceive>();

        listView = (ListView) findViewById(R.id.listView);

        // Passing this activity as the check listener routes each row tick to onCheckClick.
        receiveAddressesAdapter = new ReceiveAddressesAdapter(this, R.layout.list_give_item, orderToReceiveList, this);
        listView.setAdapter(receiveAddressesAdapter);

        button_confirmar = (Button) findViewById(R.id.button_confirmar);
        listView = (ListView) findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        mButton_operation = (Button) findViewById(R.id.mButton_operation);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.progress_processing) + "...");
        progressDialog.setCancelable(false);

        mButton_operation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getRequestOperations does not show the progress dialog itself, so its callers
                // must show it, as done here.
                progressDialog.show();
                getRequestOperations();
            }
        });

        button_confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmReceiveRoutes();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getExtras() != null) {
            // The extra must be a string holding a decimal integer, such as "42" giving 42;
            // anything else makes Integer.valueOf throw. A placeholder Operation carrying only the
            // id is enough, because makeGetRequestOrders reads nothing else from it.
            id_operation = Integer.valueOf(getIntent().getStringExtra("object_id"));
            makeGetRequestOrders(new Operation(id_operation, "", "", ""));
        }
    }

    /**
     * With an empty list nothing happens, not even a warning. With orders but none ticked,
     * getOrderIds returns null and the warning asks the user to select at least one.
     */
    private void confirmReceiveRoutes() {
        if (orderToReceiveList.size() > 0) {
            int[] ids_line = getOrderIds(orderToReceiveList);

            if (ids_line != null) {

                makeCallConfirmOrders(ids_line);
            } else {
                notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.must_select_atleast_order), "notify");
            }
        }
    }

    private void notifyDialog(String title, String message, String tag) {
        MessageDialogFragment.newInstance(title, message, null)
                .show(getFragmentManager(), tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                goTOMain();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        goTOMain();
    }

    /**
     * Home and back both start a fresh MainActivity and close this screen, instead of returning to
     * whatever was below it.
     */
    private void goTOMain() {
        Intent returnHome = new Intent(this, MainActivity.class);
        startActivity(returnHome);
        finish();
    }

    /**
     * The ids are wrapped twice so that the body nests them under a "give_operation" key. If the
     * client serializes with Gson, which omits null fields by default, ids {5, 9} are sent as
     * {"give_operation":{"order_id":[5,9]}}.
     */
    private void makeCallConfirmOrders(int[] ids) {
        progressDialog.show();
        int idOrganization = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();

        Give_operation give_operation = new Give_operation(ids);
        Give_operation new_give_operation = new Give_operation(give_operation);
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).putOrdersToReceive(idOrganization, id_operation, new_give_operation);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressDialog.dismiss();
                // An unsuccessful HTTP status only closes the progress dialog; the list keeps its
                // ticks, so the user can confirm again.
                if (response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    boolean success = jsonObject.get("success").getAsBoolean();

                    // A true "success" empties the list and reports success. A false one shows the
                    // server's "message" text and leaves the list and its ticks unchanged.
                    if (success != false) {
                        orderToReceiveList.clear();
                        receiveAddressesAdapter.clear();
                        MessageDialogFragment.newInstance(getString(R.string.drivin_dialog_title), getString(R.string.success), null)
                                .show(getFragmentManager(), "exito");
                    } else {
                        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), jsonObject.get("message").getAsString(), null)
                                .show(getFragmentManager(), "exito");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.dismiss();
                notifyDialog(getString(R.string.dialog_title_warning), t.getLocalizedMessage(), "notify");
            }
        });
    }

    /**
     * Works in two passes: it first collects the ticked orders, then copies their ids in list
     * order into an array sized to that count. For example, with orders whose ids are 4, 7 and 9
     * and only the last two ticked, it returns {7, 9}. With none ticked it returns null rather
     * than an empty array, and confirmReceiveRoutes relies on that null to show its warning.
     */
    private int[] getOrderIds(ArrayList<OrderToReceive> orderToReceiveList) {
        ArrayList<OrderToReceive> final_list = new ArrayList<OrderToReceive>();
        int[] ids_line;
        for (int i = 0; i < orderToReceiveList.size(); i++) {
            OrderToReceive linea = orderToReceiveList.get(i);

            if (linea.isSelected()) {
                final_list.add(linea);
            }
        }

        if (final_list.size() > 0) {
            ids_line = new int[final_list.size()];
            for (int i = 0; i < final_list.size(); i++) {
                ids_line[i] = final_list.get(i).getId();
            }
        } else {
            return null;
        }
        return ids_line;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground and removed in onPause, so broadcasts sent while
        // paused are never shown later.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("action.receive"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Shows the text carried in the extra whose key equals the action name. A broadcast without
     * that extra is ignored.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                final String action = intent.getAction();

                switch (action) {
                    case ("action.receive"):
                        if (intent.getStringExtra("action.receive") != null) {
                            notifyDialog(getString(R.string.drivin_dialog_title), intent.getStringExtra("action.receive"), "notify");
                        }
                        break;
                }
            }
        }
    };

    /**
     * Expects the body shape {"give_operation": {"orders": [...]}} and converts each element with
     * Gson into OrderToReceive, where "id" maps to id_order. JSON keys with no matching field are
     * ignored, and selected starts false.
     */
    private void makeGetRequestOrders(final Operation operation) {
        progressDialog.show();
        int idOrganization = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).getOrdersToReceive(idOrganization, operation.getId_operation());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // id_operation changes only after a successful reply. If loading a newly
                    // picked operation fails, confirming still targets the previous operation,
                    // whose orders are still shown.
                    id_operation = operation.getId_operation();
                    // Cleared before refilling so that orders and ticks from the previous
                    // operation do not carry over.
                    orderToReceiveList.clear();
                    JsonObject jsonObject = response.body();
                    JsonArray jsonArray = jsonObject.get("give_operation").getAsJsonObject().get("orders").getAsJsonArray();

                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject newObject = jsonArray.get(i).getAsJsonObject();
                        OrderToReceive orderToReceive = new Gson().fromJson(newObject, OrderToReceive.class);
                        orderToReceiveList.add(orderToReceive);
                    }

                    // The adapter was built on this same list, so notifying it is enough to redraw
                    // the new contents.
                    receiveAddressesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                progressDialog.dismiss();
                notifyDialog(getString(R.string.dialog_title_warning), t.getLocalizedMessage(), "notify");
            }
        });
    }

    /**
     * Reads the "give_operations" array. A non-empty array replaces operationArrayList and opens
     * the picker; an empty one only shows the no-operations warning.
     */
    public void getRequestOperations() {
        int idOrganization = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        Call<JsonObject> call = ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).getOperationsToReceive(idOrganization);

        call.enqueue(new Callback<JsonObject>() {


            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    operationArrayList = new ArrayList<Operation>();
                    JsonObject jsonObject = response.body();

                    JsonElement jsonelement = jsonObject.get("give_operations");
                    JsonArray jsonArray = jsonelement.getAsJsonArray();

                    if (jsonArray.size() > 0) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject newObject = jsonArray.get(i).getAsJsonObject();
                            Operation operation = new Gson().fromJson(newObject, Operation.class);
                            operationArrayList.add(operation);
                        }

                        showOperationView();
                    } else {
                        notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.no_operations_msg), "notify");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                progressDialog.dismiss();
                notifyDialog(getString(R.string.dialog_title_warning), t.getLocalizedMessage(), "notify");

            }
        });
    }

    /**
     * Builds the picker dialog around a plain ListView. Picking a row closes the dialog and loads
     * that operation's orders, and makeGetRequestOrders shows the progress dialog again for that
     * load.
     */
    private void showOperationView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.operations);

        ListView lv = new ListView(this);

        lv.setAdapter(new OperationAdapter(this, operationArrayList));

        builder.setView(lv);

        final Dialog dialog = builder.create();

        dialog.show();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                dialog.dismiss();

                Operation operationSelected = (Operation) parent.getItemAtPosition(position);

                makeGetRequestOrders(operationSelected);
            }
        });
    }


    /**
     * Called by ReceiveAddressesAdapter with the row position. It flips that order's selected
     * flag, the only state getOrderIds reads when confirming, and then redraws the list.
     */
    @Override
    public void onCheckClick(int position) {
        if (orderToReceiveList.get(position).isSelected()) {
            orderToReceiveList.get(position).setSelected(false);
        } else {
            orderToReceiveList.get(position).setSelected(true);
        }

        receiveAddressesAdapter.notifyDataSetChanged();
    }


    /**
     * Used in two layers: the inner instance holds order_id, and the outer one only points to the
     * inner one, so serialization nests the ids under "give_operation". Each layer leaves its
     * other field null.
     */
    public class Give_operation {
        @SerializedName("give_operation")
        private Give_operation give_operation;
        private int[] order_id;

        public Give_operation(Give_operation give_operation) {
            this.give_operation = give_operation;
        }

        public Give_operation(int[] order_id) {
            this.order_id = order_id;
        }
    }


    /**
     * Filled by Gson from each "give_operations" element, with "id" mapped to id_operation and the
     * other fields matched by name. orders_count stays text and is shown as received.
     */
    public class Operation {
        @SerializedName("id")
        int id_operation;
        String datetime;
        String user;
        String orders_count;

        public Operation(int id_operation, String datetime, String user, String orders_count) {
            this.id_operation = id_operation;
            this.datetime = datetime;
            this.user = user;
            this.orders_count = orders_count;
        }

        public int getId_operation() {
            return id_operation;
        }

        public void setId_operation(int id_operation) {
            this.id_operation = id_operation;
        }

        public String getDatetime() {
            return datetime;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getOrders_count() {
            return orders_count;
        }

        public void setOrders_count(String orders_count) {
            this.orders_count = orders_count;
        }
    }

    /**
     * Filled from the "orders" elements, with "id" mapped to id_order, which getId returns.
     * selected is client-only state, toggled by onCheckClick.
     */
    public class OrderToReceive {
        @SerializedName("id")
        int id_order;
        String code;
        String address_1;
        String order_sub_type;
        boolean selected = false;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getAddress_1() {
            return address_1;
        }

        public void setAddress_1(String address_1) {
            this.address_1 = address_1;
        }

        public String getOrder_sub_type() {
            return order_sub_type;
        }

        public void setOrder_sub_type(String order_sub_type) {
            this.order_sub_type = order_sub_type;
        }

        public int getId() {
            return id_order;
        }

        public void setId(int id_order) {
            this.id_order = id_order;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /**
     * Renders one picker row per operation, showing the day, the short month, the user and the
     * order count.
     */
    public class OperationAdapter extends ArrayAdapter<Operation> {
        private LayoutInflater mInflater;
        private SimpleDateFormat mDateFormat;
        private Context mContext;

        public OperationAdapter(Context context, List<Operation> orderList) {
            super(context, R.layout.list_operation_item, orderList);
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only the leading yyyy-MM-dd part of datetime matters: parse(String) stops where the
            // pattern ends and ignores any trailing text, such as a time.
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_operation_item, parent, false);
            }

            Operation operation = getItem(position);
            // These placeholders stay on the row when datetime cannot be parsed.
            String dayMonth = "?";
            String month = "???";
            try {
                Date date = mDateFormat.parse(operation.getDatetime());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The day number has no leading zero, so a day part of "07" shows as "7". The
                // month is the short name in the device's locale, upper-cased.
                dayMonth = calendar.get(Calendar.DAY_OF_MONTH) + "";
                month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, mContext.getResources().getConfiguration().locale)
                        .toUpperCase();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            TextView dayTextView = (TextView) convertView.findViewById(R.id.txt_day);
            if (dayTextView != null) {
                dayTextView.setText(dayMonth);
            }

            TextView monthTextView = (TextView) convertView.findViewById(R.id.txt_month);
            if (monthTextView != null) {
                monthTextView.setText(month);
            }

            TextView user = (TextView) convertView.findViewById(R.id.mTextView_user);
            user.setText(operation.getUser());

            TextView orders_count = (TextView) convertView.findViewById(R.id.mTextView_count);
            orders_count.setText(getString(R.string.total_orders) + ": " + operation.getOrders_count());

            return convertView;
        }
    }
}
