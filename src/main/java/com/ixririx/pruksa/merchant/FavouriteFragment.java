/*
 * Shows the user's saved favourite stores in a list. onCreateView checks connectivity and, if
 * connected, starts getFavList, which reads every row of the local favourite table into
 * favouriteList on a background thread. Its onPostExecute then either binds that list to a
 * LazyAdapter or shows the empty-state view, and wires row taps to open the store's details
 * screen. LazyAdapter fills each row's text and has Glide load the store's logo and picture from
 * the server. onCreate sets up the host activity's shared toolbar: the title, a hidden map icon
 * and a back button that pops this fragment.
 */
package com.ixririx.pruksa.merchant;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.merchant_getset.Getsetfav;
import com.ixririx.pruksa.merchant_getset.Storegetset;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.IOException;
import java.util.ArrayList;

public class FavouriteFragment extends Fragment{
    /**
     * Set to "notnull" by getFavList only when the favourite table has at least one row, so it
     * stays null for an empty table and onPostExecute then shows the no-record view.
     */
    String resultState;
    SQLiteDatabase database;
    Cursor cursor = null;

    ArrayList<Getsetfav> favouriteList;

    ListView listView;

    /**
     * Scratch values overwritten for each cursor row in getFavList before being copied into a new
     * Getsetfav; after the loop they hold the last row read.
     */
    String storeId, storeName, storeAddress, distance, storeLogo, storeImage;

    LinearLayout progressSpinner, noRecordView;

    ConnectionDetector connectionDetector;
    Boolean connected;
    /**
     * Refers to the same list object as ExploreFragment.stores; the assignment makes no copy.
     */
    ArrayList<Storegetset> storeList;

    AlertDialogManager alertDialogManager = new AlertDialogManager();

