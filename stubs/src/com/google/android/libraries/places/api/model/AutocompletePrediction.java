// Stand-in for the Google Places SDK for Android: a small working replacement with only the members this app
// calls (the library is not served by any registry). It answers from a built-in list of addresses.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction {

    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final Integer distanceMeters;
    private final String query;

    /** query: the text typed, marked with the style passed to the get...Text methods. */
    public AutocompletePrediction(String placeId, String primaryText, String secondaryText,
                                  Integer distanceMeters, String query) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.distanceMeters = distanceMeters;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    public Integer getDistanceMeters() {
        return distanceMeters;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(primaryText + ", " + secondaryText, matchStyle);
    }

    private SpannableString styled(String text, CharacterStyle matchStyle) {
        SpannableString result = new SpannableString(text);
        if (matchStyle == null || query == null || query.isEmpty()) {
            return result;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        String match = query.toLowerCase(Locale.ROOT);
        for (int i = lower.indexOf(match); i >= 0; i = lower.indexOf(match, i + match.length())) {
            result.setSpan(CharacterStyle.wrap(matchStyle), i, i + match.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    @Override
    public String toString() {
        return placeId + ": " + primaryText + ", " + secondaryText;
    }
}
