/*
 * Shows one facility's details, taken from the fragment's argument Bundle: hours, closing day,
 * contact, maintenance, deposit, a photo gallery and a linked or downloadable document. onCreate
 * reads the session values and the arguments into fields. onCreateView then runs bindViews, which
 * fills the views, and setListeners, which wires the buttons, before toggling the gallery twice so
 * the photos start loading. Calls and downloads each pass through a runtime-permission flow:
 * request codes 100 and 102 return to onRequestPermissionsResult, and 101 and 103 return from the
 * settings screen to onActivityResult; both lead to handleAction. A shared Handler polls
 * DownloadManager until the download ends, then openFile opens the file through a FileProvider
 * content URI.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.adapter.SlidingImageAdapter;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Almost every field is filled in onCreate and read later by bindViews and the listeners, so
 * onCreate must run before onCreateView. The preview dialog keeps its pager state in the fields
 * declared near the end of the class.
 */
public class FacilityBookingDetailsFragment extends Fragment {
    /**
     * Also sent as the "fragment_from" argument and used as the back-stack name when the booking
     * screen is opened.
     */
    private String tag = "FacilityBookingDetailsFragment";
    private ImageButton backButton, toolbarIcon;
    private ImageView mainPhoto;
    private ImageView photoView1, photoView2, photoView3, photoView4, photoView5, photoView6;
    /**
     * Holds one entry per photo slot that has a usable URL, in slot order. Entries start as null
     * placeholders and are replaced with the views' current bitmaps each time a preview opens.
     * Created in onCreate.
     */
    private ArrayList<Bitmap> loadedBitmaps;
    /** The photo slots behind loadedBitmaps, in the same order. */
    private ArrayList<ImageView> loadedViews = new ArrayList<ImageView>();
    /**
     * True while the photo panel is shown instead of the booking details; the gallery button flips
     * it.
     */
    Boolean photoMode = false;

    private ProgressBar mainProgressBar;
    private ProgressBar photoProgress1, photoProgress2, photoProgress3, photoProgress4, photoProgress5, photoProgress6;

    private ImageButton callButton, emailButton, calendarButton, galleryButton;
    private Button viewButton, downloadButton, bookButton;
    private TextView descriptionText, operationHoursText, breakHoursText, closedOnText, personInChargeText,
            maintenanceInProgressText, advanceBookingText, depositText, remarksText, maintenanceHoursText;
    private ScrollView bookingDetailsScroll, photoDetailsScroll;
    private LinearLayout photoLayout1, photoLayout2, progressLayout1, progressLayout2, maintenanceHoursLayout;
    private String facilitiesAction = "getFacilities";
    private SessionManager sessionManager;
    RequestParams requestParams = new RequestParams();
    ImageLoader appHelper = ImageLoader.getInstance();
    ArrayList<HashMap<String, Object>> facilityList = new ArrayList<>();
    private SendPushNotification pushNotification;
    /**
     * Filled from the session's user details in onCreate.
     */
    private String token = "", userId = "", userType = "", companyId, condoId;
    /**
     * All of these are strings copied from the arguments. Many checks below treat the literal text
     * "null", as well as an empty string, as a missing value.
     */
    private String facilityId, facilityType, facilityName, description, openTime, closeTime, breakStart, breakEnd, closeDay, personName,
            email, contact, totalCourt, enableBooking, allowToBook, deposit, advanceBookingDay, autoApproval, remark, iconUrl, maintenance,
            maintenanceStart, maintenanceEnd, photoUrl1, photoUrl2, photoUrl3, photoUrl4, photoUrl5, documentType, document;
    /**
     * Stores, per permission name, whether a request has been made before.
     * shouldShowRequestPermissionRationale returns false both before the first request and after a
     * permanent denial, and this flag tells the two cases apart.
     */
    private SharedPreferences permissionPrefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.ixririx.pruksa.R.layout.fragment_facility_booking_details, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View myToolbar = view.findViewById(com.ixririx.pruksa.R.id.common_toolbar);
        backButton = (ImageButton) myToolbar.findViewById(com.ixririx.pruksa.R.id.toolbar_back_btn);
        backButton.setBackgroundResource(com.ixririx.pruksa.R.drawable.icon_action_navigation_previous_item);
        toolbarIcon = (ImageButton) myToolbar.findViewById(com.ixririx.pruksa.R.id.toolbar_icon);

        TextView title = (TextView) myToolbar.findViewById(com.ixririx.pruksa.R.id.toolbar_title);
        // facilityName is already set here because onCreate runs before onCreateView.
        title.setText(CommonString.getLocalizedFacilityName(getActivity(), facilityName));

        // bindViews must come first, because setListeners attaches listeners to the fields it
        // assigns.
        bindViews(view);
        setListeners();

