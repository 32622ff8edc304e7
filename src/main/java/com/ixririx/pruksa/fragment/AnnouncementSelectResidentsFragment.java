/*
 * Builds a flat list of selectable rows from the account's blocks/streets and their levels, and
 * shows it as a multiple-choice list. It turns the ticked rows back into the grouped JSON kept in
 * shared preferences. loadRows fills rows, and both init and onCreateView need that done first,
 * because save and isSaved map list positions to rows. save groups the positions by block id, and
 * isSaved checks one row against the saved JSON to tick it again. A stored empty string means
 * nothing was chosen, while a missing key means nothing was saved yet, and the screen treats the
 * two differently.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks which blocks/streets and levels an announcement to residents goes to. The choice is kept
 * in "iNeighbourAppPref" under "arrStreetLevels" - JSON
 * [{id, type, name, LEVEL: [{levelId, level}] | "null"}] - which EditAnnouncementFragment sends.
 * init() preselects every block/street and level without showing the screen.
 */
public class AnnouncementSelectResidentsFragment extends Fragment {

    /**
     * The same preference file and key are used for reading in onCreateView and writing in save.
     */
    private static final String PREFS = "iNeighbourAppPref", KEY = "arrStreetLevels";

    /** One row per level of a block, or one row for a block/street without levels. */
    private ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    private ListView listView;

