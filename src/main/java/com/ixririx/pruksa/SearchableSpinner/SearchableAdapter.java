/*
 * Adapts a list of strings for a list view and narrows it in place by substring search. The
 * constructor keeps a copy of every item, filter rebuilds the shown list from that copy, and
 * getView draws the shown list through a cached TextView. Callers must call notifyDataSetChanged
 * after filter so the view picks up the new rows.
 */
package com.ixririx.pruksa.SearchableSpinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchableAdapter extends ArrayAdapter {
	Context context;
	LayoutInflater inflater ;
    /**
     * Shown items. The same list object goes to the superclass, so the clear and add calls in
     * filter also change what ArrayAdapter holds.
     */
    private List items = null;
	private int resourceId;
    private ArrayList<String> originalItems;

	public SearchableAdapter(Context context, int resource, List items) {
		super(context, resource, items);

		this.context = context;
		this.items = items;
		this.resourceId = resource;

		inflater = LayoutInflater.from(context);
        // Snapshot of the full list, taken once. Each filter call rebuilds the shown list from it,
        // and its entries must be Strings because filter iterates them as String.
        originalItems = new ArrayList<String>();
        originalItems.addAll(items);
	}

    /**
     * Only the items are lowercased here, so the query must already be lowercase, as the dialog
     * ensures. For originals Apple and banana, query an keeps banana only, while a null or empty
     * query restores both.
     */
    public void filter(String searchQuery) {
        items.clear();

        if(searchQuery == null || searchQuery.length() == 0){
            items.addAll(originalItems);
        }else{
            for (String s : originalItems){
                if (s.toLowerCase().contains(searchQuery))
                {
                    items.add(s);
                }
            }
        }

    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder{
		TextView textView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(resourceId, null);

			// The row layout must contain android.R.id.text1, as simple_list_item_1 does. The
			// holder spares this lookup when a row view is recycled.
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(items.get(position).toString());

		return convertView;
	}

}