    /**
     * Builds a fresh ConnectionDetector on every call, keeps it in connectionDetector and returns
     * its isConnected result.
     */
    private boolean checkConnection(){
        connectionDetector = new ConnectionDetector(getActivity());
        if(!connectionDetector.isConnected())
        {
            return false;
        }
        else{
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {



        View view = inflater.inflate(R.layout.fragment_favourite, container, false);

        progressSpinner = (LinearLayout)view.findViewById(R.id.progressSpinner);
        noRecordView = (LinearLayout)view.findViewById(R.id.newsNoRecordView);
        listView = (ListView) view.findViewById(R.id.list_view);

        storeList = ExploreFragment.stores;
        // A new empty list each time the view is created; getFavList fills this same object, and
        // both the adapter and the click listener read it by position.
        favouriteList = new ArrayList<>();

        connected = checkConnection();
        // The load starts only when connected; without a connection only the dialog is shown, so
        // no adapter or click listener is attached to listView.
        if(connected)
        {
            new getFavList().execute();

        }else{
            alertDialogManager.showMessageDialog(getActivity(),    getString(R.string.lost_connection_to_host),
                    getString(R.string.no_internet_connection), false);
        }



        return view;
    }



    /**
     * Row adapter over a list of Getsetfav; getCount follows the list size and getView reads the
     * list by index, so the list must not shrink while it is attached.
     */
    public class LazyAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<Getsetfav> items;
        private LayoutInflater inflater = null;


        public LazyAdapter(Activity a, ArrayList<Getsetfav> items) {
            activity = a;
            this.items = items;

            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position, not the Getsetfav; the click listener looks the favourite up in
         * favouriteList by that position instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            // Reuses the row view ListView passes back and inflates cell_favourite only when none
            // is offered; the binding below rewrites that row's fields.
            if (convertView == null)
                vi = inflater.inflate(R.layout.cell_favourite, null);

            try {

                TextView storeName = (TextView) vi.findViewById(R.id.storeName);
                storeName.setText(Html.fromHtml(items.get(position).getName()));

                TextView storeFeedAddress = (TextView) vi.findViewById(R.id.storeAddress);
                storeFeedAddress.setText(Html.fromHtml(items.get(position).getAddress()));

                TextView storeDistance = (TextView) vi.findViewById(R.id.storeDistance);
                // The stored distance is shown as-is with "Km" appended, so a stored "2.5" reads
                // "2.5Km".
                storeDistance.setText(Html.fromHtml(items.get(position).getDistance()) + "Km");

                ImageView storeLogoPic = (ImageView) vi.findViewById(R.id.storeLogo);
                // A favourite saved without a logo or image name gets an empty one, so the rest of the
                // row is still filled.
                if (items.get(position).getStoreLogo() == null) {
                    items.get(position).setStoreLogo("");
                }
                if (items.get(position).getStoreImage() == null) {
                    items.get(position).setStoreImage("");
                }
                // Spaces in the logo file name are encoded for the URL: "my logo.png" gives
                // SERVER_URL + "/uploads/images/store/logo/my%20logo.png".
                String photoToDisplay1 = items.get(position).getStoreLogo().replace(" ", "%20");
                String profilePicURLDisplay = CommonUtilities.SERVER_URL + "/uploads/images/store/logo/" + photoToDisplay1;
                // Glide.with(getActivity()) ties the load to the activity's lifecycle; crossFade
                // makes the image fade in once it has loaded.
                DrawableTypeRequest logoRequest = Glide.with(getActivity()).load(profilePicURLDisplay);
                logoRequest.crossFade();
                logoRequest.into(storeLogoPic);

                ImageView storeImagePic = (ImageView) vi.findViewById(R.id.storeImage);
                // The stored image name has its spaces encoded and every '[', ']' and '"' removed,
                // so a value saved as ["shop.jpg"] becomes shop.jpg before it is appended to the
                // store image path.
                String photoToDisplay2 = items.get(position).getStoreImage().replace(" ", "%20").replace("[", "").replace("]", "").replace("\"","");
                String profilePicURLDisplay2 = CommonUtilities.SERVER_URL + "/uploads/images/store/" + photoToDisplay2;
                Log.d("IMAGE: ", ""+profilePicURLDisplay2);
                DrawableTypeRequest imageRequest = Glide.with(getActivity()).load(profilePicURLDisplay2);
                imageRequest.crossFade();
                imageRequest.into(storeImagePic);

            } catch (StringIndexOutOfBoundsException e) {
                // Binding failures are only logged; the row is returned with whatever fields were
                // set before the exception.
                e.printStackTrace();
            }catch (NullPointerException e) {
                e.printStackTrace();
            }
            return vi;
        }
    }

    /**
     * Reads the favourite table on a background thread, then updates the spinner, list and empty
     * view on the UI thread.
     */
    private class getFavList extends AsyncTask<String, Integer, Integer> {
        protected void onPreExecute() {
            super.onPreExecute();
            progressSpinner.setVisibility(View.VISIBLE);

        }

        protected Integer doInBackground(String... params) {

            // Cleared first so a repeated run does not append duplicate rows to the list the
            // adapter reads.
            favouriteList.clear();

            DBAdapter dbAdapter = new DBAdapter(getActivity());

            // Failures in createDataBase and openDataBase are only logged; the query then runs
            // against whatever getReadableDatabase returns, and any error there is caught by the
            // outer handler.
            try {
                dbAdapter.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                dbAdapter.openDataBase();
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }

            database = dbAdapter.getReadableDatabase();
            try {

                String selectQuery1 = "SELECT * FROM favourite;";
                cursor = database.rawQuery(selectQuery1, null);

                // An empty table leaves resultState untouched and favouriteList empty.
                if (cursor.getCount() != 0) {

                    resultState = "notnull";

                    Getsetfav obj;
                    if (cursor.moveToFirst()) {
                        do {

                            obj = new Getsetfav();

                            // Columns are looked up by name for every row, and the values pass
                            // through the shared scratch fields into the new Getsetfav.
                            storeId = cursor.getString(cursor.getColumnIndex("store_id"));
                            storeName = cursor.getString(cursor.getColumnIndex("name"));
                            storeAddress = cursor.getString(cursor.getColumnIndex("address"));
                            storeLogo = cursor.getString(cursor.getColumnIndex("store_logo"));
                            distance = cursor.getString(cursor.getColumnIndex("distance"));
                            storeImage = cursor.getString(cursor.getColumnIndex("store_image"));

                            obj.setName(storeName);
                            obj.setAddress(storeAddress);
                            obj.setStoreId(storeId);
                            obj.setDistance(distance);
                            obj.setStoreLogo(storeLogo);
                            obj.setStoreImage(storeImage);

                            favouriteList.add(obj);

                        } while (cursor.moveToNext());
                    }

                }
                cursor.close();
                database.close();
                dbAdapter.close();
            } catch (Exception e) {
                // Any query or read error is logged; rows already added stay in favouriteList, and
                // resultState keeps whatever was set before the error.
                Log.e("Catch Err: ", "" + e);
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground finishes, so it can touch views and reads the
         * populated favouriteList.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressSpinner.setVisibility(View.GONE);

            if (resultState == "notnull") {

                LazyAdapter adapter = new LazyAdapter(getActivity(), favouriteList);
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
            } else {
                noRecordView.setVisibility(View.VISIBLE);
            }

            // The listener is attached whether or not rows were found; position indexes
            // favouriteList, the same list the adapter shows.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Intent intent = new Intent(getActivity(), ActivityStoreDetails.class);
                        // Concatenating with "" turns a null store id or distance into the text
                        // "null" rather than passing a null extra.
                        intent.putExtra("storeid",""+favouriteList.get(position).getStoreId());
                        intent.putExtra("distance",""+favouriteList.get(position).getDistance());
                    startActivity(intent);
                }
            });

        }
    }


    /**
     * Configures the host activity's toolbar, so the activity must be an AppCompatActivity with a
     * support action bar and must already have toolbar_title, toolbar_icon and toolbar_back_btn in
     * its layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().show();

        TextView titleText = (TextView)getActivity().findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.txt_favourite));

        final ImageButton toolbarIcon = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
        // The icon is hidden here; its handler, which opens ActivityMap with the extra map=yes,
        // only takes effect while the icon is visible.
        toolbarIcon.setVisibility(View.GONE);
        toolbarIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityMap.class);
                intent.putExtra("map","yes");
                startActivity(intent);
            }
        });

        ImageButton backbtton = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
        backbtton.setVisibility(View.VISIBLE);
        backbtton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Pops this fragment off the activity's back stack and hides the action bar that
                // onCreate showed.
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();

            }
        });


    }

}