    /**
     * Preselects all residents: every block/street and level goes into the saved choice.
     */
    public void init(Context context) {
        // rows must be filled first, because save looks rows up by position.
        loadRows(context);
        ArrayList<Integer> all = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            all.add(i);
        }
        // For example, a block with levels 1 and 2 plus a street without levels gives three rows,
        // so positions [0, 1, 2] are saved.
        save(context, all);
    }

    /**
     * Rows come from the block list of the account settings; levels per block from its
     * "block_level" entry ([{blockId, level: [{levelId, level}] | "null"}]).
     */
    private void loadRows(Context context) {
        // Cleared so that a repeated call does not append the same rows twice.
        rows.clear();
        AccountSettingManager settings = new AccountSettingManager(context);
        ArrayList<HashMap<String, Object>> blocks = settings.getBlockList(context);
        if (blocks == null) {
            // With no block list, rows stays empty: the list shows nothing and save stores an
            // empty string.
            return;
        }
        HashMap<String, JSONArray> levelsByBlock = new HashMap<>();
        String blockLevel = settings.getAvailabilityMap().get("block_level");
        try {
            // Parsed only when the value starts like a JSON array. Otherwise no block gets levels
            // and each one is a single row.
            if (blockLevel != null && blockLevel.startsWith("[")) {
                JSONArray array = new JSONArray(blockLevel);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject block = array.getJSONObject(i);
                    // A level of "null", in any letter case, leaves the block out of
                    // levelsByBlock, so it gets one row without a level.
                    if (!block.getString("level").equalsIgnoreCase("null")) {
                        levelsByBlock.put(block.getString("blockId"), new JSONArray(block.get("level").toString()));
                    }
                }
            }
            for (HashMap<String, Object> block : blocks) {
                String id = (String) block.get("blockStreetId");
                JSONArray levels = levelsByBlock.get(id);
                // A block missing from levelsByBlock still gives one row, but a block whose level
                // array is empty gives none.
                int count = levels == null ? 1 : levels.length();
                for (int j = 0; j < count; j++) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("id", id);
                    row.put("type", (String) block.get("type"));
                    row.put("name", (String) block.get("name"));
                    // Only level rows carry levelId and level, and later code tells the two row
                    // kinds apart by containsKey on these keys.
                    if (levels != null) {
                        row.put("levelId", levels.getJSONObject(j).getString("levelId"));
                        row.put("level", levels.getJSONObject(j).getString("level"));
                    }
                    rows.add(row);
                }
            }
        } catch (JSONException e) {
            // A JSON error stops filling at that point, and the rows built so far stay.
            Log.e("AnnouncementSelectRes", "Error :" + e.getMessage());
        }
    }

    /**
     * Groups the chosen rows by block/street and stores them as the announcement's street levels.
     */
    private void save(Context context, ArrayList<Integer> positions) {
        JSONArray result = new JSONArray();
        HashMap<String, JSONObject> byBlock = new HashMap<>();
        try {
            for (int position : positions) {
                HashMap<String, String> row = rows.get(position);
                // Rows of one block share one JSONObject, so their levels collect in a single
                // LEVEL array. result keeps blocks in the order they are first met.
                JSONObject block = byBlock.get(row.get("id"));
                if (block == null) {
                    block = new JSONObject();
                    block.put("id", row.get("id"));
                    block.put("type", row.get("type"));
                    block.put("name", row.get("name"));
                    // A block without levels stores the text "null" as LEVEL. isSaved's
                    // optJSONArray then returns null for it.
                    block.put("LEVEL", row.containsKey("levelId") ? new JSONArray() : "null");
                    byBlock.put(row.get("id"), block);
                    result.put(block);
                }
                if (row.containsKey("levelId")) {
                    JSONObject level = new JSONObject();
                    level.put("levelId", row.get("levelId"));
                    level.put("level", row.get("level"));
                    // All rows of one block come from the same levels array in loadRows, so they
                    // either all have levelId or none do. That guarantees the array created above
                    // exists here.
                    block.getJSONArray("LEVEL").put(level);
                }
            }
        } catch (JSONException e) {
            Log.e("AnnouncementSelectRes", "Error :" + e.getMessage());
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Nothing ticked is stored as an empty string, not "[]", and onCreateView reads it as
        // "nothing chosen".
        editor.putString(KEY, result.length() == 0 ? "" : result.toString());
        // commit() writes synchronously, so the value is stored before the caller goes on, such as
        // before the done button pops the screen.
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement_select_residents, container, false);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        final CheckBox selectAllBox = (CheckBox) view.findViewById(R.id.cb_select_all);
        listView = (ListView) view.findViewById(R.id.lv_street_level);
        Button doneButton = (Button) view.findViewById(R.id.btn_done);

        hostNameView.setText(getResources().getString(R.string.txt_select_residents));
        // Rows are rebuilt each time the view is created, so list positions match rows.
        loadRows(getActivity());

        ArrayList<String> labels = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            // A level row is labelled as the name, " - ", the txt_level text and the level number.
            // A block without levels is labelled with its name only.
            labels.add(row.containsKey("level") ? row.get("name") + " - " + getResources().getString(R.string.txt_level) + " " + row.get("level") : row.get("name"));
        }
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));

        // The saved choice is ticked again; with none saved, everything is.
        String saved = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        for (int i = 0; i < rows.size(); i++) {
            // A null saved value (never saved) ticks every row, and an empty one ticks none. Any
            // other value checks each row against the saved JSON.
            listView.setItemChecked(i, saved == null || (!saved.equals("") && isSaved(saved, rows.get(i))));
        }
        // Select all starts checked only when every row is ticked. With no rows, 0 equals 0, so it
        // is checked too.
        selectAllBox.setChecked(listView.getCheckedItemCount() == rows.size());

        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking or unticking select all sets every row to that state.
                for (int i = 0; i < rows.size(); i++) {
                    listView.setItemChecked(i, isChecked);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back without Done leaves the saved choice unchanged.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> chosen = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        chosen.add(i);
                    }
                }
                // Saves positions that match the current rows, since rows was loaded by this same
                // view.
                save(getActivity(), chosen);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /**
     * A row matches when a saved block has its id and, for a level row, also lists its levelId. A
     * block-only row matches on id alone. The saved text is parsed again for each row, and a JSON
     * error counts as no match.
     */
    private static boolean isSaved(String saved, HashMap<String, String> row) {
        try {
            JSONArray blocks = new JSONArray(saved);
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.getJSONObject(i);
                if (!block.getString("id").equals(row.get("id"))) {
                    continue;
                }
                if (!row.containsKey("levelId")) {
                    return true;
                }
                // optJSONArray returns null for the text "null", so a level row does not match a
                // block saved without levels.
                JSONArray levels = block.optJSONArray("LEVEL");
                for (int j = 0; levels != null && j < levels.length(); j++) {
                    if (levels.getJSONObject(j).getString("levelId").equals(row.get("levelId"))) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("AnnouncementSelectRes", "Error :" + e.getMessage());
        }
        return false;
    }
}
