package com.ralsadex.clubmovil;

/**
 * Spinner item: key is the code behind the choice, value the text the spinner shows.
 */
public class RegSpinner {
    public String key;
    public String value;

    public RegSpinner(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
