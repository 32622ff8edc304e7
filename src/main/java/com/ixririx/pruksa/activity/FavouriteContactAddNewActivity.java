/*
 * Shows one of two add forms in a single container, or reads a contact from the device address
 * book into the favourite-contact form. showInitialFragment picks the form from the actionCode
 * extra. Code 300 instead goes through requestContactPermission, onRequestPermissionsResult and
 * the contact picker, and onActivityResult then shows FavouriteContactAddNewFragment with the
 * picked name and number. Permission request code 2 and activity request code 300 tie these
 * callbacks together; a denied permission or a cancelled pick finishes the activity.
 */
package com.ixririx.pruksa.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.FavouriteContactAddNewFragment;
import com.ixririx.pruksa.fragment.Residence.VisitorListingAddNewFragment;
import com.ixririx.pruksa.utils.CommonUtilities;

public class FavouriteContactAddNewActivity extends AppCompatActivity {
    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Used by both permission request calls, so the dialog path and the direct path ask for the
     * same single permission.
     */
    String [] permissions = {Manifest.permission.READ_CONTACTS};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_contact_add_new);

        // setStatusBarColor exists from API 21 and takes effect only with the translucent-status
        // flag cleared and the system-bar-backgrounds flag set, so both flags change first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
        }

        showInitialFragment();
    }

    private void showInitialFragment(){
        Intent intent = getIntent();
        // With no actionCode extra the value is 0, no case matches, and the container stays empty.
        int actionCode = intent.getIntExtra("actionCode", 0);
        Fragment fragment = null;

        switch (actionCode){
            case 100: fragment = new FavouriteContactAddNewFragment(); break;
            case 200: fragment = new VisitorListingAddNewFragment(); break;
            // No fragment is set on this path, so the transaction below is skipped; the form is
            // added later in onActivityResult.
            case 300: requestContactPermission();
        }

        if (fragment != null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container_add_fav_contact, fragment);
            fragmentTransaction.commit();
        }
    }

    public void requestContactPermission(){
        // Three outcomes: already granted opens the picker at once, a needed rationale shows a
        // dialog first, and any other case asks straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                TextView tvTitle = new TextView(this);
                tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTextSize(18);
                tvTitle.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(tvTitle);
                alertDialog.setMessage(Html.fromHtml("<b>Access device contacts</b><br/>" +
                        "Harborview needs access to read device contacts. " +
                        "You can always change this later from settings."));

                // Not cancelable and with only an ALLOW button, so the dialog closes only by going
                // on to the system permission request.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                ActivityCompat.requestPermissions(FavouriteContactAddNewActivity.this,
                                        permissions, 2);
                            }
                        });

                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, 2);
            }
        }
        else {
            // contactPickerOpened is set only on this already-granted path, not when the picker
            // opens after a fresh grant.
            CommonUtilities.contactPickerOpened = true;
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 300 is the request code passed to both picker launches.
        if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                Uri contactUri = data.getData();
                Cursor cursor = getContentResolver().query(contactUri,
                        null, null, null, null);

                String contactName = "";
                String contactNumber = "";

                // If the cursor has no row, name and number stay empty strings, and the form still
                // opens with them.
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    String contactId = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.Contacts._ID));
                    String hasPhone = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // HAS_PHONE_NUMBER holds "1" when the contact has at least one number.
                    if (Integer.valueOf(hasPhone) == 1) {
                        // Query and loop for every phone number of the contact
                        Cursor phoneCursor = getContentResolver()
                                .query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null, "contact_id = ?",
                                        new String[]{contactId}, null);
                        // Each row overwrites contactNumber, so the last phone number returned is
                        // kept; a contact with two numbers yields the second.
                        while (phoneCursor.moveToNext()) {
                            contactNumber = phoneCursor.getString(phoneCursor.
                                    getColumnIndex(ContactsContract.
                                            CommonDataKinds.Phone.NUMBER));
                        }
                        phoneCursor.close();
                    }
                }

                cursor.close();

                // Replaces whatever the container holds with a new form that carries the picked
                // contact as arguments.
                Fragment fragment = new FavouriteContactAddNewFragment();

                Bundle data1 = new Bundle();
                data1.putString("contactName", contactName);
                data1.putString("contactMobileNumber", contactNumber);
                fragment.setArguments(data1);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_add_fav_contact, fragment);
                fragmentTransaction.commit();
            } else {
                // A cancelled pick closes the activity, since the container is still empty on the
                // 300 path.
                finish();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // grantResults can be empty when the request is interrupted; that case is treated
                // like a denial and finishes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startActivityForResult(new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI), 300);

                }

                else {
                    finish();
                }
        }
    }
}
