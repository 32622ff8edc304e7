/*
 * Shows the cameras passed in the fragment arguments, lets the user tick up to five of them, and
 * on Start saves the choices to shared preferences and broadcasts a refresh. onCreate reads the
 * session details and the serialized camera list. onCreateView then hides the action bar, binds
 * the views, wires the buttons and fills cameraItems from that list. cameraItems and selectedCount
 * are shared by the loader, the row checkbox listener in the nested adapter and the Start handler,
 * so a tick in a row edits the same map that Start later serializes. Back pops the fragment
 * without writing preferences, and both buttons show the action bar again.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraSelectionFragment extends Fragment {
    /**
     * Raw camera maps from the "cameraList" argument. It stays null when there are no arguments
     * and is read only by loadCameras.
     */
    ArrayList<HashMap<String, Object>> cameraList;
    Fragment parentFragment = null;

    RequestParams helper = new RequestParams();
    private ListView cameraListView;
    /**
     * Working list of cameras held as string-valued maps. The adapter displays it, row checkboxes
     * edit its "selected" entries in place, and Start serializes it.
     */
    ArrayList<HashMap<String, Object>> cameraItems = new ArrayList<>();
    private CustomCameraAdapter cameraAdapter;

    ProgressDialog progressDialog;
    SessionManager sessionManager;
    private String companyId = "", userId = "", token = "", userType = "";
    private Boolean loggedIn = false;

    private TextView hostNameView;
    private ImageButton backButton;
    private Button startButton;

    private SharedPreferences preferences;
    private String fragmentFrom = "";

    /**
     * Count of items whose "selected" value is "Y". loadCameras seeds it and the row checkbox
     * listener keeps it in step, capping it at five.
     */
    private int selectedCount = 0;

    private LinearLayout cameraLayout;

    private AccountSettingManager accountSettingManager;

    /**
     * Kept in a field so the OK button's listener can dismiss the dialog it belongs to.
     */
    private AlertDialog maxSelectionDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.fragment_camera_selection, container, false);
        android.support.v7.app.AppCompatActivity appCompatActivity = (android.support.v7.app.AppCompatActivity) getActivity();
        // The action bar stays hidden while this screen is up; both button handlers show it again
        // before popping.
        appCompatActivity.getSupportActionBar().hide();
        bindViews(view);

        setListeners();

        // This needs cameraList from the bundle read in onCreate(), and it must run after bindViews,
        // which sets cameraListView.
        loadCameras();

        return view;
    }

    /**
     * Looks up the views this fragment uses and sets the fixed header text. It must run before
     * setListeners and loadCameras, which use the fields it fills.
     */
    public void bindViews(View view) {
        cameraListView = (ListView) view.findViewById(R.id.lv_camera);
        cameraLayout = (LinearLayout) view.findViewById(R.id.ll_camera);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        startButton = (Button) view.findViewById(R.id.btn_start);

        hostNameView.setText(getResources().getString(R.string.txt_live_view_or_stream));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getActivity().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        // The token and ids are copied from the stored user details only when a session exists;
        // otherwise they keep their empty defaults.
        if (sessionManager.isLoggedIn() == true) {
            loggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> userData = sessionManager.getUserDetails();

            token = userData.get("token");
            companyId = userData.get("companyid");
            userId = userData.get("userid");
            userType = userData.get("usertype");
        }

        // Arguments are optional. Without them fragmentFrom stays empty and cameraList stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            cameraList = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("cameraList");

            Log.d("CameraSelectionFragment", "bundle: " + bundle);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        accountSettingManager.loadMenuAvailability();
    }

    /**
     * Passes the maps through org.json so every field is read as a string, copies the seven fields
     * into a new map in cameraItems, counts the selected ones, then attaches the adapter. For
     * example, three cameras marked Y, N, Y give a selectedCount of 2. getString throws
     * JSONException when a key is missing; the catch only logs it, so cameras read before that
     * point stay in cameraItems and the adapter is not set.
     */
    public void loadCameras(){
        try {
            JSONArray jsonCameraArray = new JSONArray(cameraList);

            for (int i = 0; i < jsonCameraArray.length(); i++) {
                JSONObject jsoncamera = jsonCameraArray.getJSONObject(i);

                String id = jsoncamera.getString("id");
                String name = jsoncamera.getString("name");
                String brand = jsoncamera.getString("brand");
                String model = jsoncamera.getString("model");
                String location = jsoncamera.getString("location");
                String url = jsoncamera.getString("url");
                String selected = jsoncamera.getString("selected");

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", id);
                map.put("name", name);
                map.put("brand", brand);
                map.put("model", model);
                map.put("location", location);
                map.put("url", url);
                map.put("selected", selected);

                cameraItems.add(map);

                // The comparison ignores case, so a lowercase "y" is counted as well.
                if (selected.equalsIgnoreCase("Y"))
                    selectedCount = selectedCount + 1;
            }

            // With empty from and to arrays, SimpleAdapter binds nothing itself;
            // CustomCameraAdapter.getView fills all row content.
            cameraAdapter = new CustomCameraAdapter(
                    getActivity(), cameraItems,
                    R.layout.list_single_camera_selection_item, new String[] {},
                    new int[] {});
            cameraListView.setAdapter(cameraAdapter);
            cameraListView.setTextFilterEnabled(true);
            cameraAdapter.notifyDataSetChanged();
        }
        catch (JSONException ex) {
            Log.d("CameraSelectionFragment", "JSON error: " + ex.getMessage());
        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Popping without touching preferences leaves the previously saved list as it was.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CameraSelectionFragment", "camera list finalise: " + cameraItems);
                // JSONArray wraps each map as a JSON object, so the saved string is an array of
                // objects with the same seven keys that loadCameras produced.
                JSONArray arrCameraList = new JSONArray(cameraItems);
                Log.d("CameraSelectionFragment", "cameralist json: " + arrCameraList);

                //preferences to save jsondata
                preferences.edit().putString("cameraList", arrCameraList.toString()).apply();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

                // The preferences write comes first so whatever handles this broadcast can read
                // the new list; apply() updates the in-memory preferences before it returns.
                getActivity().sendBroadcast(new Intent("com.ixririx.pruksa.refresh_camera_listing"));

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Shows an alert that cannot be cancelled, built from the common dialog layout, saying the
     * selection limit is reached. Only its OK button closes it.
     */
    private void showMaxSelectionDialog() {
        View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialog);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialog.findViewById(R.id.layout_root);
        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        TextView msgView = (TextView)dialog.findViewById(R.id.tv_msg);
        ImageView iconView = (ImageView)dialog.findViewById(R.id.img_icon);

        // The rounded drawables are applied only on Lollipop and later; older devices keep the
        // layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If setting the icon or message fails, the error is logged and the dialog still shows.
        try {
            iconView.setImageResource(R.drawable.icon_alert);
            msgView.setText(getResources().getString(R.string.txt_maximum_camera_selected_alert_msg));
        }catch (Exception ex){
            Log.e("CameraSelectionFragment", "" + ex.getMessage());
        }

        maxSelectionDialog = builder.create();
        // A transparent window background lets the custom drawable's shape show instead of the
        // default dialog frame.
        maxSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        maxSelectionDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxSelectionDialog.dismiss();
            }
        });
    }
    /**
     * Adapter over cameraItems that skips SimpleAdapter's column binding and fills each row itself
     * through a ViewHolder.
     */
    public class CustomCameraAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        private ArrayList<HashMap<String, Object>> cameras = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;

        private ImageLoader imageLoader = ImageLoader.getInstance();

        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

        public CustomCameraAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            // The cast needs the list passed in to be an ArrayList; loadCameras passes
            // cameraItems.
            this.cameras = (ArrayList<HashMap<String, Object>>) data;

            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            final ViewHolder viewHolder;

            String name, selected, location;

            try {
                // A new row is inflated once and its child views are cached in a ViewHolder tag,
                // so recycled rows reuse those lookups.
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_single_camera_selection_item, null);

                    viewHolder = new ViewHolder();
                    viewHolder.nameView = (TextView) vi.findViewById(R.id.tv_camera_name);
                    viewHolder.locationView = (TextView) vi.findViewById(R.id.tv_camera_location);
                    viewHolder.checkBox = (CheckBox) vi.findViewById(R.id.cb_tick);

                    vi.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) vi.getTag();
                }

                // getItem reads from the list given to the constructor, which is cameraItems, so
                // position indexes the same map the listener later edits.
                HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

                name = (String) data.get("name");
                location = (String) data.get("location");
                selected = (String) data.get("selected");

                // A location holding the text "null" is shown as "-".
                if (location.equalsIgnoreCase("null"))
                    location = "-";

                viewHolder.nameView.setText(name);
                viewHolder.locationView.setText(location);

                // detach the listener of a recycled row before restoring the checked state
                viewHolder.checkBox.setOnCheckedChangeListener(null);

                // Restores the tick from the item's state. The old listener was detached first
                // because setChecked would otherwise fire it and change the count for whichever
                // item the recycled row showed before.
                if("Y".equals(selected))
                    viewHolder.checkBox.setChecked(true);
                else
                    viewHolder.checkBox.setChecked(false);

                // Each bind attaches a fresh listener tied to this row's position in cameraItems.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        Log.d("CameraSelectionFragment", "totalselection: " + selectedCount);
                        Log.d("CameraSelectionFragment", "ischeck: " + isChecked);

                        if(isChecked) {

                            // at most five cameras may be selected
                            if (selectedCount >= 5) {
                                // Example: with five already ticked, ticking a sixth shows the
                                // dialog and calls setChecked(false). That call re-enters this
                                // listener with isChecked false, and since the item is still "N"
                                // the count stays at five.
                                showMaxSelectionDialog();

                                viewHolder.checkBox.setChecked(false);
                            } else {
                                selectedCount++;

                                cameraItems.get(position).put("selected", "Y");
                            }
                        }
                        else if ("Y".equals(cameraItems.get(position).get("selected"))) {
                            // Only an item marked "Y" lowers the count, so unticking an item that
                            // was never counted, such as the reverted sixth tick, changes nothing.
                            selectedCount--;
                            cameraItems.get(position).put("selected", "N");
                        }

                        Log.d("CameraSelectionFragment", "2totalselection: " + selectedCount);
                    }
                });

            } catch (Exception e) {
                // Any error while binding is logged, and the row is returned as far as it was
                // filled.
                Log.e("CameraSelectionFragment", "Error :" + e.getMessage());
            }
            return vi;
        }

        /**
         * Cached child views of one row, stored as that row's tag.
         */
        private class ViewHolder {
            TextView nameView;
            TextView locationView;
            CheckBox checkBox;
        }

    }
}
