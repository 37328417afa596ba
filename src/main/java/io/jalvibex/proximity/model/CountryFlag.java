/*
 * Plain mutable holder pairing a country's name, an int image value and a text code, with
 * constructors for empty, unnamed and fully named instances.
 */
package io.jalvibex.proximity.model;

public class CountryFlag  {
    public String fullName;
    public int imgCountryFlag;
    public String textCountryCode;

    /**
     * Leaves both strings null and the int zero.
     */
    public CountryFlag() {

    }

    public CountryFlag(int imgCountryFlag, String textCountryCode) {
        // Uses an empty name rather than null when none is given.
        this.fullName="";
        this.imgCountryFlag = imgCountryFlag;
        this.textCountryCode = textCountryCode;
    }

    public CountryFlag(String fullName, int imgCountryFlag, String textCountryCode) {
        this.fullName = fullName;
        this.imgCountryFlag = imgCountryFlag;
        this.textCountryCode = textCountryCode;
    }
}