        // Toggle the gallery on and off once so the photos are loaded up front
        galleryButton.callOnClick();
        // The second call clears both photo lists and returns to the details panel with photoMode
        // false. Nothing here cancels the downloads the first call started.
        galleryButton.callOnClick();
        // From here on, gallery taps show the "no photo" and "tap again" toasts.
        firstLoad = false;
        noBookingText = (TextView) view.findViewById(com.ixririx.pruksa.R.id.tv_no_booking);
        return view;
    }

    /**
     * Looks up every view, then fills each one from the facility fields. Only the gallery and
     * preview listeners in setListeners fill the photo slots.
     */
    private void bindViews(View v) {
        mainPhoto =  v.findViewById(com.ixririx.pruksa.R.id.img_photo);
        photoView1 = (ImageView) v.findViewById(com.ixririx.pruksa.R.id.img_photo1);
        photoView2 = (ImageView) v.findViewById(com.ixririx.pruksa.R.id.img_photo2);
        photoView3 = (ImageView) v.findViewById(com.ixririx.pruksa.R.id.img_photo3);
        photoView4 = (ImageView) v.findViewById(com.ixririx.pruksa.R.id.img_photo4);
        photoView5 = (ImageView) v.findViewById(com.ixririx.pruksa.R.id.img_photo5);
        photoView6 = (ImageView) v.findViewById(com.ixririx.pruksa.R.id.img_photo6);

        mainProgressBar =  v.findViewById(com.ixririx.pruksa.R.id.pBar);
        photoProgress1 = (ProgressBar) v.findViewById(com.ixririx.pruksa.R.id.pb_photo1);
        photoProgress2 = (ProgressBar) v.findViewById(com.ixririx.pruksa.R.id.pb_photo2);
        photoProgress3 = (ProgressBar) v.findViewById(com.ixririx.pruksa.R.id.pb_photo3);
        photoProgress4 = (ProgressBar) v.findViewById(com.ixririx.pruksa.R.id.pb_photo4);
        photoProgress5 = (ProgressBar) v.findViewById(com.ixririx.pruksa.R.id.pb_photo5);
        photoProgress6 = (ProgressBar) v.findViewById(com.ixririx.pruksa.R.id.pb_photo6);

        callButton = v.findViewById(com.ixririx.pruksa.R.id.img_call);
        emailButton = v.findViewById(com.ixririx.pruksa.R.id.img_email);
        calendarButton = v.findViewById(com.ixririx.pruksa.R.id.img_calender);
        galleryButton = v.findViewById(com.ixririx.pruksa.R.id.img_gallery);
        viewButton = (Button) v.findViewById(com.ixririx.pruksa.R.id.btn_view);
        downloadButton = (Button) v.findViewById(com.ixririx.pruksa.R.id.btn_download);
        bookButton = (Button) v.findViewById(com.ixririx.pruksa.R.id.btn_book);

        descriptionText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_description);
        operationHoursText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_operation_hours);
        breakHoursText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_break_hours);
        closedOnText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_closed_on);
        personInChargeText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_person_in_charge);
        maintenanceInProgressText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_maintenance_in_progress);
        advanceBookingText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_advance_booking_period);
        depositText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_deposit_refundable);
        remarksText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_special_remarks);

        bookingDetailsScroll = (ScrollView) v.findViewById(com.ixririx.pruksa.R.id.sv_booking_details);
        photoDetailsScroll = (ScrollView) v.findViewById(com.ixririx.pruksa.R.id.sv_photo_details);
        photoLayout1 = (LinearLayout) v.findViewById(com.ixririx.pruksa.R.id.photoLayout1);
        photoLayout2 = (LinearLayout) v.findViewById(com.ixririx.pruksa.R.id.photoLayout2);
        progressLayout1 = (LinearLayout) v.findViewById(com.ixririx.pruksa.R.id.progresslayout1);
        progressLayout2 = (LinearLayout) v.findViewById(com.ixririx.pruksa.R.id.progresslayout2);
        maintenanceHoursLayout = (LinearLayout) v.findViewById(com.ixririx.pruksa.R.id.ll_maintenancehours);
        maintenanceHoursText = (TextView) v.findViewById(com.ixririx.pruksa.R.id.tv_maintenance_hours);

        // This dialog is dismissed by the delayed runnable at the end of this method after a fixed
        // second, whatever the icon download is doing.
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(com.ixririx.pruksa.R.string.loading_progress));
        String advDay = "";
        // advanceBookingDay must hold an integer string, because parseInt throws
        // NumberFormatException otherwise. Examples: "3" gives "3" plus the plural day string, "1"
        // gives "1" plus the singular string, and "0" or a negative number gives "-".
        int advanceDays = Integer.parseInt(advanceBookingDay);
        if (advanceDays > 1) {
            advDay = advanceDays + " " + getResources().getString(com.ixririx.pruksa.R.string.txt_days);
        }
        else if(advanceDays == 1){
            advDay = advanceDays + " " + getResources().getString(com.ixririx.pruksa.R.string.txt_day);
        }
        else{
            advDay = "-";
        }

        // "-" is shown as it is, and each three-letter code maps to a localized "every weekday"
        // string, so "WED" becomes txt_every_wednesday. Any other value leaves the text empty.
        String closeDayValue = "";
        if (closeDay.equals("-")) {
            closeDayValue = closeDay;
        } else if (closeDay.equals("MON")) {
            closeDayValue = getResources().getString(com.ixririx.pruksa.R.string.txt_every_monday);
        } else if (closeDay.equals("TUE")) {
            closeDayValue = getResources().getString(com.ixririx.pruksa.R.string.txt_every_tuesday);
        } else if (closeDay.equals("WED")) {
            closeDayValue = getResources().getString(com.ixririx.pruksa.R.string.txt_every_wednesday);
        } else if (closeDay.equals("THU")) {
            closeDayValue = getResources().getString(com.ixririx.pruksa.R.string.txt_every_thursday);
        } else if (closeDay.equals("FRI")) {
            closeDayValue = getResources().getString(com.ixririx.pruksa.R.string.txt_every_friday);
        } else if (closeDay.equals("SAT")) {
            closeDayValue = getResources().getString(com.ixririx.pruksa.R.string.txt_every_saturday);
        } else if (closeDay.equals("SUN")) {
            closeDayValue = getResources().getString(com.ixririx.pruksa.R.string.txt_every_sunday);
        }

        // Only a URL whose text is not "null", not blank and contains ".jpg" is downloaded. A URL
        // ending in ".png", for example, falls through to the built-in icon for the facility type.
        if (!iconUrl.equals("null") && !iconUrl.trim().equals("") && iconUrl != null && iconUrl.contains(".jpg")) {
            new DownloadProfilePhoto(iconUrl, "", mainProgressBar, mainPhoto).execute();
        } else {
            // The spinner shows for one second and the photo stays hidden, then the handler below
            // swaps them so the built-in icon appears.
            mainProgressBar.setVisibility(View.VISIBLE);
            mainPhoto.setVisibility(View.GONE);
            // A type that matches no case leaves mainPhoto with the image the layout gave it.
            if (!facilityType.equals("null") && !facilityType.equals("")) {
                switch (facilityType) {
                    case "BADMINTON":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_badminton);
                        break;
                    case "SQUASH":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_squash);
                        break;
                    case "TENNIS":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_tennis);
                        break;
                    case "BASKETBALL":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_basketball);
                        break;
                    case "SWIMMING_POOL":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_pool);
                        break;
                    case "SAUNAS":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_sauna);
                        break;
                    case "GYM":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_gymroom);
                        break;
                    case "YOGA_ROOM":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_yoga);
                        break;
                    case "CHILD_PLAYGROUND":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_playground);
                        break;
                    case "BARBEQUE_PIT":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_bbqpit);
                        break;
                    case "LAUNDRY_SERVICE":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_laundry);
                        break;
                    case "OTHER":
                        mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_facility);
                        break;
                }
            } else {
                mainPhoto.setImageResource(com.ixririx.pruksa.R.drawable.icn_facility);
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mainProgressBar.setVisibility(View.GONE);
                    mainPhoto.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }

        // FILE shows the download button, LINK shows the view button, and "null" or empty hides
        // both. Any other documentType, or an enableBooking value other than Y or N, leaves the
        // buttons as the layout set them.
        if (enableBooking.equalsIgnoreCase("Y")) {
            if (documentType.equals("FILE")) {
                downloadButton.setVisibility(View.VISIBLE);
                viewButton.setVisibility(View.GONE);
            } else if (documentType.equals("null") || documentType.equals("")) {
                downloadButton.setVisibility(View.GONE);
                viewButton.setVisibility(View.GONE);
            } else if (documentType.equals("LINK")) {
                downloadButton.setVisibility(View.GONE);
                viewButton.setVisibility(View.VISIBLE);
            }
        } else if (enableBooking.equalsIgnoreCase("N")) {
            downloadButton.setVisibility(View.GONE);
            viewButton.setVisibility(View.GONE);
        }

        // The book button appears only when both enableBooking and allowToBook are "Y", compared
        // without regard to case.
        if (enableBooking.equalsIgnoreCase("Y")) {
            if (allowToBook.equalsIgnoreCase("Y")) {
                bookButton.setVisibility(View.VISIBLE);
            } else {
                bookButton.setVisibility(View.GONE);
            }
        } else if (enableBooking.equalsIgnoreCase("N")) {
            bookButton.setVisibility(View.GONE);
        }

        // With no contact number, the call button is disabled and dimmed to half opacity so it
        // still shows but cannot be tapped.
        if (contact.equals(null) || contact.equals("null") || contact.equals("")) {
            callButton.setEnabled(false);
            callButton.setAlpha(0.5f);
        }
        if (email.equals(null) || email.equals("null") || email.equals("")) {
            emailButton.setEnabled(false);
            emailButton.setAlpha(0.5f);
        }
        // The calendar button is dimmed when enableBooking is empty, "null", or exactly uppercase
        // "N".
        if (enableBooking.equals(null) || enableBooking.equals("null") || enableBooking.equals("")) {
            calendarButton.setEnabled(false);
            calendarButton.setAlpha(0.5f);
        } else {
            if (enableBooking.equals("N")) {
                calendarButton.setEnabled(false);
                calendarButton.setAlpha(0.5f);
            }
        }

        // If maintenance is "Y", the hours row shows uppercased times: "9:00 am" and "11:00 am"
        // become "9:00 AM - 11:00 AM", and the in-progress text becomes the localized "yes".
        // Otherwise it stays "-".
        String maintenanceInProgress = "-";
        if (maintenance.equals("Y")) {
            maintenanceHoursLayout.setVisibility(View.VISIBLE);
            maintenanceHoursText.setText(maintenanceStart.toUpperCase(Locale.ENGLISH) + " - " + maintenanceEnd.toUpperCase(Locale.ENGLISH));
            maintenanceInProgress = getResources().getString(com.ixririx.pruksa.R.string.txt_action_yes);
        }
        descriptionText.setText(CommonString.getLocalizedFacilityName(getActivity(), description));
        // Times "8:00 am" and "10:00 pm" become "8:00 AM- 10:00 PM". This row's separator has no
        // leading space.
        if (openTime.equals(null) || openTime.equals("null") || closeTime.equals(null) || closeTime.equals("null")) {
            operationHoursText.setText("-");
        } else {
            operationHoursText.setText(openTime.toUpperCase(Locale.ENGLISH) + "- " + closeTime.toUpperCase(Locale.ENGLISH));
        }
        // A dash appears if either end of the break is empty or already "-".
        if (breakStart.equals("") || breakEnd.equals("") || breakStart.equals("-") || breakEnd.equals("-")) {
            breakHoursText.setText("-");
        } else {
            breakHoursText.setText(breakStart.toUpperCase(Locale.ENGLISH) + " - " + breakEnd.toUpperCase(Locale.ENGLISH));
        }
        closedOnText.setText(closeDayValue);
        personInChargeText.setText(personName);
        maintenanceInProgressText.setText(maintenanceInProgress);
        advanceBookingText.setText(advDay);
        depositText.setText(deposit);
        remarksText.setText(remark);

        // Starts on the details panel, and the double gallery toggle in onCreateView leaves it
        // this way.
        bookingDetailsScroll.setVisibility(View.VISIBLE);
        photoDetailsScroll.setVisibility(View.GONE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                CommonUtilities.dismissProgressDialog();
            }
        }, 1000);
    }

    /**
     * index is the photo slot, 0 to 4. A tap on img passes the photo's place in loadedBitmaps.
     */
    public void loadPhoto(String photoUrl, final ProgressBar progresBar, final ImageView img, final int index) {
        // A usable URL is any text other than "null" or blank.
        if (!photoUrl.equals("null") && !photoUrl.trim().equals("") && photoUrl != null) {
            new DownloadProfilePhoto(photoUrl, "", progresBar, img).execute();

            // The photo is still downloading here; its bitmap is taken from img when the preview opens.
            Bitmap bitmap = null;
            // The null placeholder keeps loadedBitmaps the same length as loadedViews, so
            // showImagePreview can set each position by index.
            loadedBitmaps.add(bitmap);
            loadedViews.add(img);
            bindPhotoClick(img, loadedBitmaps.size() - 1);

        } else {
            // INVISIBLE keeps the empty slot's space in the row. The spinner is removed fully
            // after one second.
            progresBar.setVisibility(View.INVISIBLE);
            img.setVisibility(View.INVISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    progresBar.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    /**
     * The index is captured as final so each slot's listener opens the preview at its own
     * position. Calling this again on the same view replaces the listener from an earlier gallery
     * open.
     */
    private void bindPhotoClick(ImageView img, final int index){
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePreview(index);
            }
        });
    }

    /**
     * Relies on bindViews having assigned every button and view first.
     */
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment off the back stack and keeps the activity's action bar
                // hidden.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call goes through the permission checks in dialPhone rather than starting
                // directly.
                dialPhone(contact);
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String TXT_NO_EMAIL = getResources().getString(com.ixririx.pruksa.R.string.txt_no_email);
                String[] recipient = {email};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that send email. The single
                // recipient is the facility's email.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);

                try {
                    startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(com.ixririx.pruksa.R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), TXT_NO_EMAIL, Toast.LENGTH_SHORT).show();
                }
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Each tap toggles between the photo panel and the details panel, and the photo lists are
        // rebuilt every time the panel opens.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing before either branch means each open refills the lists from scratch.
                // Without this, a second open would append duplicates and shift the indexes the
                // slot listeners capture.
                loadedBitmaps.clear();
                loadedViews.clear();
                previewBitmaps.clear();
                if (!photoMode) {
                    // Only five photo URLs exist, so the sixth slot is always hidden.
                    photoView6.setVisibility(View.INVISIBLE);
                    photoProgress6.setVisibility(View.INVISIBLE);
                    // If at least one of the five URLs is usable, the spinner rows show first. If
                    // none is, every row is hidden and, after the first load, a "no photo" toast
                    // appears.
                    if ((!photoUrl1.equals("null") && !photoUrl1.trim().equals("") && photoUrl1 != null) ||
                            (!photoUrl2.equals("null") && !photoUrl2.trim().equals("") && photoUrl2 != null) ||
                            (!photoUrl3.equals("null") && !photoUrl3.trim().equals("") && photoUrl3 != null) ||
                            (!photoUrl4.equals("null") && !photoUrl4.trim().equals("") && photoUrl4 != null) ||
                            (!photoUrl5.equals("null") && !photoUrl5.trim().equals("") && photoUrl5 != null)) {
                        progressLayout1.setVisibility(View.VISIBLE);
                        progressLayout2.setVisibility(View.VISIBLE);
                        photoLayout1.setVisibility(View.GONE);
                        photoLayout2.setVisibility(View.GONE);

                        // The calls run in slot order so list order matches slot order, which the
                        // preview's next and previous paging relies on.
                        loadPhoto(photoUrl1, photoProgress1, photoView1,0);
                        loadPhoto(photoUrl2, photoProgress2, photoView2,1);
                        loadPhoto(photoUrl3, photoProgress3, photoView3,2);
                        loadPhoto(photoUrl4, photoProgress4, photoView4,3);
                        loadPhoto(photoUrl5, photoProgress5, photoView5,4);

                        // The photo rows replace the spinner rows after a fixed second, not when
                        // the downloads finish.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                progressLayout1.setVisibility(View.GONE);
                                progressLayout2.setVisibility(View.GONE);
                                photoLayout1.setVisibility(View.VISIBLE);
                                photoLayout2.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    } else {
                        progressLayout1.setVisibility(View.GONE);
                        progressLayout2.setVisibility(View.GONE);
                        photoLayout1.setVisibility(View.GONE);
                        photoLayout2.setVisibility(View.GONE);
                        if (!firstLoad) {
                            Toast.makeText(getActivity(), getResources().getString(com.ixririx.pruksa.R.string.txt_no_photo_found), Toast.LENGTH_SHORT).show();
                        }

                    }
                    // Photo mode is entered even when no photo exists, so the next tap returns to
                    // the details.
                    photoDetailsScroll.setVisibility(View.VISIBLE);
                    bookingDetailsScroll.setVisibility(View.GONE);
                    photoMode = true;
                    if(!firstLoad) {
                        Toast.makeText(getActivity(), getResources().getString(com.ixririx.pruksa.R.string.txt_tap_again_to_back), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Closing only swaps the panels back. The lists were already cleared above,
                    // and the next open refills them.
                    photoMode = false;
                    photoDetailsScroll.setVisibility(View.GONE);
                    bookingDetailsScroll.setVisibility(View.VISIBLE);
                }
            }
        });

        mainPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast needs the current drawable to be a BitmapDrawable, which is the case
                // for a downloaded photo or a bitmap icon resource.
                Bitmap imageBitmap = ((BitmapDrawable)mainPhoto.getDrawable()).getBitmap();
                // A translucent, title-less dialog shows the image full screen. A back press or a
                // touch outside closes it, as does the close button.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(com.ixririx.pruksa.R.layout.dialog_image_preview);

                Button btnClose = dialog.findViewById(com.ixririx.pruksa.R.id.btnIvClose);
                ImageView ivPreview = dialog.findViewById(com.ixririx.pruksa.R.id.iv_preview_image);
                ivPreview.setImageBitmap(imageBitmap);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // In the LINK case, document holds the address, which is handed to whatever app
                // handles browsable links.
                i.setData(Uri.parse(document));
                startActivity(i);
            }
        });

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the facility's booking rules to the booking screen. facilityId must be a
                // numeric string, because parseInt throws otherwise.
                android.support.v4.app.Fragment nextFrag = new FacilityBookingFragment();
                android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("fragment_from", tag);
                args.putString("name", facilityName);
                args.putInt("id", Integer.parseInt(facilityId));
                args.putString("type", facilityType);
                args.putString("closeday", closeDay);
                args.putString("advancbookingday", advanceBookingDay);
                args.putString("autoapproval", autoApproval);
                nextFrag.setArguments(args);
                FragmentTransaction fr = fm.beginTransaction();
                // Hiding this fragment rather than replacing it keeps its views and state.
                // addToBackStack means a back press removes the booking screen and shows this one
                // again.
                fr.hide(FacilityBookingDetailsFragment.this);
                fr.add(com.ixririx.pruksa.R.id.frame_container, nextFrag);
                fr.addToBackStack(tag);
                fr.commit();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The download continues in handleAction once storage permission is confirmed,
               // either now or after a permission result.
               requestStoragePermission();
            }
        });
    }

    /**
     * Calls straight away only when both CALL_PHONE and READ_PHONE_STATE are granted. Otherwise it
     * explains and re-requests if the system would show a rationale, sends the user to app
     * settings if a request was made before, or requests for the first time.
     */
    public void dialPhone(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(com.ixririx.pruksa.R.string.txt_action_no_app)));
            // Sets a shared flag in CommonUtilities when a call is started.
            CommonUtilities.phoneCallStarted = true;

        } else {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    || android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-Neighbour make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Request code 100 brings the answer to onRequestPermissionsResult, which
                        // places the call if both permissions are granted.
                        requestPermissions(permissions, 100);
                    }

                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(permissions[0], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow i-Neighbour make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 101 returns to onActivityResult, which checks CALL_PHONE again and
                        // calls if it is now granted.
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                requestPermissions(permissions, 100);
            }
            // Written after every ungranted branch. For example, the first tap finds no rationale
            // and no flag, so it requests and sets the flag. A later permanent denial then finds
            // no rationale but the flag set, and offers the settings screen.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // Only CALL_PHONE is checked here, the first entry of permissions.
                handleAction(contact, "phone");
            }
        } else if (requestCode == 103) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                handleAction("", "storage");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // allgranted ends true only if every entry is granted. For example, [GRANTED, DENIED]
            // gives false, and an empty array from a cancelled request also leaves it false.
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }
            if (allgranted) {
                handleAction(contact, "phone");
            } else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) ||
                    android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_allow_ineighbour_access_contacts));
                title.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("Allow i-Neighbour make call and get contacts.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // This re-request asks for CALL_PHONE alone, so the next result under code
                        // 100 holds one entry.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                    }

                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // Without a rationale the denial is permanent, so only a toast is shown.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {
            // Only the first entry is checked, because each storage request asks for
            // WRITE_EXTERNAL_STORAGE alone.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleAction("", "storage");
            } else {
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }

                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the same pattern as dialPhone for WRITE_EXTERNAL_STORAGE: grant leads to download, a
     * rationale leads to an explanation dialog, and a recorded earlier request leads to the
     * settings screen. Request codes are 102 and 103.
     */
    public void requestStoragePermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            handleAction("", "storage");
            // Sets a shared flag in CommonUtilities before returning.
            CommonUtilities.popupShownFlag = true;
        } else {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }

                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // With no earlier request recorded, the system dialog can still appear, so the
                // code asks directly.
                if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(com.ixririx.pruksa.R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
            // Recorded after any ungranted branch so the next refusal without a rationale is
            // treated as permanent.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A private preferences file that holds the "already requested" flags, keyed by permission
        // name.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        pushNotification = new SendPushNotification();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> pref = sessionManager.getUserDetails();
        token = pref.get("token");
        userType = pref.get("usertype");
        userId = pref.get("userid");
        condoId = pref.get("condoid");
        companyId = pref.get("companyid");
        Bundle bundle = this.getArguments();
        // bindViews and the listeners read these fields, so the caller must supply the arguments
        // before this fragment is added.
        if (bundle != null) {
            facilityId = bundle.getString("id");
            facilityType = bundle.getString("type");
            facilityName = bundle.getString("name");
            description = bundle.getString("description");
            openTime = bundle.getString("opentime");
            closeTime = bundle.getString("closeTime");
            breakStart = bundle.getString("breakstart");
            breakEnd = bundle.getString("breakend");
            closeDay = bundle.getString("closeday");
            personName = bundle.getString("personname");
            email = bundle.getString("email");
            contact = bundle.getString("contact");
            totalCourt = bundle.getString("totalcourt");
            enableBooking = bundle.getString("enablebooking");
            allowToBook = bundle.getString("allowToBook");
            deposit = bundle.getString("deposit");
            advanceBookingDay = bundle.getString("advancbookingday");
            autoApproval = bundle.getString("autoapproval");
            remark = bundle.getString("Remark");
            maintenance = bundle.getString("Maintenence");
            maintenanceStart = bundle.getString("MaintenenceStart");
            maintenanceEnd = bundle.getString("MaintenenceEnd");
            iconUrl = bundle.getString("urlicon");
            documentType = bundle.getString("documenttype");
            document = bundle.getString("document");
            photoUrl1 = bundle.getString("photo1");
            photoUrl2 = bundle.getString("photo2");
            photoUrl3 = bundle.getString("photo3");
            photoUrl4 = bundle.getString("photo4");
            photoUrl5 = bundle.getString("photo5");
            Log.d(tag, "bundle: " + bundle);

        }
        // The lists are created here, before onCreateView, because the double gallery toggle there
        // clears and fills them.
        loadedBitmaps = new ArrayList<Bitmap>();
        previewBitmaps =  new ArrayList<Bitmap>();
        loadedBitmaps.clear();
        previewBitmaps.clear();
    }

    /**
     * Rebuilds the preview list from the slots' current images, pads it so paging wraps around,
     * and shows it in a ViewPager dialog opened at the tapped photo.
     */
    private void showImagePreview(int index) {
        previewBitmaps.clear();
        // Each slot's image is read as it shows now: its downloaded photo, or its default image
        // while the download runs or when it failed.
        for (int a = 0; a < loadedViews.size(); a++) {
            // The cast needs each slot's drawable to be a BitmapDrawable.
            loadedBitmaps.set(a, ((BitmapDrawable) loadedViews.get(a).getDrawable()).getBitmap());
        }
        for(int a = 0; a < loadedBitmaps.size(); a++){
            previewBitmaps.add(loadedBitmaps.get(a));
        }

        // Pad both ends with the opposite end's image so the pager can loop around
        Bitmap firstIndexBitmap = previewBitmaps.get(0);
        Bitmap lastIndexBitmap = previewBitmaps.get(previewBitmaps.size() - 1);
        int position = 0;
        if(previewBitmaps.size() == 1){
            position = 0;
        }
        else{
            previewBitmaps.add(0, lastIndexBitmap);
            previewBitmaps.add(firstIndexBitmap);
            position = index+1;
        }

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(com.ixririx.pruksa.R.layout.dialog_image_preview_2);

        Button btnClose = dialog.findViewById(com.ixririx.pruksa.R.id.btnIvClose);
        indicatorText = dialog.findViewById(com.ixririx.pruksa.R.id.tvIndicator);
        viewPager = dialog.findViewById(com.ixririx.pruksa.R.id.pager);
        viewPager.setAdapter(new SlidingImageAdapter(getContext(), previewBitmaps, dialog));
        // false jumps to the start page without animation.
        viewPager.setCurrentItem(position, false);
        String descrpn = "";
        int finalIndex = 0;
        // One photo shows "1 / 1". Otherwise the total leaves out the two copies: with [C, A, B,
        // C, A], the count is 5, so the total is 3, and opening at position 2 shows "2 / 3".
        if(viewPager.getAdapter().getCount() == 1){
            finalIndex = viewPager.getAdapter().getCount();
            descrpn = " / " + Integer.toString(finalIndex);
            indicatorText.setText(Integer.toString(finalIndex) + descrpn);
        }
        else {
            finalIndex = viewPager.getAdapter().getCount() - 2;
            descrpn = " / " + Integer.toString(finalIndex);
            indicatorText.setText(Integer.toString(position) + descrpn);
        }
        // Copies the values into locals so the anonymous listener below can capture them.
        String finalDescrpn = descrpn;
        int finalFinalIndex = finalIndex;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Landing on the last page, a copy of the first photo, marks a jump to page 1.
                // Landing on page 0, a copy of the last photo, marks a jump to page count minus 2.
                // With count 5, page 4 leads to 1 and page 0 leads to 3.
                if (position == viewPager.getAdapter().getCount() - 1) {
                    wrapPending = true;
                    wrapPage = 1;
                }
                else if (position == 0) {
                    wrapPending = true;
                    wrapPage = viewPager.getAdapter().getCount() - 2;
                }
                else{
                    wrapPending = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The jump waits until scrolling is idle, so the swipe finishes on the copy before
                // the unanimated move to the real page that shows the same bitmap.
                if (state == ViewPager.SCROLL_STATE_IDLE && wrapPending) {
                    viewPager.setCurrentItem(wrapPage, false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The padding pages show the number of the photo they copy. With count 5, page 4
                // shows "1 / 3", page 0 shows "3 / 3" and page 2 shows "2 / 3".
                pageIndex = position;
                int finalDisplayImageIndex = viewPager.getAdapter().getCount() - 1;
                if(pageIndex == finalDisplayImageIndex){
                    indicatorText.setText(Integer.toString(1) + finalDescrpn);
                }
                else {
                    if (pageIndex == 0) {
                        indicatorText.setText(Integer.toString(finalFinalIndex) + finalDescrpn);
                    } else {
                        indicatorText.setText(Integer.toString(pageIndex) + finalDescrpn);
                    }
                }
            }

        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending download poll so it does not run after this fragment is destroyed.
        handler.removeCallbacks(downloadCheckRunnable);
        previewBitmaps.clear();
        loadedBitmaps.clear();
    }

    /**
     * A non-empty number with type "phone" starts a call, and an empty action with type "storage"
     * fetches or opens the document. Any other pair does nothing.
     */
    private void handleAction(String action, String type) {
        if (!action.equalsIgnoreCase("") && type.equalsIgnoreCase("phone")) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + action));
            startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(com.ixririx.pruksa.R.string.txt_action_no_app)));
            CommonUtilities.phoneCallStarted = true;
        }
        else if(action.equalsIgnoreCase("") && type.equalsIgnoreCase("storage")){
            String Document = document;
            // The file name is the text after the last "/", so ".../files/rules.pdf" gives
            // "rules.pdf".
            String docName = Document.substring(Document.lastIndexOf("/") + 1);
            String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + docName;
            File downloadFile = new File(fileName);
            // A file already in Downloads under that name is opened directly, with the extension
            // taken after the last ".", such as "pdf".
            if (downloadFile.exists()) {
                String extension = Document.substring(Document.lastIndexOf(".") + 1);
                openFile(downloadFile, extension);
            } else {
                try {
                    // The dialog is shown on the calling thread before the worker starts, and the
                    // poll dismisses it.
                    ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                            getActivity().getResources().getString(com.ixririx.pruksa.R.string.txt_title_downloading),
                            getActivity().getResources().getString(com.ixririx.pruksa.R.string.txt_document_downloading), true);
                    // Enqueueing runs on a worker thread.
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                // Makes sure the public Downloads folder exists before the request
                                // names it as the destination.
                                outputDir.mkdirs();

                                DownloadManager manager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                                // Spaces are percent-encoded because the string is parsed as a
                                // URI. Its last path segment is used as the title and the file
                                // name.
                                Uri modifiedUri = Uri.parse(Document.replace(" ", "%20"));
                                DownloadManager.Request request = new DownloadManager.Request(modifiedUri);
                                request.setTitle(docName)
                                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, docName)
                                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // The returned id is the filter each poll uses to find this
                                // download.
                                final long downloadId = manager.enqueue(request);
                                // Poll the download status every second until it finishes
                                downloadCheckRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        DownloadManager.Query q = new DownloadManager.Query();
                                        q.setFilterById(downloadId);
                                        // The filter includes all five statuses, so it matches
                                        // this download in any state.
                                        q.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);
                                        Cursor c = manager.query(q);
                                        // No row means the download no longer exists, so the
                                        // dialog closes and polling stops.
                                        if (c.moveToFirst()) {
                                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                            switch (status) {
                                                case DownloadManager.STATUS_PAUSED:
                                                case DownloadManager.STATUS_PENDING:
                                                case DownloadManager.STATUS_RUNNING:
                                                    // Re-posts itself every second while the download
                                                    // waits or runs.
                                                    handler.postDelayed(this,1000);
                                                    break;
                                                case DownloadManager.STATUS_SUCCESSFUL:
                                                    // downloadFile points at the same Downloads path the
                                                    // request saved to under docName.
                                                    openFile(downloadFile, document.substring(document.lastIndexOf(".") + 1));
                                                    // fall through to close the dialog
                                                case DownloadManager.STATUS_FAILED:
                                                    progressDialog.dismiss();
                                                    // Clears any re-post that is still queued.
                                                    handler.removeCallbacks(downloadCheckRunnable);
                                                    break;
                                            }
                                        } else {
                                            progressDialog.dismiss();
                                        }
                                        c.close();
                                    }
                                };
                                // The first status check runs one second after the download is
                                // queued.
                                handler.postDelayed(downloadCheckRunnable, 1000);
                            } catch (Exception e) {
                                // Any failure while the download is being set up is logged and
                                // closes the dialog.
                                Log.e("ERROR", "Error -> " + e.getMessage());
                                progressDialog.dismiss();
                            }
                        }
                    };
                    thread.start();
                } catch (Exception e) {
                    Log.e("ERROR", "Error -> " + e.getMessage());
                }
            }
        }
    }

    /**
     * Shared by the download poll and onDestroy(). Replacing it would stop onDestroy() from cancelling a pending
     * poll.
     */
    Handler handler = new Handler();
    /**
     * Null until a download starts, and replaced by each new download.
     */
    Runnable downloadCheckRunnable = null;
    /**
     * Both permissions are needed for dialPhone to call straight away. The first entry is also the
     * key for the "already requested" flag and the one checked after the settings screen.
     */
    String permissions[] = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * The last page the preview pager selected.
     */
    private int pageIndex = 0;
    private TextView indicatorText, noBookingText;
    private ViewPager viewPager;
    private Boolean firstLoad = true;
    /**
     * wrapPending and wrapPage are set while a page scrolls and read once the pager goes idle.
     */
    private Boolean wrapPending = false;
    private Boolean isPending = false;
    private int wrapPage;
    /**
     * Created in onCreate, rebuilt by every preview, and handed to the pager's adapter.
     */
    private ArrayList<Bitmap> previewBitmaps;

    /**
     * Opens a downloaded file in another app through a FileProvider content URI, with a MIME type
     * chosen from the extension.
     */
    private void openFile(File file, String extension){
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String type = "";
        switch(extension.toLowerCase(Locale.US)){
            case "docx":
                type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                intent.setDataAndType(uri, type);
                break;
            case "doc":
                type = "application/msword";
                intent.setDataAndType(uri, type);
                break;
            case "pdf":
                type = "application/pdf";
                intent.setDataAndType(uri, type);
                break;
            case "xlsx":
                type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                intent.setDataAndType(uri, type);
                break;
            case "xls":
                type = "application/vnd.ms-excel";
                intent.setDataAndType(uri, type);
                break;
            case "pptx":
                type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                intent.setDataAndType(uri, type);
                break;
            case "ppt":
                type = "application/vnd.ms-powerpoint";
                intent.setDataAndType(uri, type);
                break;
            case "txt":
                type = "text/plain";
                intent.setDataAndType(uri, type);
                break;
            case "jpg":
            case "png":
                intent.setDataAndType(uri, "image/*");
                break;
            case "mov":
                type = "video/*";
                intent.setDataAndType(uri, type);
                break;
            default:
                type = "application/*";
                intent.setDataAndType(uri, type);
                break;
        }
        // Without this grant, the viewer app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }
}
