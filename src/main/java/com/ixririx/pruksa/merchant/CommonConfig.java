package com.ixririx.pruksa.merchant;

import android.text.Html;

/**
 * Text helpers of the merchant screens.
 */
public class CommonConfig {

    /**
     * Renders a store text that may carry HTML markup, keeping its line breaks. Null or "null"
     * gives "".
     */
    public static CharSequence formatText(String text) {
        if (text == null || text.equalsIgnoreCase("null")) {
            return "";
        }
        return Html.fromHtml(text.replace("\r\n", "\n").replace("\n", "<br>"));
    }
}
