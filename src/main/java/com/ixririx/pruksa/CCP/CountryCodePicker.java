package com.ixririx.pruksa.CCP;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ixririx.pruksa.SearchableSpinner.SearchableListDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Country calling-code picker. It shows the chosen country and code ("TH +66"); a tap opens a
 * searchable country list. A registered number field receives the national part of a full number
 * given to setFullNumber, and the form puts getSelectedCountryCodeWithPlus in front of it again.
 */
public class CountryCodePicker extends AppCompatTextView implements SearchableListDialog.SearchableItem<String> {

    /**
     * ISO 3166 code and calling code of each country. The first one is the default; where
     * countries share a code, the one listed first is taken for a full number.
     */
    private static final String COUNTRIES = "TH66,MY60,SG65,US1,GB44,RU7,AU61,GP590,RE262,MA212,NO47,FI358,IT39,"
            + "AF93,AL355,DZ213,AS1684,AD376,AO244,AI1264,AQ672,AG1268,AR54,AM374,AW297,AT43,AZ994,BS1242,BH973,"
            + "BD880,BB1246,BY375,BE32,BZ501,BJ229,BM1441,BT975,BO591,BA387,BW267,BR55,IO246,VG1284,BN673,BG359,"
            + "BF226,BI257,KH855,CM237,CA1,CV238,KY1345,CF236,TD235,CL56,CN86,CX61,CC61,CO57,KM269,CK682,CR506,"
            + "HR385,CU53,CW599,CY357,CZ420,CD243,DK45,DJ253,DM1767,DO1809,TL670,EC593,EG20,SV503,GQ240,ER291,"
            + "EE372,ET251,FK500,FO298,FJ679,FR33,GF594,PF689,GA241,GM220,GE995,DE49,GH233,GI350,GR30,GL299,"
            + "GD1473,GU1671,GT502,GG44,GN224,GW245,GY592,HT509,HN504,HK852,HU36,IS354,IN91,ID62,IR98,IQ964,"
            + "IE353,IM44,IL972,CI225,JM1876,JP81,JE44,JO962,KZ7,KE254,KI686,XK383,KW965,KG996,LA856,LV371,"
            + "LB961,LS266,LR231,LY218,LI423,LT370,LU352,MO853,MK389,MG261,MW265,MV960,ML223,MT356,MH692,MQ596,"
            + "MR222,MU230,YT262,MX52,FM691,MD373,MC377,MN976,ME382,MS1664,MZ258,MM95,NA264,NR674,NP977,NL31,"
            + "NC687,NZ64,NI505,NE227,NG234,NU683,NF672,KP850,MP1670,OM968,PK92,PW680,PS970,PA507,PG675,PY595,"
            + "PE51,PH63,PL48,PT351,PR1787,QA974,CG242,RO40,RW250,BL590,SH290,KN1869,LC1758,MF590,PM508,VC1784,"
            + "WS685,SM378,ST239,SA966,SN221,RS381,SC248,SL232,SX1721,SK421,SI386,SB677,SO252,ZA27,KR82,SS211,"
            + "ES34,LK94,SD249,SR597,SZ268,SE46,CH41,SY963,TW886,TJ992,TZ255,TG228,TK690,TO676,TT1868,TN216,"
            + "TR90,TM993,TC1649,TV688,VI1340,UG256,UA380,AE971,UY598,UZ998,VU678,VA379,VE58,VN84,WF681,EH212,"
            + "YE967,ZM260,ZW263";

    private static final ArrayList<String[]> countries = new ArrayList<>();

    static {
        for (String entry : COUNTRIES.split(",")) {
            countries.add(new String[]{entry.substring(0, 2), entry.substring(2)});
        }
    }

    private String[] selected = countries.get(0);
    private EditText numberField;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        select(countries.get(0));
    }

    /** The chosen country's calling code, e.g. "+66". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + selected[1];
    }

    /** The field that holds the number without its country code. */
    public void registerCarrierNumberEditText(EditText field) {
        numberField = field;
    }

    // The same binding under the other names the forms call it by
    public void registerNumberEditText(EditText field) {
        registerCarrierNumberEditText(field);
    }

    public void registerPhoneNumberEditText(EditText field) {
        registerCarrierNumberEditText(field);
    }

    public void registerNumberField(EditText field) {
        registerCarrierNumberEditText(field);
    }

    public void setMobileEditText(EditText field) {
        registerCarrierNumberEditText(field);
    }

    public void setPhoneNumberEditText(EditText field) {
        registerCarrierNumberEditText(field);
    }

    /**
     * Splits a full number such as "+66 81 234 5678": the country whose code it starts with is
     * chosen (the current one first, then the longest code) and the rest goes to the number field.
     */
    public void setFullNumber(String fullNumber) {
        String digits = fullNumber.replaceAll("[^0-9]", "");
        String[] match = digits.startsWith(selected[1]) ? selected : null;
        for (String[] country : countries) {
            if (digits.startsWith(country[1]) && (match == null || country[1].length() > match[1].length())) {
                match = country;
            }
        }
        if (match != null) {
            select(match);
            digits = digits.substring(match[1].length());
        }
        if (numberField != null) {
            numberField.setText(digits);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return false;
        }
        ArrayList<String> labels = new ArrayList<>();
        for (String[] country : countries) {
            labels.add(label(country));
        }
        SearchableListDialog dialog = SearchableListDialog.newInstance(labels);
        dialog.setSearchableItem(this);
        dialog.show(((Activity) context).getFragmentManager(), "CountryCodePicker");
        return true;
    }

    /** Called by the country list with the chosen line. */
    @Override
    public void onItemSelected(String item, int position) {
        for (String[] country : countries) {
            if (label(country).equals(item)) {
                select(country);
                return;
            }
        }
    }

    private static String label(String[] country) {
        return new Locale("", country[0]).getDisplayCountry() + " (+" + country[1] + ")";
    }

    private void select(String[] country) {
        selected = country;
        setText(country[0] + " +" + country[1]);
    }
}
