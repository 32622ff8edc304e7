/*
 * Lets the user edit weekly operating hours: each weekday has a checkbox and up to two start–end
 * time rows, filled at start from the OperationHour list passed in the launching intent. Per-day
 * listeners show, clear and swap the rows, and a 12-hour TimePickerDialog writes times into the
 * EditTexts as text such as "9:00 AM". Per-row id strings mark rows that came from existing
 * records, per-row picked flags mark rows the user tapped, and the ids of removed records collect
 * in deletedHours. On save the visible fields are checked first for blanks and then for
 * end-after-start. Only when both checks pass does submitHours build the entry strings and the
 * display list, which finishWithResult returns through setResult before the activity closes.
 */
package com.ixririx.pruksa.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.bean.OperationHour;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps one hard-wired set of views and state per weekday instead of a collection. Any change to
 * how a day behaves must be repeated in bindViews, hideAllRows, populateFromHours, the seven
 * bind…Listeners methods, both validation fan-outs and submitHours.
 */
public class OperationHourEditActivity extends AppCompatActivity {

    /**
     * Records received from the caller under "operationHourList". Only populateFromHours reads
     * them, and nothing writes them back; edits travel back as strings in the result intent
     * instead.
     */
    private ArrayList<OperationHour> operationHours;

    private ImageButton backButton;
    private Button saveButton;

    /**
     * Monday's widgets: the checkbox turns the day on, row 1 and row 2 each hold a start and an
     * end EditText, the trash icon removes row 2, and the add control reveals row 2. Every other
     * day below repeats this shape with its own fields.
     */
    private CheckBox mondayCheckBox;
    private LinearLayout mondayRow1, mondayRow2;
    private EditText mondayStart1, mondayStart2, mondayEnd1, mondayEnd2;
    private ImageView mondayTrash;
    private LinearLayout mondayAdd;

    private CheckBox tuesdayCheckBox;
    private LinearLayout tuesdayRow1, tuesdayRow2;
    private EditText tuesdayStart1, tuesdayStart2, tuesdayEnd1, tuesdayEnd2;
    private ImageView tuesdayTrash;
    private LinearLayout tuesdayAdd;

    private CheckBox wednesdayCheckBox;
    private LinearLayout wednesdayRow1, wednesdayRow2;
    private EditText wednesdayStart1, wednesdayStart2, wednesdayEnd1, wednesdayEnd2;
    private ImageView wednesdayTrash;
    private LinearLayout wednesdayAdd;

    private CheckBox thursdayCheckBox;
    private LinearLayout thursdayRow1, thursdayRow2;
    private EditText thursdayStart1, thursdayStart2, thursdayEnd1, thursdayEnd2;
    private ImageView thursdayTrash;
    private LinearLayout thursdayAdd;

    private CheckBox fridayCheckBox;
    private LinearLayout fridayRow1, fridayRow2;
    private EditText fridayStart1, fridayStart2, fridayEnd1, fridayEnd2;
    private ImageView fridayTrash;
    private LinearLayout fridayAdd;

    private CheckBox saturdayCheckBox;
    private LinearLayout saturdayRow1, saturdayRow2;
    private EditText saturdayStart1, saturdayStart2, saturdayEnd1, saturdayEnd2;
    private ImageView saturdayTrash;
    private LinearLayout saturdayAdd;

    private CheckBox sundayCheckBox;
    private LinearLayout sundayRow1, sundayRow2;
    private EditText sundayStart1, sundayStart2, sundayEnd1, sundayEnd2;
    private ImageView sundayTrash;
    private LinearLayout sundayAdd;

    /**
     * Set to true when either field of Monday row 1 is tapped, since the end field's handler sets
     * this same flag, and never set back to false. submitHours emits a row-1 entry only when it is
     * true, so a loaded row the user never touched produces no entry string.
     */
    private boolean mondayStart1Picked = false;
    /**
     * Id of the record loaded into Monday row 1, or "" when the row holds no loaded record. A
     * non-empty value makes submitHours use buildEntryWithId instead of the day code, and
     * unchecking the day queues it in deletedHours.
     */
    private String mondayId1 = "";
    private boolean mondayStart2Picked = false;
    /**
     * Same role as mondayId1 for row 2. It is also queued for deletion when the trash icon clears
     * row 2, and is then reset to "".
     */
    private String mondayId2 = "";

    private boolean tuesdayStart1Picked = false;
    private String tuesdayId1 = "";
    private boolean tuesdayStart2Picked = false;
    private String tuesdayId2 = "";

    private boolean wednesdayStart1Picked = false;
    private String wednesdayId1 = "";
    private boolean wednesdayStart2Picked = false;
    private String wednesdayId2 = "";

    private boolean thursdayStart1Picked = false;
    private String thursdayId1 = "";
    private boolean thursdayStart2Picked = false;
    private String thursdayId2 = "";

    private boolean fridayStart1Picked = false;
    private String fridayId1 = "";
    private boolean fridayStart2Picked = false;
    private String fridayId2 = "";

    private boolean saturdayStart1Picked = false;
    private String saturdayId1 = "";
    private boolean saturdayStart2Picked = false;
    private String saturdayId2 = "";

    private boolean sundayStart1Picked = false;
    private String sundayId1 = "";
    private boolean sundayStart2Picked = false;
    private String sundayId2 = "";

    /**
     * Kept as a field so the OK button's listener, created after the dialog, can dismiss the same
     * instance.
     */
    private AlertDialog error_dialog;
    /**
     * Ids of loaded records the user removed, added by clearDayRows and restoreFirstRow. Callers
     * reset the id fields afterwards, so a record's id is not queued twice by the same action.
     * finishWithResult joins the list with commas.
     */
    ArrayList<String> deletedHours = new ArrayList<>();
    /**
     * Rows handed back for display, filled only by submitHours. One entry is added for each
     * visible row of each checked day.
     */
    ArrayList<OperationHour> displayHours = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, because every findViewById call runs against
        // this content view.
        setContentView(R.layout.activity_operation_hour_edit);

        // setStatusBarColor exists only from API 21, so on older devices the status bar keeps its
        // default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Reads the list straight from the extras, so the caller is expected to always supply
        // "operationHourList".
        operationHours = bundle.getParcelableArrayList("operationHourList");

