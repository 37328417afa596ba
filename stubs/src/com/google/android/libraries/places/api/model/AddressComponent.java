// Stand-in for the Google Places SDK for Android: a small working replacement with only the members this app
// calls (the library is not served by any registry). It answers from a built-in list of addresses.
package com.google.android.libraries.places.api.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AddressComponent {

    private final String name;
    private final String shortName;
    private final List<String> types;

    public AddressComponent(String name, String shortName, String... types) {
        this.name = name;
        this.shortName = shortName;
        this.types = Collections.unmodifiableList(Arrays.asList(types));
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return types;
    }

    @Override
    public String toString() {
        return name + " " + types;
    }
}
