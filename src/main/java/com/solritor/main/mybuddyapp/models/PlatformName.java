/*
 * Lists two platforms, each with a display text, and finds a constant by that text.
 */
package com.solritor.main.mybuddyapp.models;

import java.util.HashMap;
import java.util.Map;

public enum PlatformName {


    BFR_PROD("BFR prod"), TEAMNET_PROD("Teamnet prod");

    private String displayedText;
    /**
     * Maps display text to constant. It is sized to the constant count with load factor 1, so it
     * never resizes.
     */
    private static final Map<String, PlatformName> map = new HashMap<>(PlatformName.values().length, 1);
    static {
        for (PlatformName p : PlatformName.values()) {
            map.put(p.displayedText, p);
        }
    }
    /**
     * The match is exact and case-sensitive: of("BFR prod") gives BFR_PROD, while "bfr prod" or
     * null throws IllegalArgumentException.
     */
    public static PlatformName of(String name){
        PlatformName result = map.get(name);
        if(result == null){
            throw new IllegalArgumentException("Invalid name: " + name);
        }
        return result;
    }

    private PlatformName(String displayedText) {
        this.displayedText = displayedText;
    }

    public String getDisplayedText() {
        return displayedText;
    }

    /**
     * The map keeps the texts from class loading, so of() does not find a text set here.
     */
    public void setDisplayedText(String displayedText) {
        this.displayedText = displayedText;
    }

}
