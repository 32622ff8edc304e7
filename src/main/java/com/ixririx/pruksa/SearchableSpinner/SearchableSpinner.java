package com.ixririx.pruksa.SearchableSpinner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Spinner whose tap opens SearchableListDialog over the adapter's items in place of the drop-down;
 * the item chosen there becomes the selection, so the spinner's listeners fire as usual.
 */
public class SearchableSpinner extends Spinner implements SearchableListDialog.SearchableItem<Object> {

    private String title;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The title of the search dialog. */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (adapter == null || !(context instanceof Activity)) {
            return false;
        }
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        SearchableListDialog dialog = SearchableListDialog.newInstance(items);
        dialog.setSearchableItem(this);
        dialog.setTitle(title);
        dialog.show(((Activity) context).getFragmentManager(), "SearchableSpinner");
        return true;
    }

    /** Called by the dialog with the chosen text; selects the first adapter item with that text. */
    @Override
    public void onItemSelected(Object item, int position) {
        SpinnerAdapter adapter = getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).equals(item)) {
                setSelection(i);
                return;
            }
        }
    }
}
