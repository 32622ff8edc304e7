// Stand-in for TextDrawable's ColorGenerator (com.amulyakhare:com.amulyakhare.textdrawable is not
// served on Maven Central). The app only takes the MATERIAL generator and picks no colour from it.
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {
    public static ColorGenerator MATERIAL = new ColorGenerator();

    private ColorGenerator() {
    }
}