        // Order matters. Views must be bound before they are hidden or filled, and
        // populateFromHours runs before bindListeners so that its setChecked(true) calls fire no
        // checkbox listener.
        bindViews();
        hideAllRows();
        populateFromHours();
        bindListeners();
    }

    /**
     * Resolves every widget once by id. All later methods use these fields directly, so this must
     * run before anything else touches the views.
     */
    private void bindViews() {
        // The only back control. Its click handler finishes the activity without setting a result.
        backButton = (ImageButton) findViewById(R.id.img_navigate_back);

        mondayCheckBox = (CheckBox) findViewById(R.id.checkbox_monday);
        mondayRow1 = (LinearLayout) findViewById(R.id.monday_time_1);
        mondayStart1 = (EditText) findViewById(R.id.edt_monday_start_time_1);
        mondayEnd1 = (EditText) findViewById(R.id.edt_monday_end_time_1);
        mondayAdd = (LinearLayout) findViewById(R.id.monday_add);
        mondayRow2 = (LinearLayout) findViewById(R.id.monday_time_2);
        mondayStart2 = (EditText) findViewById(R.id.edt_monday_start_time_2);
        mondayEnd2 = (EditText) findViewById(R.id.edt_monday_end_time_2);
        mondayTrash = (ImageView) findViewById(R.id.icn_monday_trash);

        tuesdayCheckBox = (CheckBox) findViewById(R.id.checkbox_tuesday);
        tuesdayRow1 = (LinearLayout) findViewById(R.id.tuesday_time_1);
        tuesdayStart1 = (EditText) findViewById(R.id.edt_tuesday_start_time_1);
        tuesdayEnd1 = (EditText) findViewById(R.id.edt_tuesday_end_time_1);
        tuesdayAdd = (LinearLayout) findViewById(R.id.tuesday_add);
        tuesdayRow2 = (LinearLayout) findViewById(R.id.tuesday_time_2);
        tuesdayStart2 = (EditText) findViewById(R.id.edt_tuesday_start_time_2);
        tuesdayEnd2 = (EditText) findViewById(R.id.edt_tuesday_end_time_2);
        tuesdayTrash = (ImageView) findViewById(R.id.icn_tuesday_trash);

        wednesdayCheckBox = (CheckBox) findViewById(R.id.checkbox_wednesday);
        wednesdayRow1 = (LinearLayout) findViewById(R.id.wednesday_time_1);
        wednesdayStart1 = (EditText) findViewById(R.id.edt_wednesday_start_time_1);
        wednesdayEnd1 = (EditText) findViewById(R.id.edt_wednesday_end_time_1);
        wednesdayAdd = (LinearLayout) findViewById(R.id.wednesday_add);
        wednesdayRow2 = (LinearLayout) findViewById(R.id.wednesday_time_2);
        wednesdayStart2 = (EditText) findViewById(R.id.edt_wednesday_start_time_2);
        wednesdayEnd2 = (EditText) findViewById(R.id.edt_wednesday_end_time_2);
        wednesdayTrash = (ImageView) findViewById(R.id.icn_wednesday_trash);

        thursdayCheckBox = (CheckBox) findViewById(R.id.checkbox_thursday);
        thursdayRow1 = (LinearLayout) findViewById(R.id.thursday_time_1);
        thursdayStart1 = (EditText) findViewById(R.id.edt_thursday_start_time_1);
        thursdayEnd1 = (EditText) findViewById(R.id.edt_thursday_end_time_1);
        thursdayAdd = (LinearLayout) findViewById(R.id.thursday_add);
        thursdayRow2 = (LinearLayout) findViewById(R.id.thursday_time_2);
        thursdayStart2 = (EditText) findViewById(R.id.edt_thursday_start_time_2);
        thursdayEnd2 = (EditText) findViewById(R.id.edt_thursday_end_time_2);
        thursdayTrash = (ImageView) findViewById(R.id.icn_thursday_trash);

        fridayCheckBox = (CheckBox) findViewById(R.id.checkbox_friday);
        fridayRow1 = (LinearLayout) findViewById(R.id.friday_time_1);
        fridayStart1 = (EditText) findViewById(R.id.edt_friday_start_time_1);
        fridayEnd1 = (EditText) findViewById(R.id.edt_friday_end_time_1);
        fridayAdd = (LinearLayout) findViewById(R.id.friday_add);
        fridayRow2 = (LinearLayout) findViewById(R.id.friday_time_2);
        fridayStart2 = (EditText) findViewById(R.id.edt_friday_start_time_2);
        fridayEnd2 = (EditText) findViewById(R.id.edt_friday_end_time_2);
        fridayTrash = (ImageView) findViewById(R.id.icn_friday_trash);

        saturdayCheckBox = (CheckBox) findViewById(R.id.checkbox_saturday);
        saturdayRow1 = (LinearLayout) findViewById(R.id.saturday_time_1);
        saturdayStart1 = (EditText) findViewById(R.id.edt_saturday_start_time_1);
        saturdayEnd1 = (EditText) findViewById(R.id.edt_saturday_end_time_1);
        saturdayAdd = (LinearLayout) findViewById(R.id.saturday_add);
        saturdayRow2 = (LinearLayout) findViewById(R.id.saturday_time_2);
        saturdayStart2 = (EditText) findViewById(R.id.edt_saturday_start_time_2);
        saturdayEnd2 = (EditText) findViewById(R.id.edt_saturday_end_time_2);
        saturdayTrash = (ImageView) findViewById(R.id.icn_saturday_trash);

        sundayCheckBox = (CheckBox) findViewById(R.id.checkbox_sunday);
        sundayRow1 = (LinearLayout) findViewById(R.id.sunday_time_1);
        sundayStart1 = (EditText) findViewById(R.id.edt_sunday_start_time_1);
        sundayEnd1 = (EditText) findViewById(R.id.edt_sunday_end_time_1);
        sundayAdd = (LinearLayout) findViewById(R.id.sunday_add);
        sundayRow2 = (LinearLayout) findViewById(R.id.sunday_time_2);
        sundayStart2 = (EditText) findViewById(R.id.edt_sunday_start_time_2);
        sundayEnd2 = (EditText) findViewById(R.id.edt_sunday_end_time_2);
        sundayTrash = (ImageView) findViewById(R.id.icn_sunday_trash);

        // Save runs the blank check, then the time check, then submitHours.
        saveButton = (Button) findViewById(R.id.btn_save);
    }

    /**
     * Collapses every day, hiding both rows and the add control, so only days that receive a
     * loaded record become visible in populateFromHours. Checkbox states are left as they are.
     */
    private void hideAllRows() {
        mondayRow1.setVisibility(View.GONE);
        mondayRow2.setVisibility(View.GONE);
        mondayAdd.setVisibility(View.GONE);

        tuesdayRow1.setVisibility(View.GONE);
        tuesdayRow2.setVisibility(View.GONE);
        tuesdayAdd.setVisibility(View.GONE);

        wednesdayRow1.setVisibility(View.GONE);
        wednesdayRow2.setVisibility(View.GONE);
        wednesdayAdd.setVisibility(View.GONE);

        thursdayRow1.setVisibility(View.GONE);
        thursdayRow2.setVisibility(View.GONE);
        thursdayAdd.setVisibility(View.GONE);
        thursdayAdd.setVisibility(View.GONE);

        fridayRow1.setVisibility(View.GONE);
        fridayRow2.setVisibility(View.GONE);
        fridayAdd.setVisibility(View.GONE);

        saturdayRow1.setVisibility(View.GONE);
        saturdayRow2.setVisibility(View.GONE);
        saturdayAdd.setVisibility(View.GONE);

        sundayRow1.setVisibility(View.GONE);
        sundayRow2.setVisibility(View.GONE);
        sundayAdd.setVisibility(View.GONE);
    }

    /**
     * Places each loaded record into its day's first free row. The day's checkbox doubles as the
     * "row 1 already used" marker. The first record for a day checks the box, fills row 1 and
     * shows Add. The second fills row 2 and hides Add, because both slots are now taken. For
     * example, records (1, 9:00 AM–12:00 PM) then (1, 1:00 PM–5:00 PM) fill Monday rows 1 and 2. A
     * third Monday record would overwrite row 2 and mondayId2.
     */
    private void populateFromHours() {
        // An empty list leaves every day unchecked and collapsed from hideAllRows.
        if (operationHours.isEmpty()) return;

        for (int i = 0; i < operationHours.size(); i++) {
            OperationHour item = operationHours.get(i);
            // 1 = Monday ... 7 = Sunday
            int days = item.getDayOfWeek();

            // Day numbers outside 1–7 match no case and are skipped without effect.
            switch (days) {
                case 1:
                    // An unchecked box means no earlier record for Monday has been placed, so this
                    // record goes into row 1.
                    if (!mondayCheckBox.isChecked()) {
                        mondayCheckBox.setChecked(true);
                        mondayStart1.setText(item.getStartTime());
                        mondayEnd1.setText(item.getEndTime());
                        // Keeping the id lets submitHours send an update keyed by this id rather
                        // than a new day-coded entry.
                        mondayId1 = item.getId();
                        mondayRow1.setVisibility(View.VISIBLE);
                        mondayAdd.setVisibility(View.VISIBLE);
                    } else {
                        // Reached for the second Monday record; row 1 is already filled.
                        mondayStart2.setText(item.getStartTime());
                        mondayEnd2.setText(item.getEndTime());
                        mondayId2 = item.getId();
                        mondayRow2.setVisibility(View.VISIBLE);
                        // Both slots are now used, so the add control is hidden to keep the day at
                        // two rows.
                        mondayAdd.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    // Tuesday follows the same two-slot rule, with its checkbox as the row-1
                    // marker.
                    if (!tuesdayCheckBox.isChecked()) {
                        tuesdayCheckBox.setChecked(true);
                        tuesdayStart1.setText(item.getStartTime());
                        tuesdayEnd1.setText(item.getEndTime());
                        tuesdayId1 = item.getId();
                        tuesdayRow1.setVisibility(View.VISIBLE);
                        tuesdayAdd.setVisibility(View.VISIBLE);
                    } else {
                        tuesdayStart2.setText(item.getStartTime());
                        tuesdayEnd2.setText(item.getEndTime());
                        tuesdayId2 = item.getId();
                        tuesdayRow2.setVisibility(View.VISIBLE);
                        tuesdayAdd.setVisibility(View.GONE);
                    }
                    break;

                case 3:
                    // Wednesday: the first record checks the box and fills row 1, and a later one
                    // fills row 2.
                    if (!wednesdayCheckBox.isChecked()) {
                        wednesdayCheckBox.setChecked(true);
                        wednesdayStart1.setText(item.getStartTime());
                        wednesdayEnd1.setText(item.getEndTime());
                        wednesdayId1 = item.getId();
                        wednesdayRow1.setVisibility(View.VISIBLE);
                        wednesdayAdd.setVisibility(View.VISIBLE);
                    } else {
                        wednesdayStart2.setText(item.getStartTime());
                        wednesdayEnd2.setText(item.getEndTime());
                        wednesdayId2 = item.getId();
                        wednesdayRow2.setVisibility(View.VISIBLE);
                        wednesdayAdd.setVisibility(View.GONE);
                    }
                    break;

                case 4:
                    // Thursday uses the same placement rule.
                    if (!thursdayCheckBox.isChecked()) {
                        thursdayCheckBox.setChecked(true);
                        thursdayStart1.setText(item.getStartTime());
                        thursdayEnd1.setText(item.getEndTime());
                        thursdayId1 = item.getId();
                        thursdayRow1.setVisibility(View.VISIBLE);
                        thursdayAdd.setVisibility(View.VISIBLE);
                    } else {
                        thursdayStart2.setText(item.getStartTime());
                        thursdayEnd2.setText(item.getEndTime());
                        thursdayId2 = item.getId();
                        thursdayRow2.setVisibility(View.VISIBLE);
                        thursdayAdd.setVisibility(View.GONE);
                    }
                    break;

                case 5:
                    // Friday uses the same placement rule.
                    if (!fridayCheckBox.isChecked()) {
                        fridayCheckBox.setChecked(true);
                        fridayStart1.setText(item.getStartTime());
                        fridayEnd1.setText(item.getEndTime());
                        fridayId1 = item.getId();
                        fridayRow1.setVisibility(View.VISIBLE);
                        fridayAdd.setVisibility(View.VISIBLE);
                    } else {
                        fridayStart2.setText(item.getStartTime());
                        fridayEnd2.setText(item.getEndTime());
                        fridayId2 = item.getId();
                        fridayRow2.setVisibility(View.VISIBLE);
                        fridayAdd.setVisibility(View.GONE);
                    }
                    break;

                case 6:
                    // Saturday uses the same placement rule.
                    if (!saturdayCheckBox.isChecked()) {
                        saturdayCheckBox.setChecked(true);
                        saturdayStart1.setText(item.getStartTime());
                        saturdayEnd1.setText(item.getEndTime());
                        saturdayId1 = item.getId();
                        saturdayRow1.setVisibility(View.VISIBLE);
                        saturdayAdd.setVisibility(View.VISIBLE);
                    } else {
                        saturdayStart2.setText(item.getStartTime());
                        saturdayEnd2.setText(item.getEndTime());
                        saturdayId2 = item.getId();
                        saturdayRow2.setVisibility(View.VISIBLE);
                        saturdayAdd.setVisibility(View.GONE);
                    }
                    break;

                case 7:
                    // Sunday, day 7, uses the same placement rule.
                    if (!sundayCheckBox.isChecked()) {
                        sundayCheckBox.setChecked(true);
                        sundayStart1.setText(item.getStartTime());
                        sundayEnd1.setText(item.getEndTime());
                        sundayId1 = item.getId();
                        sundayRow1.setVisibility(View.VISIBLE);
                        sundayAdd.setVisibility(View.VISIBLE);
                    } else {
                        sundayStart2.setText(item.getStartTime());
                        sundayEnd2.setText(item.getEndTime());
                        sundayId2 = item.getId();
                        sundayRow2.setVisibility(View.VISIBLE);
                        sundayAdd.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Attaches every click and check handler. It is called last in onCreate, so the state set up
     * by populateFromHours is already in place when handlers start reacting.
     */
    private void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult is called here, so the caller receives RESULT_CANCELED with no
                // data, and the edits and deletions are dropped.
                finish();
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blanks are checked first so an empty field gets the specific "cannot be blank"
                // mark. Otherwise it would only fail parsing in allTimesValid and show the generic
                // invalid-time message.
                if (hasAnyBlankField()) {
                    // The codes 100 and 200 are the only ones showErrorDialog maps to a message.
                    showErrorDialog(100);
                } else if (!allTimesValid()) {
                    showErrorDialog(200);
                } else {
                    // Reached only when every visible row of every checked day is filled and has
                    // end later than start.
                    submitHours();
                }
            }
        });

        // Each day's handlers are bound separately because each day has its own set of fields.
        bindMondayListeners();
        bindTuesdayListeners();
        bindWednesdayListeners();
        bindThursdayListeners();
        bindFridayListeners();
        bindSaturdayListeners();
        bindSundayListeners();
    }

    /**
     * Wires Monday's checkbox, four time fields, add control and trash icon. The six methods that
     * follow do the same for the other days with their own fields and flags.
     */
    private void bindMondayListeners() {
        mondayCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    // Only row 1 and Add return. Row 2 stays hidden even if it was open before the
                    // day was unchecked.
                    showDayRows(mondayRow1, mondayAdd);
                } else {
                    // clearDayRows receives the id strings by value. It can queue them for
                    // deletion but cannot reset the fields, so the next two lines do that.
                    clearDayRows(mondayRow1, mondayStart1, mondayEnd1,
                            mondayId1, mondayRow2, mondayStart2, mondayEnd2,
                            mondayId2, mondayAdd);
                    // Resetting the ids means the rows count as new if the day is checked again,
                    // and a second uncheck cannot queue the same ids again.
                    mondayId1 = "";
                    mondayId2 = "";
                }
            }
        });

        mondayStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pickTime only shows the dialog and returns, so the flag below is set on the tap
                // itself, before any time is chosen.
                pickTime(mondayStart1);
                mondayStart1Picked = true;
            }
        });

        mondayEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(mondayEnd1);
                // The end field sets the row-1 flag too, so tapping either field of a row marks
                // the whole row for submission.
                mondayStart1Picked = true;
            }
        });

        mondayStart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(mondayStart2);
                // Row 2 has its own flag, shared by its start and end fields.
                mondayStart2Picked = true;
            }
        });

        mondayEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(mondayEnd2);
                mondayStart2Picked = true;
            }
        });

        mondayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals row 2 and hides Add, which caps the day at two rows.
                switchToSecondRow(mondayAdd, mondayRow2);
            }
        });

        mondayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mondayId2 into restoreFirstRow's parameter named id1. That method queues
                // it for deletion when it is non-empty, and the next line clears the field.
                restoreFirstRow(mondayAdd, mondayRow2, mondayStart2,
                        mondayEnd2, mondayId2);
                mondayId2 = "";
            }
        });
    }


    /**
     * Tuesday's handlers, built the same way as Monday's.
     */
    private void bindTuesdayListeners() {

        tuesdayCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    showDayRows(tuesdayRow1, tuesdayAdd);
                } else {
                    clearDayRows(tuesdayRow1, tuesdayStart1, tuesdayEnd1,
                            tuesdayId1, tuesdayRow2, tuesdayStart2, tuesdayEnd2,
                            tuesdayId2, tuesdayAdd);
                    // The ids are reset after clearDayRows has queued them.
                    tuesdayId1 = "";
                    tuesdayId2 = "";
                }
            }
        });

        tuesdayStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(tuesdayStart1);
                tuesdayStart1Picked = true;
            }
        });

        tuesdayEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(tuesdayEnd1);
                // The end field marks row 1 as picked, as on the other days.
                tuesdayStart1Picked = true;
            }
        });

        tuesdayStart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(tuesdayStart2);
                tuesdayStart2Picked = true;
            }
        });

        tuesdayEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(tuesdayEnd2);
                tuesdayStart2Picked = true;
            }
        });

        tuesdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Tuesday row 2 and hides its Add.
                switchToSecondRow(tuesdayAdd, tuesdayRow2);
            }
        });

        tuesdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears Tuesday row 2 and queues its loaded id, if it has one.
                restoreFirstRow(tuesdayAdd, tuesdayRow2, tuesdayStart2,
                        tuesdayEnd2, tuesdayId2);
                tuesdayId2 = "";
            }
        });
    }

    /**
     * Wednesday's handlers, built the same way as Monday's.
     */
    private void bindWednesdayListeners() {

        wednesdayCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    showDayRows(wednesdayRow1, wednesdayAdd);
                } else {
                    clearDayRows(wednesdayRow1, wednesdayStart1, wednesdayEnd1,
                            wednesdayId1, wednesdayRow2, wednesdayStart2, wednesdayEnd2,
                            wednesdayId2, wednesdayAdd);
                    // The ids are reset after clearDayRows has queued them.
                    wednesdayId1 = "";
                    wednesdayId2 = "";
                }
            }
        });

        wednesdayStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(wednesdayStart1);
                wednesdayStart1Picked = true;
            }
        });

        wednesdayEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(wednesdayEnd1);
                // The end field shares the row-1 flag.
                wednesdayStart1Picked = true;
            }
        });

        wednesdayStart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(wednesdayStart2);
                wednesdayStart2Picked = true;
            }
        });

        wednesdayEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(wednesdayEnd2);
                wednesdayStart2Picked = true;
            }
        });

        wednesdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSecondRow(wednesdayAdd, wednesdayRow2);
            }
        });

        wednesdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears Wednesday row 2 and queues its loaded id, if it has one.
                restoreFirstRow(wednesdayAdd, wednesdayRow2, wednesdayStart2,
                        wednesdayEnd2, wednesdayId2);
                wednesdayId2 = "";
            }
        });
    }

    /**
     * Thursday's handlers, built the same way as Monday's.
     */
    private void bindThursdayListeners() {

        thursdayCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    showDayRows(thursdayRow1, thursdayAdd);
                } else {
                    clearDayRows(thursdayRow1, thursdayStart1, thursdayEnd1,
                            thursdayId1, thursdayRow2, thursdayStart2, thursdayEnd2,
                            thursdayId2, thursdayAdd);
                    // The ids are reset after clearDayRows has queued them.
                    thursdayId1 = "";
                    thursdayId2 = "";
                }
            }
        });

        thursdayStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(thursdayStart1);
                thursdayStart1Picked = true;
            }
        });

        thursdayEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(thursdayEnd1);
                // The end field shares the row-1 flag.
                thursdayStart1Picked = true;
            }
        });


        thursdayStart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(thursdayStart2);
                thursdayStart2Picked = true;
            }
        });

        thursdayEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(thursdayEnd2);
                thursdayStart2Picked = true;
            }
        });

        thursdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSecondRow(thursdayAdd, thursdayRow2);
            }
        });

        thursdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears Thursday row 2 and queues its loaded id, if it has one.
                restoreFirstRow(thursdayAdd, thursdayRow2, thursdayStart2,
                        thursdayEnd2, thursdayId2);
                thursdayId2 = "";
            }
        });
    }

    /**
     * Friday's handlers, built the same way as Monday's.
     */
    private void bindFridayListeners() {

        fridayCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    showDayRows(fridayRow1, fridayAdd);
                } else {
                    clearDayRows(fridayRow1, fridayStart1, fridayEnd1,
                            fridayId1, fridayRow2, fridayStart2, fridayEnd2,
                            fridayId2, fridayAdd);
                    // The ids are reset after clearDayRows has queued them.
                    fridayId1 = "";
                    fridayId2 = "";
                }
            }
        });

        fridayStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(fridayStart1);
                fridayStart1Picked = true;
            }
        });

        fridayEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(fridayEnd1);
                // The end field shares the row-1 flag.
                fridayStart1Picked = true;
            }
        });


        fridayStart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(fridayStart2);
                fridayStart2Picked = true;
            }
        });

        fridayEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(fridayEnd2);
                fridayStart2Picked = true;
            }
        });

        fridayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSecondRow(fridayAdd, fridayRow2);
            }
        });

        fridayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears Friday row 2 and queues its loaded id, if it has one.
                restoreFirstRow(fridayAdd, fridayRow2, fridayStart2,
                        fridayEnd2, fridayId2);
                fridayId2 = "";
            }
        });
    }

    /**
     * Saturday's handlers, built the same way as Monday's.
     */
    private void bindSaturdayListeners() {

        saturdayCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    showDayRows(saturdayRow1, saturdayAdd);
                } else {
                    clearDayRows(saturdayRow1, saturdayStart1, saturdayEnd1,
                            saturdayId1, saturdayRow2, saturdayStart2, saturdayEnd2,
                            saturdayId2, saturdayAdd);
                    // The ids are reset after clearDayRows has queued them.
                    saturdayId1 = "";
                    saturdayId2 = "";
                }
            }
        });

        saturdayStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(saturdayStart1);
                saturdayStart1Picked = true;
            }
        });

        saturdayEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(saturdayEnd1);
                // The end field shares the row-1 flag.
                saturdayStart1Picked = true;
            }
        });


        saturdayStart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(saturdayStart2);
                saturdayStart2Picked = true;
            }
        });

        saturdayEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(saturdayEnd2);
                saturdayStart2Picked = true;
            }
        });

        saturdayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSecondRow(saturdayAdd, saturdayRow2);
            }
        });

        saturdayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears Saturday row 2 and queues its loaded id, if it has one.
                restoreFirstRow(saturdayAdd, saturdayRow2, saturdayStart2,
                        saturdayEnd2, saturdayId2);
                saturdayId2 = "";
            }
        });
    }

    /**
     * Sunday's handlers, built the same way as Monday's.
     */
    private void bindSundayListeners() {

        sundayCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    showDayRows(sundayRow1, sundayAdd);
                } else {
                    clearDayRows(sundayRow1, sundayStart1, sundayEnd1,
                            sundayId1, sundayRow2, sundayStart2, sundayEnd2,
                            sundayId2, sundayAdd);
                    // The ids are reset after clearDayRows has queued them.
                    sundayId1 = "";
                    sundayId2 = "";
                }
            }
        });

        sundayStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(sundayStart1);
                sundayStart1Picked = true;
            }
        });

        sundayEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(sundayEnd1);
                // The end field shares the row-1 flag.
                sundayStart1Picked = true;
            }
        });


        sundayStart2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(sundayStart2);
                sundayStart2Picked = true;
            }
        });

        sundayEnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(sundayEnd2);
                sundayStart2Picked = true;
            }
        });

        sundayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToSecondRow(sundayAdd, sundayRow2);
            }
        });

        sundayTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears Sunday row 2 and queues its loaded id, if it has one.
                restoreFirstRow(sundayAdd, sundayRow2, sundayStart2,
                        sundayEnd2, sundayId2);
                sundayId2 = "";
            }
        });
    }

    /**
     * Opens a time picker preset from the field's current text, or from the current time when the
     * field is empty. The chosen time is written back to the same field in 12-hour text. The field
     * is final because the anonymous callback captures it.
     */
    private void pickTime(final EditText field) {
        // Try to parse existing text like "11:30 AM" to pre-fill the picker.
        String existing = field.getText().toString();
        int initialHour, initialMinute;

        if (!existing.isEmpty()) {
            // Splits on a colon or any whitespace character. "11:30 AM" becomes ["11", "30",
            // "AM"], so parts[0] is the hour, parts[1] the minute and parts[2] the marker. The
            // text must have exactly this shape, as written by onTimeSet.
            String[] parts = existing.split(":|\\s");
            initialHour = Integer.parseInt(parts[0].trim());
            initialMinute = Integer.parseInt(parts[1].trim());

            // convert the 12-hour text to the picker's 24-hour value
            if (parts[2].equalsIgnoreCase("PM")) {
                if (initialHour != 12) {
                    initialHour += 12;
                }
            } else if (initialHour == 12) {
                initialHour = 0;
            }
            Log.d("hour", Integer.toString(initialHour));
            Log.d("minute", Integer.toString(initialMinute));
        } else {
            // An empty field opens at the device's current hour and minute.
            final Calendar cal = Calendar.getInstance();
            initialHour = cal.get(Calendar.HOUR_OF_DAY);
            initialMinute = cal.get(Calendar.MINUTE);
        }

        // The last argument is is24HourView = false, so the picker shows AM/PM. Its callback still
        // reports hour in 0–23.
        TimePickerDialog tpd = new TimePickerDialog(OperationHourEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {

                int hour12;
                String amPm;
                // Converts 0–23 to 12-hour form: 0 gives 12 AM, 9 gives 9 AM, 12 gives 12 PM, and
                // 17 gives 5 PM.
                if (hour < 12) {
                    hour12 = (hour == 0) ? 12 : hour;
                    amPm = "AM";
                } else {
                    hour12 = (hour > 12) ? hour - 12 : hour;
                    amPm = "PM";
                }

                // Pad minutes to two digits
                String minuteStr = (minute < 10) ? ("0" + String.valueOf(minute)) : String.valueOf(minute);
                // The hour is not padded, so 9:05 becomes "9:05 AM". pickTime's split parses this
                // format back, and so does hasValidTimes with "hh:mm aa".
                String result = hour12 + ":" + minuteStr + " " + amPm;
                field.setText(result);
            }
        }, initialHour, initialMinute, false);

        tpd.setTitle("Select Time");
        // show() returns at once, and the field is only updated inside onTimeSet.
        tpd.show();
    }

    /**
     * Re-opens a checked day with row 1 and Add visible. Row 2 and the text fields are left as
     * they are; after an uncheck, clearDayRows has already emptied them.
     */
    private void showDayRows(LinearLayout row1, LinearLayout addButton) {
        row1.setVisibility(View.VISIBLE);

        if (addButton.getVisibility() == View.GONE) {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses an unchecked day. It hides both rows and Add, queues each non-empty id for
     * deletion, and clears the text and error marks on all four fields. Because of this,
     * re-checking the day starts blank and the validators see nothing left over from before.
     */
    private void clearDayRows(LinearLayout row1, EditText start1, EditText end1, String id1,
                              LinearLayout row2, EditText start2, EditText end2, String id2,
                              LinearLayout addButton) {

        row1.setVisibility(View.GONE);

        if (row2.getVisibility() == View.VISIBLE) {
            row2.setVisibility(View.GONE);
        }
        if (addButton.getVisibility() == View.VISIBLE) {
            addButton.setVisibility(View.GONE);
        }
        // Only rows that came from loaded records have ids; new rows have nothing to delete.
        if (!id1.isEmpty()) {
            deletedHours.add(id1);
        }
        if (!id2.isEmpty()) {
            deletedHours.add(id2);
        }

        // Errors are cleared as well as text, so no stale error icon remains when the rows
        // reappear.
        start1.setError(null);
        end1.setError(null);
        start2.setError(null);
        end2.setError(null);
        start1.setText("");
        end1.setText("");
        start2.setText("");
        end2.setText("");
    }

    /**
     * Used by the add control. Hiding Add at the same time keeps a third row from being requested.
     */
    private void switchToSecondRow(LinearLayout addButton, LinearLayout row2) {
        addButton.setVisibility(View.GONE);
        row2.setVisibility(View.VISIBLE);
    }

    /**
     * Used by the trash icon. It empties row 2, queues its loaded id (passed in as id1) when there
     * is one, and brings Add back so row 2 can be opened again. Row 1 is not touched.
     */
    private void restoreFirstRow(LinearLayout addButton, LinearLayout row2, EditText start2,
                                 EditText end2, String id1) {
        start2.setError(null);
        end2.setError(null);
        start2.setText("");
        end2.setText("");

        if (!id1.isEmpty()) {
            deletedHours.add(id1);
        }
        // With Add visible again, the user can reopen row 2, which will then count as new, because
        // the caller resets the id field.
        addButton.setVisibility(View.VISIBLE);
        row2.setVisibility(View.GONE);
    }

    /**
     * Each day is evaluated into its own variable before they are combined. That way every day's
     * blank fields get error marks in one pass, whereas a short-circuit || chain would stop
     * marking after the first blank day.
     */
    private boolean hasAnyBlankField() {
        boolean mondayBlank = hasBlankFields(mondayCheckBox, mondayRow1, mondayStart1, mondayEnd1,
                mondayRow2, mondayStart2, mondayEnd2);
        boolean tuesdayBlank = hasBlankFields(tuesdayCheckBox, tuesdayRow1, tuesdayStart1, tuesdayEnd1,
                tuesdayRow2, tuesdayStart2, tuesdayEnd2);
        boolean wednesdayBlank = hasBlankFields(wednesdayCheckBox, wednesdayRow1, wednesdayStart1, wednesdayEnd1,
                wednesdayRow2, wednesdayStart2, wednesdayEnd2);
        boolean thursdayBlank = hasBlankFields(thursdayCheckBox, thursdayRow1, thursdayStart1, thursdayEnd1,
                thursdayRow2, thursdayStart2, thursdayEnd2);
        boolean fridayBlank = hasBlankFields(fridayCheckBox, fridayRow1, fridayStart1, fridayEnd1,
                fridayRow2, fridayStart2, fridayEnd2);
        boolean saturdayBlank = hasBlankFields(saturdayCheckBox, saturdayRow1, saturdayStart1, saturdayEnd1,
                saturdayRow2, saturdayStart2, saturdayEnd2);
        boolean sundayBlank = hasBlankFields(sundayCheckBox, sundayRow1, sundayStart1, sundayEnd1,
                sundayRow2, sundayStart2, sundayEnd2);

        return mondayBlank || tuesdayBlank || wednesdayBlank || thursdayBlank || fridayBlank ||
                saturdayBlank || sundayBlank;
    }

    /**
     * Returns true when any visible field of a checked day is empty. It also sets or clears each
     * field's error mark as a side effect. Unchecked days and hidden rows are skipped entirely.
     */
    private boolean hasBlankFields(CheckBox checkBox, LinearLayout row1, EditText start1, EditText end1,
                                   LinearLayout row2, EditText start2, EditText end2) {
        boolean hasBlank = false;

        if (checkBox.isChecked()) {

            // Check first row
            if (row1.getVisibility() == View.VISIBLE) {
                // trim() makes whitespace-only text count as blank.
                if (start1.getText().toString().trim().isEmpty()) {
                    start1.setError("This field cannot be blank");
                    hasBlank = true;
                } else {
                    // A filled field has any earlier blank error removed, so fixed fields lose
                    // their marks on the next save.
                    start1.setError(null);
                }

                if (end1.getText().toString().trim().isEmpty()) {
                    end1.setError("This field cannot be blank");
                    hasBlank = true;
                } else {
                    end1.setError(null);
                }
            }

            // Check second row
            if (row2.getVisibility() == View.VISIBLE) {
                if (start2.getText().toString().trim().isEmpty()) {
                    start2.setError("This field cannot be blank");
                    hasBlank = true;
                } else {
                    start2.setError(null);
                }

                if (end2.getText().toString().trim().isEmpty()) {
                    end2.setError("This field cannot be blank");
                    hasBlank = true;
                } else {
                    end2.setError(null);
                }
            }
        }

        return hasBlank;
    }

    /**
     * Like hasAnyBlankField, it runs every day before combining the results, so all invalid rows
     * are marked in one save.
     */
    private boolean allTimesValid() {
        boolean mondayValid = hasValidTimes(mondayCheckBox, mondayRow1, mondayStart1, mondayEnd1,
                mondayRow2, mondayStart2, mondayEnd2);
        boolean tuesdayValid = hasValidTimes(tuesdayCheckBox, tuesdayRow1, tuesdayStart1, tuesdayEnd1,
                tuesdayRow2, tuesdayStart2, tuesdayEnd2);
        boolean wednesdayValid = hasValidTimes(wednesdayCheckBox, wednesdayRow1, wednesdayStart1, wednesdayEnd1,
                wednesdayRow2, wednesdayStart2, wednesdayEnd2);
        boolean thursdayValid = hasValidTimes(thursdayCheckBox, thursdayRow1, thursdayStart1, thursdayEnd1,
                thursdayRow2, thursdayStart2, thursdayEnd2);
        boolean fridayValid = hasValidTimes(fridayCheckBox, fridayRow1, fridayStart1, fridayEnd1,
                fridayRow2, fridayStart2, fridayEnd2);
        boolean saturdayValid = hasValidTimes(saturdayCheckBox, saturdayRow1, saturdayStart1, saturdayEnd1,
                saturdayRow2, saturdayStart2, saturdayEnd2);
        boolean sundayValid = hasValidTimes(sundayCheckBox, sundayRow1, sundayStart1, sundayEnd1,
                sundayRow2, sundayStart2, sundayEnd2);

        return mondayValid && tuesdayValid && wednesdayValid && thursdayValid && fridayValid &&
                saturdayValid && sundayValid;
    }

    /**
     * Parses each visible row's start and end and requires end to be strictly later. Each row is
     * checked on its own, and the result is true only if both rows pass.
     */
    private boolean hasValidTimes(CheckBox checkBox, LinearLayout row1, EditText start1, EditText end1,
                                  LinearLayout row2, EditText start2, EditText end2) {
        boolean row1Valid = true;
        boolean row2Valid = true;

        // Locale.ENGLISH lets "AM"/"PM" parse whatever the device language is. When parsing, "hh"
        // also accepts a single-digit hour such as "9:00 AM".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);

        if (checkBox.isChecked()) {

            // Check first row
            if (row1.getVisibility() == View.VISIBLE) {
                try {
                    // The parsed Dates carry only a time on one fixed day, so they compare by time
                    // of day. For example, a row of 10:00 PM to 2:00 AM is rejected as ending
                    // earlier.
                    Date startTime = sdf.parse(start1.getText().toString());
                    Date endTime = sdf.parse(end1.getText().toString());

                    // Example: start 1:00 PM with end 11:00 AM marks only the end field.
                    if (endTime.before(startTime)) {
                        end1.setError("End Time must not be earlier than start time");
                        row1Valid = false;
                    } else if (endTime.equals(startTime)) {
                        start1.setError("Start time and End time cannot be the same");
                        end1.setError("Start time and End time cannot be the same");
                        row1Valid = false;
                    } else {
                        // A valid row clears the marks left by earlier failed saves.
                        start1.setError(null);
                        end1.setError(null);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A parse failure sets no field error, so the user sees only the invalid-time
                    // dialog.
                    row1Valid = false;
                }
            }

            // Check second row
            if (row2.getVisibility() == View.VISIBLE) {
                try {
                    // Row 2 is checked only while visible, so a row removed by trash is ignored.
                    Date startTime = sdf.parse(start2.getText().toString());
                    Date endTime = sdf.parse(end2.getText().toString());

                    if (endTime.before(startTime)) {
                        end2.setError("End Time must not be earlier than start time");
                        row2Valid = false;
                    } else if (endTime.equals(startTime)) {
                        start2.setError("Start time and End time cannot be the same");
                        end2.setError("Start time and End time cannot be the same");
                        row2Valid = false;
                    } else {
                        start2.setError(null);
                        end2.setError(null);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    row2Valid = false;
                }
            }
        }

        // Row 1 and row 2 are not compared with each other; each only has to be ordered within
        // itself.
        return row1Valid && row2Valid;
    }

    /**
     * Runs only after both checks pass. For each checked day it builds up to two entry strings
     * plus display items. An entry string is made only for rows whose picked flag is set, and row
     * 2 must also be visible. A row with a loaded id is keyed by that id, and a row without one by
     * the day code. The display list takes row 1 of every checked day and row 2 when visible,
     * whatever the flags say.
     */
    private void submitHours() {
        String mondayStr1 = "";
        String mondayStr2 = "";
        if (mondayCheckBox.isChecked()) {
            // No visibility check is needed for row 1, because a checked day always shows it.
            if (mondayStart1Picked) {
                if (mondayId1.isEmpty()) {
                    mondayStr1 = buildUpperEntry("MON", mondayStart1, mondayEnd1);
                } else {
                    // Example: mondayId1 "8" with 9:00 AM to 5:00 PM gives "8,9:00 AM,5:00 PM".
                    mondayStr1 = buildEntryWithId(mondayId1, mondayStart1, mondayEnd1);
                }
            }

            // The visibility test matters because the flag stays true after trash hides row 2, and
            // without it a removed row would still be sent.
            if (mondayStart2Picked && mondayRow2.getVisibility() == View.VISIBLE) {
                if (mondayId2.isEmpty()) {
                    mondayStr2 = buildUpperEntry("MON", mondayStart2, mondayEnd2);
                } else {
                    mondayStr2 = buildEntryWithId(mondayId2, mondayStart2, mondayEnd2);
                }
            }

            // Display items carry an empty first argument, the three-letter day code, and the
            // start and end texts exactly as shown.
            displayHours.add(new OperationHour("", "MON", mondayStart1.getText().toString(),

                    mondayEnd1.getText().toString()));

            if (mondayRow2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "MON", mondayStart2.getText().toString(),

                        mondayEnd2.getText().toString()));
            }
        }

        String tuesdayStr1 = "";
        String tuesdayStr2 = "";
        // Tuesday applies the same flag, id and visibility rules as Monday.
        if (tuesdayCheckBox.isChecked()) {
            if (tuesdayStart1Picked) {
                if (tuesdayId1.isEmpty()) {
                    tuesdayStr1 = buildUpperEntry("TUE", tuesdayStart1, tuesdayEnd1);
                } else {
                    tuesdayStr1 = buildEntryWithId(tuesdayId1, tuesdayStart1, tuesdayEnd1);
                }
            }

            if (tuesdayStart2Picked && tuesdayRow2.getVisibility() == View.VISIBLE) {
                if (tuesdayId2.isEmpty()) {
                    tuesdayStr2 = buildUpperEntry("TUE", tuesdayStart2, tuesdayEnd2);
                } else {
                    tuesdayStr2 = buildEntryWithId(tuesdayId2, tuesdayStart2, tuesdayEnd2);
                }
            }

            displayHours.add(new OperationHour("", "TUE", tuesdayStart1.getText().toString(),

                    tuesdayEnd1.getText().toString()));

            if (tuesdayRow2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "TUE", tuesdayStart2.getText().toString(),

                        tuesdayEnd2.getText().toString()));
            }
        }

        String wednesdayStr1 = "";
        String wednesdayStr2 = "";
        // Wednesday applies the same rules.
        if (wednesdayCheckBox.isChecked()) {
            if (wednesdayStart1Picked) {
                if (wednesdayId1.isEmpty()) {
                    wednesdayStr1 = buildUpperEntry("WED", wednesdayStart1, wednesdayEnd1);
                } else {
                    wednesdayStr1 = buildEntryWithId(wednesdayId1, wednesdayStart1, wednesdayEnd1);
                }
            }

            if (wednesdayStart2Picked && wednesdayRow2.getVisibility() == View.VISIBLE) {
                if (wednesdayId2.isEmpty()) {
                    wednesdayStr2 = buildUpperEntry("WED", wednesdayStart2, wednesdayEnd2);
                } else {
                    wednesdayStr2 = buildEntryWithId(wednesdayId2, wednesdayStart2, wednesdayEnd2);
                }
            }

            displayHours.add(new OperationHour("", "WED", wednesdayStart1.getText().toString(),

                    wednesdayEnd1.getText().toString()));

            if (wednesdayRow2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "WED", wednesdayStart2.getText().toString(),

                        wednesdayEnd2.getText().toString()));
            }
        }

        String thursdayStr1 = "";
        String thursdayStr2 = "";
        // Thursday applies the same rules.
        if (thursdayCheckBox.isChecked()) {
            if (thursdayStart1Picked) {
                if (thursdayId1.isEmpty()) {
                    thursdayStr1 = buildUpperEntry("THU", thursdayStart1, thursdayEnd1);
                } else {
                    thursdayStr1 = buildEntryWithId(thursdayId1, thursdayStart1, thursdayEnd1);
                }
            }

            if (thursdayStart2Picked && thursdayRow2.getVisibility() == View.VISIBLE) {
                if (thursdayId2.isEmpty()) {
                    thursdayStr2 = buildUpperEntry("THU", thursdayStart2, thursdayEnd2);
                } else {
                    thursdayStr2 = buildEntryWithId(thursdayId2, thursdayStart2, thursdayEnd2);
                }
            }

            displayHours.add(new OperationHour("", "THU", thursdayStart1.getText().toString(),

                    thursdayEnd1.getText().toString()));

            if (thursdayRow2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "THU", thursdayStart2.getText().toString(),

                        thursdayEnd2.getText().toString()));
            }
        }

        String fridayStr1 = "";
        String fridayStr2 = "";
        // Friday applies the same rules.
        if (fridayCheckBox.isChecked()) {
            if (fridayStart1Picked) {
                if (fridayId1.isEmpty()) {
                    fridayStr1 = buildUpperEntry("FRI", fridayStart1, fridayEnd1);
                } else {
                    fridayStr1 = buildEntryWithId(fridayId1, fridayStart1, fridayEnd1);
                }
            }

            if (fridayStart2Picked && fridayRow2.getVisibility() == View.VISIBLE) {
                if (fridayId2.isEmpty()) {
                    fridayStr2 = buildUpperEntry("FRI", fridayStart2, fridayEnd2);
                } else {
                    fridayStr2 = buildEntryWithId(fridayId2, fridayStart2, fridayEnd2);
                }
            }

            displayHours.add(new OperationHour("", "FRI", fridayStart1.getText().toString(),

                    fridayEnd1.getText().toString()));

            if (fridayRow2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "FRI", fridayStart2.getText().toString(),

                        fridayEnd2.getText().toString()));
            }
        }

        String saturdayStr1 = "";
        String saturdayStr2 = "";
        // Saturday applies the same rules.
        if (saturdayCheckBox.isChecked()) {
            if (saturdayStart1Picked) {
                if (saturdayId1.isEmpty()) {
                    saturdayStr1 = buildUpperEntry("SAT", saturdayStart1, saturdayEnd1);
                } else {
                    saturdayStr1 = buildEntryWithId(saturdayId1, saturdayStart1, saturdayEnd1);
                }
            }

            if (saturdayStart2Picked && saturdayRow2.getVisibility() == View.VISIBLE) {
                if (saturdayId2.isEmpty()) {
                    saturdayStr2 = buildUpperEntry("SAT", saturdayStart2, saturdayEnd2);
                } else {
                    saturdayStr2 = buildEntryWithId(saturdayId2, saturdayStart2, saturdayEnd2);
                }
            }

            displayHours.add(new OperationHour("", "SAT", saturdayStart1.getText().toString(),

                    saturdayEnd1.getText().toString()));

            if (saturdayRow2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "SAT", saturdayStart2.getText().toString(),

                        saturdayEnd2.getText().toString()));
            }
        }
        String sundayStr1 = "";
        String sundayStr2 = "";
        // Sunday applies the same rules.
        if (sundayCheckBox.isChecked()) {
            if (sundayStart1Picked) {
                if (sundayId1.isEmpty()) {
                    sundayStr1 = buildUpperEntry("SUN", sundayStart1, sundayEnd1);
                } else {
                    sundayStr1 = buildEntryWithId(sundayId1, sundayStart1, sundayEnd1);
                }
            }

            if (sundayStart2Picked && sundayRow2.getVisibility() == View.VISIBLE) {
                if (sundayId2.isEmpty()) {
                    sundayStr2 = buildUpperEntry("SUN", sundayStart2, sundayEnd2);
                } else {
                    sundayStr2 = buildEntryWithId(sundayId2, sundayStart2, sundayEnd2);
                }
            }

            displayHours.add(new OperationHour("", "SUN", sundayStart1.getText().toString(),

                    sundayEnd1.getText().toString()));

            if (sundayRow2.getVisibility() == View.VISIBLE) {
                displayHours.add(new OperationHour("", "SUN", sundayStart2.getText().toString(),

                        sundayEnd2.getText().toString()));
            }
        }

        // The fourteen strings are always passed in Monday-to-Sunday, row-1-then-row-2 order, and
        // unused slots stay "".
        finishWithResult(mondayStr1, mondayStr2, tuesdayStr1, tuesdayStr2, wednesdayStr1, wednesdayStr2,
                thursdayStr1, thursdayStr2, fridayStr1, fridayStr2, saturdayStr1, saturdayStr2,
                sundayStr1, sundayStr2);
    }

    /**
     * Packs the result into three extras and ends the activity. Example: "MON,9:00 AM,12:00 PM",
     * then "" for Monday row 2, then "8,1:00 PM,5:00 PM" for Tuesday row 1 give arrOperationHour
     * "MON,9:00AM,12:00PM//8,1:00PM,5:00PM". A deletedHours list of ["4", "9"] gives
     * arrDeleteOperationHour "4,9", and both extras are "" when there is nothing to send.
     */
    private void finishWithResult(String mondayStr1, String mondayStr2, String tuesdayStr1, String tuesdayStr2,
                                  String wednesdayStr1, String wednesdayStr2, String thursdayStr1, String thursdayStr2,
                                  String fridayStr1, String fridayStr2, String saturdayStr1, String saturdayStr2,
                                  String sundayStr1, String sundayStr2) {
        // Entries are joined with "//" after removing whitespace; deleted ids are joined with ","
        ArrayList<String> hourList = new ArrayList<>();
        hourList.add(mondayStr1);
        hourList.add(mondayStr2);
        hourList.add(tuesdayStr1);
        hourList.add(tuesdayStr2);
        hourList.add(wednesdayStr1);
        hourList.add(wednesdayStr2);
        hourList.add(thursdayStr1);
        hourList.add(thursdayStr2);
        hourList.add(fridayStr1);
        hourList.add(fridayStr2);
        hourList.add(saturdayStr1);
        hourList.add(saturdayStr2);
        hourList.add(sundayStr1);
        hourList.add(sundayStr2);


        String finalString = "";
        String finalStringForDelete = "";
        for (int i = 0; i < hourList.size(); i++) {
            // Every whitespace run is removed, including the space before AM/PM inside each time.
            String str = hourList.get(i).replaceAll("\\s+", "");
            if (!str.isEmpty()) {
                // Empty slots are skipped, so the result never starts with "//" or contains
                // "////".
                if (finalString.isEmpty()) {
                    finalString = str;
                } else {
                    finalString = finalString.concat("//").concat(str);
                }
            }
        }

        // Ids are joined in the order they were queued.
        for (int i = 0; i < deletedHours.size(); i++) {
            if (finalStringForDelete.isEmpty()) {
                finalStringForDelete = deletedHours.get(i);
            } else {
                finalStringForDelete = finalStringForDelete.concat(",").concat(deletedHours.get(i));
            }
        }


        Log.d("finalString:", finalString);
        Log.d("finalStringForDelete", finalStringForDelete);


        // A fresh Intent carries the result back to the caller; the launching intent is not
        // reused.
        Intent i = new Intent();
        i.putExtra("arrOperationHour", finalString);
        i.putExtra("arrDeleteOperationHour", finalStringForDelete);
        // The display list goes back as parcelables with empty ids, separate from the string
        // entries.
        i.putParcelableArrayListExtra("operationHourListForDisplay", displayHours);
        // RESULT_OK is set before finish() so the caller receives the data.
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Builds "DAY,start,end", such as "MON,9:00 AM,5:00 PM", for a row with no loaded id. Commas
     * separate the three fields, and picker-written times contain none.
     */
    private String buildUpperEntry(String day, EditText startTime, EditText endTime) {
        return day.toUpperCase() + "," + startTime.getText().toString() + "," + endTime.getText().
                toString();
    }

    // Entry for an existing hour, keyed by its id instead of the day
    private String buildEntryWithId(String dayID, EditText startTime, EditText endTime) {
        // It keeps the same comma layout as buildUpperEntry; only the first field differs.
        return dayID + "," + startTime.getText().toString() + "," + endTime.getText().toString();
    }

    /**
     * Shows a non-cancelable message dialog. Code 100 picks the empty-field text and code 200 the
     * invalid-time text, while any other code leaves the message empty.
     */
    private void showErrorDialog(int alertType) {

        // The view is inflated with no parent, because the AlertDialog becomes its container.
        View dialogview_error = LayoutInflater.from(this).inflate(R.layout.dialog_action_fail, null);

        String msg = "";
        switch (alertType) {
            case 100: //Blank Entry
                msg = getResources().getString(R.string.txt_empty_field_error);
                break;
            case 200: //Invalid Time Entry
                msg = getResources().getString(R.string.txt_invalid_time_error);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogview_error);
        // Back presses and outside taps do not close the dialog; only the OK button does.
        builder.setCancelable(false);

        Button btn_ok = (Button) dialogview_error.findViewById(R.id.btn_ok);

        TextView tv_message = (TextView) dialogview_error.findViewById(R.id.tv_msg);

        TextView tv_title = (TextView) dialogview_error.findViewById(R.id.tv_title);

        // The title view is detached from its parent just after this lookup, so the dialog shows
        // only the message and the OK button.
        LinearLayout layout_root = (LinearLayout) dialogview_error.findViewById(R.id.layout_root);

        ((ViewManager) tv_title.getParent()).removeView(tv_title);

        // The custom dialog and button drawables are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            tv_message.setText(msg);
        } catch (Exception e) {
            Log.e("OperationHourEditActivity", "" + e.getMessage());
        }

        error_dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        error_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        error_dialog.show();

        // The listener is attached after show(), which still works because btn_ok belongs to the
        // view the dialog is already displaying.
        btn_ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                error_dialog.dismiss();
            }

        });
    }
}
