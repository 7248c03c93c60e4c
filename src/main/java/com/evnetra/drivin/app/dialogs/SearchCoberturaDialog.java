/*
 * Dialog that lists the names of a CxpObject list, with a search box that narrows the list as the
 * user types. Tapping a name gives the listener the index, in the full list, of the first object
 * with that name. The list and listener are kept in fields on a retained instance.
 * getAdapterForSpinner also stores the adapter field that the filter and click handler use, so it
 * must run in onCreateView before either of them.
 */
package com.evnetra.drivin.app.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.evnetra.drivin.app.CxpObject;
import com.evnetra.drivin.app.R;

import java.util.ArrayList;

public class SearchCoberturaDialog extends DialogFragment {
    private String mTitle;
    private String mMessage;
    private Button buttonAccept;
    private SearchView searchView;
    private ListView listView;
    private ArrayList<CxpObject> hedgeList;
    private ArrayList<String> stringList;
    private ArrayAdapter<String> adapter;
    private SearchCoberturaDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps hedgeList and mListener, which live only in fields, across
        // configuration changes.
        setRetainInstance(true);
    }

    public interface SearchCoberturaDialogListener {
        void onDialogPositiveClick(int idHedge);
    }

    public static SearchCoberturaDialog newInstance(ArrayList<CxpObject> hedgeList, SearchCoberturaDialogListener listener) {
        SearchCoberturaDialog dialog = new SearchCoberturaDialog();
        dialog.mListener = listener;
        dialog.hedgeList = hedgeList;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_search_cobertura, container, false);

        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        listView = (ListView) rootView.findViewById(R.id.listView);

        ArrayAdapter<String> spinner_adapter = getAdapterForSpinner(hedgeList);
        listView.setAdapter(spinner_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("TAG", "onItemClick: "+ hedgeList.get(position).getName());
                // The adapter may be filtered, so map the selected name back to its index in the full list
                String selectedName = adapter.getItem(position);
                int i = 0;
                // Matches by name, so duplicate names always resolve to the first index. For
                // example, with names ["Norte", "Sur", "Centro"], typing "ce" leaves only "Centro"
                // at position 0, which matches at i = 2, so the listener receives 2.
                for (CxpObject cxpObject: hedgeList) {
                    if (cxpObject.getName().equals(selectedName)) {
                        mListener.onDialogPositiveClick(i);
                        dismissAllowingStateLoss();
                        return;
                    }
                    i++;
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the list, and returning true marks the change as
                // handled.
                filterHedgeList(newText);
                return true;
            }
        });

        return rootView;
    }

    private void filterHedgeList(String newText) {
        // Filtering runs asynchronously. ArrayAdapter's default filter keeps entries whose text,
        // or a space-separated word in it, starts with the query, ignoring case.
        adapter.getFilter().filter(newText);
    }

    /**
     * Names are added in hedgeList order, so unfiltered positions equal hedgeList indexes. The
     * adapter is also stored in the field that the filter and click handler rely on.
     */
    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<CxpObject> hedgeList) {
        stringList = new ArrayList<>();

        for (int i = 0; i < hedgeList.size(); i++) {
            String cxpName = hedgeList.get(i).getName();
            stringList.add(cxpName);
        }
         adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_dropdown_item, stringList);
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
