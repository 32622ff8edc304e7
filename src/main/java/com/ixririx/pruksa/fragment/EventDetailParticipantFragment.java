/*
 * Shows an event's participants, parsed from a JSON array in the fragment arguments, in a list
 * with a slide-in name search, and opens a detail fragment for a tapped participant. onCreate
 * reads session values and arguments, then onCreateView binds views, wires listeners and builds
 * the adapter. The full list stays in participants; each search sets a new adapter over a filtered
 * copy, and cancelling rebuilds one over the full list. Row photos are downloaded per row and kept
 * in photoCache.
 */
package com.ixririx.pruksa.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailParticipantFragment extends Fragment {

    Fragment parentFragment = null;
    private LinearLayout rootLayout , searchLayout ;
    private RelativeLayout noParticipantLayout;
    private ImageButton backButton , searchButton ;
    private EditText searchInput ;
    private TextView hostNameText , cancelSearchText ;
    private ListView participantList ;


    private CustomParticipantAdapter participantAdapter ;
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    RequestParams httpClient = new RequestParams();

    /**
     * Master list of parsed participants; each entry maps name, gender, mobile, email, photo and
     * unit to strings. filterShow only reads it, and the cancel action rebuilds the adapter over
     * it.
     */
    ArrayList<HashMap<String, Object>> participants = new ArrayList<HashMap<String, Object>>();

    private String companyId ="";
    private String userId ="" ;
    private  String token ="" ;
    private String userType ="";
    private Boolean loggedIn = false ;

    private String fragmentFrom = "" ;
    private String fragmentFromRoot = "";
    /**
     * Set in onCreate from the "Participant" argument; Bundle.getString returns null when that key
     * is absent, which setParticipantList checks for.
     */
    private String participantJson ="";

    //image
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shared by all row holders. Downloaded photos are stored under their URL and fallback avatars
     * under the participant's gender value, so later rows with the same URL or gender skip the
     * download.
     */
    private Map<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
    // Generated Default System Assets Photo :
    Bitmap defaultMaleBitmap = null;
    Bitmap defaultFemaleBitmap = null;

    public EventDetailParticipantFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_event_detail_participant, container, false);

        //hideActionBar
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // Keeps the soft keyboard hidden when the window gains focus, so the search field does not
        // open it on arrival.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // initView must run first, because the listeners and the adapter setup use the views it
        // binds.
        initView(rootView);
        setActionListener();
        setParticipantList();



        return rootView;
    }

    public void initView(View view){

        //Required view findView process
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        participantList = (ListView) view.findViewById(R.id.lv_participant);
        searchButton = (ImageButton) view.findViewById(R.id.img_search);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        searchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
        noParticipantLayout = (RelativeLayout) view.findViewById(R.id.rl_no_participant);
        searchInput = (EditText)view.findViewById(R.id.edt_input_search);
        cancelSearchText = (TextView) view.findViewById(R.id.tv_cancel_search);

        // Decoded once per view creation; row holders read these through the outer fragment when a
        // photo download fails.
        defaultMaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
        defaultFemaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_user);

        hostNameText.setText(getResources().getString(R.string.txt_participants));
    }


    public void setParticipantList(){

        // When participantJson is null, the list gets no adapter at all.
        if (participantJson != null) {

            try {
                // Entries are appended one at a time, so if a later element lacks a key or the
                // text fails to parse, the entries added before the failure are kept and still
                // shown.
                JSONArray arrayparticipant = new JSONArray(participantJson);
                //initial participantList;
                for(int participantIndex = 0;participantIndex<arrayparticipant.length();participantIndex++){
                    JSONObject jsonObject = arrayparticipant.getJSONObject(participantIndex);
                    String name = jsonObject.getString("name");
                    String gender = jsonObject.getString("gender");
                    String mobile = jsonObject.getString("mobile");
                    String email = jsonObject.getString("email");
                    String photo = jsonObject.getString("photo");
                    String unit = jsonObject.getString("unit");

                    HashMap<String, Object> participantItem = new HashMap<String, Object>();
                    participantItem.put("name", name);
                    participantItem.put("gender", gender);
                    participantItem.put("mobile", mobile);
                    participantItem.put("email", email);
                    participantItem.put("photo", photo);
                    participantItem.put("unit", unit);
                    participants.add(participantItem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("EventDetailParticipantFragment", "Fail to catch json data. ");
            }

            Log.d("EventDetailParticipantFragment", "participantList: " + participants);
            // setting up listadapter
            participantAdapter = new CustomParticipantAdapter(getActivity(), participants, R.layout.list_single_participant,
                    new String[] {  }, new int[] {  });

            participantList.setAdapter(participantAdapter);
            participantList.setTextFilterEnabled(true);
            participantAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Draws rows itself in getView, since the empty from/to arrays leave SimpleAdapter nothing to
     * bind. items and displayedItems both refer to the list passed in, so getView positions match
     * SimpleAdapter's getItem, which the item click handler reads.
     */
    public class CustomParticipantAdapter extends SimpleAdapter implements Filterable {

        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        private ArrayList<HashMap<String, Object>> displayedItems = new ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater = null;
        private Context context;

        public CustomParticipantAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

            super(context, data, resource, from, to);
            this.context = context;
            // The cast needs an ArrayList of HashMaps; both lists passed in here, participants and
            // filteredList, are of that type.
            items = (ArrayList<HashMap<String, Object>>)data;
            displayedItems = items;
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder vh ;
            try {
                // A recycled row keeps its ViewHolder in the view tag, so the holder's last photo
                // URL and failure flag carry over to the next participant drawn in that row.
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.list_single_participant, null);
                    vh = new ViewHolder();
                    vh.photoView = (CircleImageView) convertView.findViewById(R.id.img_photo);
                    vh.nameText = (TextView) convertView.findViewById(R.id.tv_participant_name);
                    vh.unitText = (TextView) convertView.findViewById(R.id.tv_participant_unitno);
                    vh.photoProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    convertView.setTag(vh);
                }
                else
                {
                    vh = (ViewHolder) convertView.getTag();
                }
                HashMap<String , Object> temp = displayedItems.get(i);
                String name = (String) temp.get("name");
                String gender = (String) temp.get("gender");
                String mobile = (String) temp.get("mobile");
                String email = (String) temp.get("email");
                String photoUrl = (String) temp.get("photo");
                String unitNo = (String) temp.get("unit");
                vh.nameText.setText(name);
                vh.unitText.setText(unitNo);
                // bindPhoto uses the photo URL and gender to choose between a cached bitmap and a
                // new download.
                vh.bindPhoto(vh.photoProgressBar, vh.photoView, photoUrl, gender);

            }catch (Exception e){
                // Any exception while binding is logged, and the row view is returned as it
                // stands.
                Log.e("EventDetailParticipantFragment", "Error :" + e.getMessage());
            }

            return convertView;
        }

        // structure for each single result item
        private class ViewHolder {

            TextView nameText, unitText;
            CircleImageView photoView;
            ProgressBar photoProgressBar;
            /**
             * Set when this holder's download of photoUrl fails; bindPhoto resets it only when a
             * different URL is bound, so binding the same URL again goes to the gender avatar
             * instead of retrying.
             */
            boolean photoFailed = false;
            String gender, photoUrl;



            /**
             * Shows a cached bitmap at once when one exists; otherwise it hides the image, shows
             * the spinner and starts a download. photoUrl is updated before the request, and each
             * reply is forwarded to photoHandler only while photoUrl still equals the URL that
             * request was made for, so a row recycled for another participant ignores the earlier
             * reply.
             */
            public void bindPhoto(final ProgressBar visitorPhotoProgressBar,
                                  final CircleImageView visitorPhotoView, final String sourcePath,
                                  final String visitorGender) {

                photoProgressBar = visitorPhotoProgressBar;
                photoView = visitorPhotoView;
                if (!sourcePath.equals(photoUrl)) {
                    photoFailed = false;
                }
                photoUrl = sourcePath ;
                gender = visitorGender;

                Bitmap photoBitmap = null;
                // The text "null", an empty URL or an earlier failure selects the gender key; for
                // example, gender "F" reads the bitmap stored under "F", and any other photo reads
                // the one stored under its URL.
                if (sourcePath.equalsIgnoreCase("null") || sourcePath.isEmpty() || photoFailed) {
                    // Check if system already generated default photo asset :
                    photoBitmap = photoCache.get(visitorGender);
                } else {
                    // Check if visitor photo exist in cache :
                    photoBitmap = photoCache.get(sourcePath);
                }
                if (photoBitmap != null) {
                    visitorPhotoProgressBar.setVisibility(View.GONE);
                    visitorPhotoView.setVisibility(View.VISIBLE);
                    visitorPhotoView.setImageBitmap(photoBitmap);

                } else {

                    // A cache miss starts a request with sourcePath even in the gender case;
                    // gender avatars enter the cache only through photoHandler's onFailure.
                    visitorPhotoView.setVisibility(View.GONE);
                    visitorPhotoProgressBar.setVisibility(View.VISIBLE);

                    // Start to download new photo :
                    AsyncHttpClient client = new AsyncHttpClient();
                    // Each bind uses a new client; this wrapper only drops stale replies and
                    // delegates to the holder's photoHandler.
                    client.get(sourcePath, null, new FileAsyncHttpResponseHandler(context) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File response) {
                            if (sourcePath.equals(photoUrl)) {
                                photoHandler.onSuccess(statusCode, headers, response);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            if (sourcePath.equals(photoUrl)) {
                                photoHandler.onFailure(statusCode, headers, throwable, file);
                            }
                        }
                    });
                }
            }

            /**
             * Handles replies for the holder's current URL. On success it decodes the downloaded
             * file, shows it and caches it; on failure it marks the holder failed, then shows and
             * caches the avatar for its gender.
             */
            FileAsyncHttpResponseHandler photoHandler = new FileAsyncHttpResponseHandler(context) {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      File response) {

                    Bitmap photoBitmap = BitmapFactory.decodeFile(response.getPath());

                    photoView.setImageBitmap(photoBitmap);
                    // photoUrl equals the request's URL here, because the wrapper forwards only
                    // matching replies.
                    photoCache.put(photoUrl, photoBitmap);
                    photoProgressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(
                        int statusCode,
                        Header[] headers,
                        Throwable throwable,
                        File file) {
                    // Genders are compared without case, so "f" also gets the female avatar, while
                    // "M" and every value other than "F" get the male one; the avatar is cached
                    // under the gender text exactly as given.
                    photoFailed = true;
                    if (gender.equalsIgnoreCase("M") ) {
                        // Male avatar
                        photoView.setImageBitmap(outerAdapter().outerFragment().defaultMaleBitmap);
                        // Load Cache photo
                        photoCache.put(gender, outerAdapter().outerFragment().defaultMaleBitmap);
                    } else if(gender.equalsIgnoreCase("F")){
                        // female avatar
                        photoView.setImageBitmap(outerAdapter().outerFragment().defaultFemaleBitmap);
                        // Load Cache photo

                        photoCache.put(gender, outerAdapter().outerFragment().defaultFemaleBitmap);

                    } else {
                        // Male default photo
                        photoView.setImageBitmap(outerAdapter().outerFragment().defaultMaleBitmap);
                        // Load Cache photo

                        photoCache.put(gender, outerAdapter().outerFragment().defaultMaleBitmap);
                    }
                    photoProgressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
            };
            /**
             * Lets the anonymous photoHandler reach the enclosing adapter and fragment, since
             * inside it this refers to the handler.
             */
            final CustomParticipantAdapter outerAdapter() {
                return CustomParticipantAdapter.this;
            }

        }
        final EventDetailParticipantFragment outerFragment() {
            return EventDetailParticipantFragment.this;
        }
    }
    /**
     * Names and keyword are compared in lower case, so the keyword "ann" matches "Joanna". An
     * empty keyword matches nothing, so clearing the field shows the no-participant layout, not
     * the full list.
     */
    public void filterShow(String keyword) {

        ArrayList<HashMap<String, Object>> filteredList =
                new ArrayList<HashMap<String, Object>>();
        for (int visitorIndex = 0; visitorIndex < participants.size(); visitorIndex++) {
            HashMap<String, Object> visitorItem = participants.get(visitorIndex);
            String visitorName = ((String) visitorItem.get("name")).toLowerCase();

            // if inputKeyword is not empty :
            if (!keyword.isEmpty()) {
                // if name contain search keyword, then add to filteredList :
                keyword = keyword.toLowerCase();
                if (visitorName.contains(keyword)) {
                    filteredList.add(visitorItem);
                }
            }
        }
        Log.d("EventDetailParticipantFragment", "filtered list(" + filteredList.size() + "): " + filteredList);
        // A non-empty result gets a fresh adapter over filteredList, and item clicks then read
        // positions from that list.
        if(filteredList.size()>0){
            // setting up listadapter
            participantAdapter = new CustomParticipantAdapter(getActivity(), filteredList, R.layout.list_single_participant,
                    new String[] {  }, new int[] {  });

            participantList.setAdapter(participantAdapter);
            participantList.setTextFilterEnabled(true);
            participantAdapter.notifyDataSetChanged();
            noParticipantLayout.setVisibility(View.GONE);
            participantList.setVisibility(View.VISIBLE);
        }else {
            participantList.setVisibility(View.GONE);
            noParticipantLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs before onCreateView, so the session fields and participantJson are ready when the views
     * are built; session values are read only when the session reports a login.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // session manager
        sessionManager = new SessionManager(getActivity());
        if(sessionManager.isLoggedIn()) {

            loggedIn = true ;
            sessionManager.redirectToLogin();
            HashMap<String, String> userItem = sessionManager.getUserDetails();
            token = userItem.get("token");
            companyId = userItem.get("companyid");
            userId = userItem.get("userid");
            userType = userItem.get("usertype");

        }
        // if this fragment is come from other fragment

        Bundle bundle = getArguments();
        if(bundle != null){
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            participantJson = bundle.getString("Participant");
            Log.d("EventDetailParticipantFragment", "bundle: " + bundle);
        }
    }

    /**
     * Closes the soft keyboard for the window that holds the given view; called from the touch,
     * scroll and focus-loss listeners.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Obtain screen width in pixels

    public int getWidth() {
        // System display metrics give the full screen width, which the search field animations use
        // as their slide distance.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }


    public void setActionListener(){
        // Both touch listeners return false, so after the keyboard is hidden the touch is not
        // consumed and still reaches the layout and the list.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });
        participantList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        participantList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs on every scroll state change, including when scrolling starts and stops.
                hideKeyboard(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }

            }
        });


        // Each text change rebuilds the filtered adapter from the full list; deleting all text
        // shows the no-participant layout.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                filterShow(text);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
                // Keeps the action bar hidden and returns to the previous back stack entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Enters search mode: the header controls hide, the input is cleared and
                // unfocused, and the field slides in from the right edge over 500 ms.
                backButton.setVisibility(View.GONE);
                hostNameText.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                searchInput.setText(null);
                searchInput.clearFocus();
                //to show layout
                searchLayout.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                TranslateAnimation animation = new TranslateAnimation(getWidth(), 0, 0, 0);
                animation.setDuration(500);
                searchInput.startAnimation(animation);
                // After the same 500 ms, the cancel text appears and the list is swapped for the
                // no-participant layout, so nothing is listed until a keyword matches.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        cancelSearchText.setVisibility(View.VISIBLE);
                        participantList.setVisibility(View.GONE);
                        noParticipantLayout.setVisibility(View.VISIBLE);

                    }
                }, 500);

            }
        });

        cancelSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restores the full list at once while the field slides out to the right; the
                // header and list return after the 500 ms animation. The search text is left as is
                // here and is cleared by the search button on the next search.
                cancelSearchText.setVisibility(View.GONE);
                participantAdapter = new CustomParticipantAdapter(getActivity(), participants, R.layout.list_single_participant,
                        new String[] {  }, new int[] {  });

                participantList.setAdapter(participantAdapter);
                participantList.setTextFilterEnabled(true);
                participantAdapter.notifyDataSetChanged();
                TranslateAnimation animation = new TranslateAnimation(0,getWidth(), 0, 0);
                animation.setDuration(500);

                searchInput.startAnimation(animation);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        backButton.setVisibility(View.VISIBLE);
                        hostNameText.setVisibility(View.VISIBLE);
                        searchInput.setVisibility(View.GONE);

                        searchLayout.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                        noParticipantLayout.setVisibility(View.GONE);
                        participantList.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
        });

        participantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItem reads from the adapter currently set, so after a search the position
                // refers to the filtered list, not to participants.
                HashMap<String, Object> insideAdapter =
                        (HashMap<String, Object>) participantAdapter.getItem(position);
                String name = (String) insideAdapter.get("name");
                String gender = (String) insideAdapter.get("gender");
                String mobile = (String) insideAdapter.get("mobile");
                String email = (String) insideAdapter.get("email");
                String photo = (String) insideAdapter.get("photo");
                String unit = (String) insideAdapter.get("unit");

                Log.d("EventDetailParticipantFragment", "Participant selected: " + name );
                // show participant profile
                Bundle eventParticipantDetailBundle = new Bundle();
                eventParticipantDetailBundle.putString("FRAGMENT_FROM", "EventDetailParticipantFragment");
                eventParticipantDetailBundle.putString("FRAGMENT_FROM_ROOT", "EventDetailParticipantFragment");
                eventParticipantDetailBundle.putString("name",name);
                eventParticipantDetailBundle.putString("gender",gender);
                eventParticipantDetailBundle.putString("mobile",mobile);
                eventParticipantDetailBundle.putString("email",email);
                eventParticipantDetailBundle.putString("photo",photo);
                eventParticipantDetailBundle.putString("unit",unit);

                // jump to participant profile
                Fragment eventParticipantFragment = new EventDetailParticipantDetailFragment();
                eventParticipantFragment.setArguments(eventParticipantDetailBundle);
                // This fragment is hidden rather than replaced, so its view and search state
                // survive, and back returns to it through the back stack entry.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(EventDetailParticipantFragment.this);
                transaction.add(R.id.frame_container, eventParticipantFragment);
                transaction.addToBackStack("EventDetailParticipantFragment");
                transaction.commit();

            }
        });
    }
}
