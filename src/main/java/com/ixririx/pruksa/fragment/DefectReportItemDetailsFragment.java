/*
 * Shows the details of one defect case and, for staff and owner users, lets them switch the case
 * between rectified and pending through the web service. onCreate reads the session user and the
 * fragment arguments. onCreateView binds the views, wires the listeners and fills in the case
 * fields. Attachments get thumbnails in a background task, which also stores a JSON copy of the
 * list in attachmentListMap under the case id. The pager pages then hand that copy to the
 * full-screen viewer. The update button runs UpdtDefectCaseTask; on success it flips the rectified
 * flag and the status views, then broadcasts refresh requests.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.pruksa.entity.Attachment;
import com.ixririx.pruksa.entity.DefectReport.Case;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * populateViews reads defectCase and caseStatus without null checks, so the fragment must be
 * created with arguments carrying case_detail and status.
 */
public class DefectReportItemDetailsFragment extends Fragment {

    /**
     * Case shown on screen, taken from the case_detail parcelable; its Attachment objects receive
     * their thumbnails from SetAttachmentBitmapTask and are then read by the pager adapter.
     */
    private Case defectCase;

    private TextView toolbarTitle;
    private ImageButton backButton;
    private Button updateButton;

    private TextView defectTypeText, defectItemText, remarkText, statusText, pageCountText, locationText;
    private LinearLayout attachmentsLayout, remarkLayout, statusLayout, locationLayout;

    private ProgressBar galleryProgress;
    private ViewPager galleryPager;
    private ImageVideoAdapter galleryAdapter;

    /**
     * Sent as the sAction parameter of every update request.
     */
    private String actionType = "updtDefectCase";
    private String token, userId, companyId, userType, unusedText;

    /**
     * These three fields are written by UpdtDefectCaseTask.doInBackground on a worker thread and
     * read afterwards in its onPostExecute on the UI thread.
     */
    RequestParams webRequest;
    HashMap<String, Object> responseMap;
    Boolean success;
    SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    /**
     * Keyed by case id; the value is the JSONArray built by SetAttachmentBitmapTask, and
     * openAttachmentViewer looks it up with the adapter's attachmentKey, which is that same case
     * id.
     */
    private HashMap<String, Object> attachmentListMap = new HashMap<>();

