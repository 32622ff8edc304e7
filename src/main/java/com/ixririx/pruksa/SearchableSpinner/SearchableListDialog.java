/*
 * Shows a list in a dialog with a search box that filters it as the user types, and reports the
 * tapped entry to a registered callback. newInstance puts the list into the fragment arguments.
 * onCreateDialog inflates the layout, and initViews reads that list back, builds a
 * SearchableAdapter and wires the click listener and the text watcher. The callback and the title
 * are set through setters before the dialog is shown, and are written to the saved state so they
 * return after the fragment is recreated.
 */
package com.ixririx.pruksa.SearchableSpinner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.io.Serializable;
import java.util.List;

public class SearchableListDialog extends DialogFragment  {

	private EditText searchEditText;
	private ListView listView;
	private SearchableAdapter adapter;

    private String title = null;

    private SearchableItem searchableItem;
    private OnSearchTextChanged onSearchTextChanged;
    private TextView noResultView;

    public SearchableListDialog() {
	}

	public static SearchableListDialog newInstance(List items) {
		SearchableListDialog multiSelectExpandableFragment = new SearchableListDialog();
		Bundle args = new Bundle();
		// The list must be Serializable at run time or this cast fails. initViews reads it back
		// under the same items key.
		args.putSerializable("items", (Serializable) items);
		multiSelectExpandableFragment.setArguments(args);
		return multiSelectExpandableFragment;
	}

	private void addSearchTextWatcher() {
		if (searchEditText == null) {
			return;
		}

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Hiding the empty view first lets the ListView show it again after
				// notifyDataSetChanged, and only when the filtered list has no rows.
				noResultView.setVisibility(View.GONE);
				String query = s.toString().trim();

				// The trimmed query is lowercased here because SearchableAdapter.filter lowercases
				// only the items. A blank or all-space query goes in as null and restores the full
				// list.
				if (query.length() > 0) {
					adapter.filter(query.toLowerCase());
				} else {
					adapter.filter(null);
				}

				adapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initViews(View view) {
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchEditText = (EditText) view.findViewById(R.id.search);
        noResultView = (TextView) view.findViewById(R.id.textView_noresult);

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

		List items = (List) getArguments().getSerializable("items");

		listView = (ListView) view.findViewById(R.id.listItems);
        // The ListView shows noResultView whenever the adapter has zero rows, such as when no item
        // matches the query.
        listView.setEmptyView(noResultView);

		adapter = new SearchableAdapter(getActivity(), android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item and position both come from the filtered list. After a search, position is
				// the index among the matches, not in the original list. searchableItem must be
				// set before any tap.
				searchableItem.onItemSelected(adapter.getItem(position), position);
				getDialog().dismiss();
			}
		});

		addSearchTextWatcher();

	}

    /**
     * Callback for the chosen item. It extends Serializable so onSaveInstanceState can put it in
     * the Bundle.
     */
    public interface SearchableItem<T> extends Serializable {
        public void onItemSelected(T item, int position);

    }

	public interface OnSearchTextChanged {
	}

    public void setOnSearchTextChanged(OnSearchTextChanged onSearchTextChanged) {
        this.onSearchTextChanged = onSearchTextChanged;
    }

    public void setSearchableItem(SearchableItem searchableItem) {
        this.searchableItem = searchableItem;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // After recreation the setters have not run again, so the callback and the title come from
        // the state written in onSaveInstanceState.
        if (savedInstanceState != null) {
            searchableItem = (SearchableItem) savedInstanceState.getSerializable("item");
            title = savedInstanceState.getString("title");
        }
        View view = inflater.inflate(R.layout.layout_searchable_list_dialog, null);
        initViews(view);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);

        // Falls back to a fixed title when setTitle was never called.
        alertDialog.setTitle(title != null ? title : "Select Item");

        AlertDialog dialog = alertDialog.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return dialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is non-null here because DialogFragment creates the dialog before
		// onCreateView. This repeats the hidden soft-input mode set in onCreateDialog.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("item", searchableItem);
        outState.putString("title", title);
        super.onSaveInstanceState(outState);
    }

}