    /**
     * caseStatus comes from the status argument and, together with editable, decides whether the
     * update button appears; it is separate from the case's own status code.
     */
    private String fragmentFrom = "", caseStatus = "", ticketId= "", ticketNo = "",statusMessage = "", buttonLabel = "";
    /**
     * rectified holds the case's current state and picks the action the button sends; editable
     * follows the user type; accountSettingValid drops to false when an editable user has no
     * defect report setting.
     */
    private boolean rectified = false, editable = false, accountSettingValid = true;
    /**
     * statusColor holds a resolved colour value, while statusButtonBackground holds a drawable
     * resource id passed to setBackgroundResource.
     */
    private int statusColor, statusButtonBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        token = ""; userId = ""; companyId = "";
        unusedText = ""; userType = "";
        // The session is checked with redirectToLogin before the stored user details are read.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");


        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // RESIDENT and RESIDENTOWNER give read-only access, STAFF and OWNER give editing; any
        // other or empty user type keeps the default false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                editable = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                editable = true;
            }
        }

        // Only editable users need the defect report account setting; when it is empty,
        // populateViews hides the update button.
        if (editable) {
            if (TextUtils.isEmpty(accountSettingManager.getDefectReport())) {
                accountSettingValid = false;
            }
        }


        // Without arguments every string field keeps its empty default and defectCase stays unset.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            ticketNo = bundle.getString("ticket_no");
            caseStatus =  bundle.getString("status");
            defectCase = bundle.getParcelable("case_detail");
            Log.d("DefectReportItemDetailsFragment","bundle: "+bundle);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_defect_report_item_details, container, false);

        ((android.support.v7.app.AppCompatActivity) this.getActivity()).getSupportActionBar().hide();

        // bindViews must run first, because setClickListeners and populateViews both use the view
        // fields it assigns.
        bindViews(view);
        setClickListeners();
        populateViews();

        return view;
    }

    /**
     * Fills every section from defectCase and chooses the status text, colour and button style
     * from the case status code.
     */
    private void populateViews(){
        toolbarTitle.setText(ticketNo);
        // == bind case details ==
        defectTypeText.setText(defectCase.getType());
        defectItemText.setText(defectCase.getItem());

        // The background task is started only when there is at least one attachment; it shows its
        // own progress dialog, so the inline gallery progress bar is hidden.
        if (defectCase.getAttachments() != null && defectCase.getAttachments().size() > 0){
            galleryProgress.setVisibility(View.GONE);
            attachmentsLayout.setVisibility(View.VISIBLE);
            SetAttachmentBitmapTask setAttachmentBitmapTask = new SetAttachmentBitmapTask();
            setAttachmentBitmapTask.execute();
        }

        // Both an empty remark and the literal text "null" are shown as "-"; for example, a remark
        // of "null" displays "-". The location below follows the same rule.
        if (!TextUtils.isEmpty(defectCase.getFormattedRemark()) && !defectCase.getFormattedRemark().equalsIgnoreCase("null")){
            remarkText.setText(defectCase.getFormattedRemark());
        }
        else{
            remarkText.setText("-");
        }
        remarkLayout.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(defectCase.getFormattedLocation()) && !defectCase.getFormattedLocation().equalsIgnoreCase("null")){
            locationText.setText(defectCase.getFormattedLocation());
        }
        else{
            locationText.setText("-");
        }
        locationLayout.setVisibility(View.VISIBLE);

        // pending as default case status
        statusMessage = getResources().getString(R.string.txt_pending);
        buttonLabel = getResources().getString(R.string.txt_mark_as_rectified);
        statusColor = getResources().getColor(R.color.status_pending_color);
        statusButtonBackground = R.drawable.button_blue_square;

        // Only status code "A" counts as rectified. For example, any other code keeps the pending
        // text, the "mark as rectified" label and the blue button.
        if (defectCase.getStatus().equalsIgnoreCase("A")){
            // rectified
            statusMessage = getResources().getString(R.string.txt_status_rectified_msg);
            buttonLabel = getResources().getString(R.string.txt_mark_as_not_rectified);
            statusColor = getResources().getColor(R.color.common_text_color);
            statusButtonBackground = R.drawable.button_red_square;
            rectified = true;
        }
        statusLayout.setVisibility(View.VISIBLE);

        statusText.setText(statusMessage);
        statusText.setTextColor(statusColor);
        updateButton.setText(buttonLabel);
        updateButton.setBackgroundResource(statusButtonBackground);

        // Example: a STAFF user with the setting present and a ticket status of "IP" sees the
        // button, while a RESIDENT user never does, whatever the status.
        if (editable && accountSettingValid && (caseStatus.equalsIgnoreCase("N") || caseStatus.equalsIgnoreCase("IP"))){
            updateButton.setVisibility(View.VISIBLE);
        }
        else{
            updateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each id must exist in fragment_defect_report_item_details, since every later use of these
     * fields assumes a non-null view.
     */
    public void bindViews(View view) {
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);

        defectTypeText = (TextView) view.findViewById(R.id.tv_defect_type);
        defectItemText = (TextView) view.findViewById(R.id.tv_defect_item);

        remarkText = (TextView) view.findViewById(R.id.tv_defect_remark);
        locationText = (TextView) view.findViewById(R.id.tv_defect_location);

        remarkLayout = (LinearLayout) view.findViewById(R.id.ll_remark);
        locationLayout = (LinearLayout) view.findViewById(R.id.ll_location);

        attachmentsLayout = (LinearLayout) view.findViewById(R.id.ll_attachments);
        galleryProgress = (ProgressBar) view.findViewById(R.id.pb_gallery);
        galleryPager = (ViewPager) view.findViewById(R.id.vp_gallery);
        pageCountText = (TextView) view.findViewById(R.id.tv_page_count);

        statusLayout = (LinearLayout) view.findViewById(R.id.ll_status);
        statusText = (TextView) view.findViewById(R.id.tv_defect_status);
        updateButton = (Button) view.findViewById(R.id.btn_update);
    }

    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Popping the back stack returns to whichever fragment opened this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String caseAction = "";
                // The action is the opposite of the current state: a rectified case sends
                // NOTRECTIFY, otherwise RECTIFY. Because rectified flips only after a successful
                // response, repeated taps alternate between the two.
                if (rectified){
                    caseAction = "NOTRECTIFY";
                }
                else{
                    caseAction = "RECTIFY";
                }
                updateDefectCase(ticketId, defectCase.getId(), caseAction);
            }
        });
    }

    /**
     * Starts the update only when a network is available and the host is reachable; on either
     * failure it dismisses any open progress dialog and shows a message dialog instead.
     */
    public void updateDefectCase(String ticketId, String caseId, String caseAction){

        if (CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isHostReachable()){
                UpdtDefectCaseTask updtDefectCaseTask = new UpdtDefectCaseTask(actionType, token, ticketId, caseId, caseAction);
                updtDefectCaseTask.execute();

                // Clears the shared loggedOutFlag once a request has been started.
                CommonUtilities.loggedOutFlag = false;
            }
            else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else{
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Builds one page per attachment, showing either a video-style view with its thumbnail as
     * background or a plain image. Tapping either kind opens the full-screen viewer.
     */
    public class ImageVideoAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<Attachment> attachments;
        /**
         * Key into attachmentListMap, forwarded to openAttachmentViewer when a page is tapped.
         */
        private String attachmentKey = "";

        public ImageVideoAdapter(Context context, ArrayList<Attachment> attachments, String attachmentKey) {
            this.context = context;
            this.attachments = attachments;
            this.inflater = LayoutInflater.from(context);
            this.attachmentKey = attachmentKey;
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so notifyDataSetChanged makes the pager destroy
            // and re-create every page instead of keeping the old ones.
            return -2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View vItem;
            inflater = (LayoutInflater) DefectReportItemDetailsFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vItem = inflater.inflate(R.layout.view_pager_image_video, null);

            RelativeLayout rlAttach = (RelativeLayout) vItem.findViewById(R.id.rl_attach);
            ImageView imgAttach = (ImageView) vItem.findViewById(R.id.img_attach);
            VideoView videoView = (VideoView) vItem.findViewById(R.id.vv_attach);
            LinearLayout videoOverlay = (LinearLayout) vItem.findViewById(R.id.ll_video_overlay);
            ProgressBar pBar = (ProgressBar) vItem.findViewById(R.id.pBar);
            LinearLayout unSupportLayout = (LinearLayout) vItem.findViewById(R.id.ll_unsupport_file);

            Log.d("DefectReportItemDetailsFragment","attachList: "+attachments.size()+" "+attachments);

            // The format is compared, ignoring case, against five video extensions. For example,
            // "MP4" takes the video branch, while "jpg" or any unknown format takes the image
            // branch.
            String attachmentType = attachments.get(position).getFormat();
            String attachmentLink = attachments.get(position).getLink();
            // The thumbnail can be null if loading failed; both branches accept that.
            Bitmap bitmap = attachments.get(position).getThumbnail();

            if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                imgAttach.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.GONE);

                showVideoThumbnail(videoView, attachmentLink, pBar, videoOverlay, bitmap);
            } else {
                imgAttach.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.GONE);
                // The unsupported-file layout is hidden only in the image branch; the video branch
                // leaves it as the layout defines it.
                unSupportLayout.setVisibility(View.GONE);

                imgAttach.setImageBitmap(bitmap);
                pBar.setVisibility(View.GONE);
            }

            // Both the page container and the image get the same click handler, so a tap anywhere
            // on the page opens the viewer.
            setAttachmentClickListeners(imgAttach, position, rlAttach, attachmentKey);
            // The page must be added to the container and returned, because isViewFromObject
            // matches pages by identity.
            view.addView(vItem);
            return vItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Passes the stored JSON list as a string, the tapped position and the category "report" to
     * the viewer activity. Pages exist only after SetAttachmentBitmapTask has finished, and the
     * normal path has stored the list under this key by then.
     */
    public void openAttachmentViewer(int position, String attachmentKey){
        Intent openAttachment = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        openAttachment.putExtra("attachment_list", attachmentListMap.get(attachmentKey).toString());
        openAttachment.putExtra("attachment_position", position);
        openAttachment.putExtra("attachment_category", "report");

        getActivity().startActivity(openAttachment);
    }


    /**
     * The view parameter is expected to be the page's ImageView and is cast to one.
     */
    private void setAttachmentClickListeners(View view, final int position, RelativeLayout rlAttach, final String attachmentKey){
        rlAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttachmentViewer(position, attachmentKey);
            }
        });

        ImageView imgAttach = (ImageView) view;
        imgAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachmentViewer(position, attachmentKey);
            }
        });
    }

    /**
     * With a thumbnail, the video view shows it as its background and the play overlay appears.
     * Without one, the overlay still appears over an empty video view. The progress bar is hidden
     * in both cases, and any exception is only logged.
     */
    public void showVideoThumbnail(VideoView videoView, String videoPath, ProgressBar progressBar, LinearLayout videoOverlay, Bitmap bitmap){
        try {
            progressBar.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            videoOverlay.setVisibility(View.GONE);

            if (bitmap != null){
                try {
                    BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                    Log.d("DefectReportItemDetailsFragment","done");
                    videoView.setBackground(d);
                    progressBar.setVisibility(View.GONE);
                    videoOverlay.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                progressBar.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread, asking each attachment to load its thumbnail and collecting a JSON
     * description of the list. onPostExecute then creates the pager adapter on the UI thread.
     */
    private class SetAttachmentBitmapTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try{
                JSONArray attachmentList = new JSONArray();
                for (int i=0; i<defectCase.getAttachments().size(); i++){
                    JSONObject attachmentObj = new JSONObject();

                    // this will set bitmap to attachment object
                    defectCase.getAttachments().get(i).loadThumbnail(defectCase.getAttachments().get(i).getLink(), defectCase.getAttachments().get(i).getFormat());

                    // Each entry carries the id, format, name and link under the key names the
                    // attachment_list extra is built from.
                    attachmentObj.put("attachmentid", defectCase.getAttachments().get(i).getId());
                    attachmentObj.put("attachmenttype", defectCase.getAttachments().get(i).getFormat());
                    attachmentObj.put("attachmentname", defectCase.getAttachments().get(i).getName());
                    attachmentObj.put("attachment", defectCase.getAttachments().get(i).getLink());

                    attachmentList.put(attachmentObj);
                }

                // this map will use in view pager adapter
                attachmentListMap.put(defectCase.getId(), attachmentList);

            }catch (JSONException e){
                // On a JSONException the put into attachmentListMap is skipped, so no list is
                // stored for this case.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog opened in onPreExecute is dismissed even when the fragment is no longer
            // added.
            CommonUtilities.dismissProgressDialog();
            // isAdded guards against the fragment being detached while the task ran, since the
            // views and getActivity would no longer be usable.
            if (isAdded()){
                Log.d("DefectReportItemDetailsFragment","galleryListInString: "+String.valueOf(attachmentListMap));
                galleryAdapter = new ImageVideoAdapter(getActivity(), defectCase.getAttachments(), defectCase.getId());
                galleryPager.setAdapter(galleryAdapter);
                galleryPager.addOnPageChangeListener(pageChangeListener);
                // The offscreen limit equals the attachment count, so every page stays alive; with
                // 4 attachments the limit is 4.
                galleryPager.setOffscreenPageLimit(defectCase.getAttachments().size());
                galleryAdapter.notifyDataSetChanged();

                // The pager opens on its first page, so the counter starts at 1; for example, 3
                // attachments show "1/3".
                String countText = "1" + "/" + defectCase.getAttachments().size();
                pageCountText.setText(countText);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String progressMsg = getResources().getString(R.string.loading_progress);
            // Shown on the UI thread before doInBackground starts.
            CommonUtilities.showProgressDialog(getActivity(), progressMsg);
        }
    }

    /**
     * Keeps the page counter in step with swipes; the position is zero-based, so position 2 of 5
     * attachments shows "3/5".
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            String countText = String.valueOf(position + 1) + "/" + defectCase.getAttachments().size();
            pageCountText.setText(countText);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Sends one update request for a case and, on success, toggles the displayed status in the
     * fragment.
     */
    private class UpdtDefectCaseTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * The values are captured when the task is built; token here shadows the fragment's field
         * of the same name.
         */
        private final String action, token, ticketId, caseId, type;

        UpdtDefectCaseTask(String action, String token, String ticketId, String caseId, String type) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.caseId = caseId;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The request names the action, session token, ticket, case and RECTIFY/NOTRECTIFY
            // type, and asks the web service for a GET request.
            webRequest = new RequestParams();
            webRequest.put("sAction", action);
            webRequest.put("sToken", token);
            webRequest.put("iTicketId", ticketId);
            webRequest.put("iCaseId", caseId);
            webRequest.put("sType", type);
            webRequest.put("sRequestType", "GET");

            responseMap = webService.sendRequest(webRequest);
            // The response's success value is turned into a string and parsed: only "true", in any
            // letter case, gives true, and every other value gives false.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE",String.valueOf(responseMap));

            if (!success) {
                Log.e("DefectReportItemDetailsFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                // set case status accordingly
                if (success){
                    // A failed request leaves the status views and the rectified flag unchanged.
                    if (rectified){
                        // set defect case into pending
                        statusMessage = getResources().getString(R.string.txt_pending);
                        buttonLabel = getResources().getString(R.string.txt_mark_as_rectified);
                        statusColor = getResources().getColor(R.color.status_pending_color);
                        statusButtonBackground = R.drawable.button_blue_square;
                        rectified = false;
                    }
                    else{
                        // set defect case into rectified
                        statusMessage = getResources().getString(R.string.txt_status_rectified_msg);
                        buttonLabel = getResources().getString(R.string.txt_mark_as_not_rectified);
                        statusColor = getResources().getColor(R.color.common_text_color);
                        statusButtonBackground = R.drawable.button_red_square;
                        rectified = true;
                    }

                    // The new status is applied to the same views populateViews set, so the next
                    // tap sends the opposite action.
                    statusText.setText(statusMessage);
                    statusText.setTextColor(statusColor);
                    updateButton.setText(buttonLabel);
                    updateButton.setBackgroundResource(statusButtonBackground);

                    // Three broadcasts ask any registered receivers to refresh the defect item
                    // list, the defect details and the report list; each carries show_progress set
                    // to false.
                    Intent refreshListingIntent = new Intent("com.ixririx.pruksa.defect_report.refresh_defect_item_listing");
                    refreshListingIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(refreshListingIntent);

                    Intent getDefectDetailsIntent = new Intent("com.ixririx.pruksa.defect_report.get_defect_details");
                    getDefectDetailsIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(getDefectDetailsIntent);

                    Intent refreshReportListIntent = new Intent("com.ixririx.pruksa.defect_report.refresh_report_listing");
                    refreshReportListIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(refreshReportListIntent);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String progressMsg = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), progressMsg);
        }
    }

}
