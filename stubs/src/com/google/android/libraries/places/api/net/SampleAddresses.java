// Stand-in for the Google Places SDK for Android: a small working replacement with only the members this app
// calls (the library is not served by any registry). It answers from a built-in list of addresses.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The addresses the stand-in knows (Indonesia and Singapore). */
final class SampleAddresses {

    static final List<Entry> ALL = Arrays.asList(
            new Entry("place-id-grand-indonesia", "Grand Indonesia", "1", "Jl. M.H. Thamrin", "Jakarta Pusat",
                    "DKI Jakarta", "10310", "Indonesia", "ID", -6.195100, 106.821000),
            new Entry("place-id-pacific-place", "Pacific Place", "52-53", "Jl. Jend. Sudirman", "Jakarta Selatan",
                    "DKI Jakarta", "12190", "Indonesia", "ID", -6.224400, 106.809800),
            new Entry("place-id-paris-van-java", "Paris Van Java", "131-139", "Jl. Sukajadi", "Bandung",
                    "Jawa Barat", "40162", "Indonesia", "ID", -6.889100, 107.596000),
            new Entry("place-id-tunjungan-plaza", "Tunjungan Plaza", "8-12", "Jl. Basuki Rachmat", "Surabaya",
                    "Jawa Timur", "60261", "Indonesia", "ID", -7.262300, 112.738700),
            new Entry("place-id-beachwalk-kuta", "Beachwalk Shopping Center", "1", "Jl. Pantai Kuta", "Kuta",
                    "Bali", "80361", "Indonesia", "ID", -8.717700, 115.168600),
            new Entry("place-id-ion-orchard", "ION Orchard", "2", "Orchard Turn", "Singapore",
                    null, "238801", "Singapore", "SG", 1.304000, 103.831800),
            new Entry("place-id-marina-bay-sands", "Marina Bay Sands", "10", "Bayfront Avenue", "Singapore",
                    null, "018956", "Singapore", "SG", 1.283400, 103.860700),
            new Entry("place-id-vivocity", "VivoCity", "1", "HarbourFront Walk", "Singapore",
                    null, "098585", "Singapore", "SG", 1.264400, 103.822300));

    private SampleAddresses() {
    }

    static final class Entry {
        final String placeId;
        final String name;
        final String number;
        final String street;
        final String city;
        final String state;
        final String postalCode;
        final String country;
        final String countryCode;
        final LatLng latLng;

        Entry(String placeId, String name, String number, String street, String city, String state,
              String postalCode, String country, String countryCode, double lat, double lng) {
            this.placeId = placeId;
            this.name = name;
            this.number = number;
            this.street = street;
            this.city = city;
            this.state = state;
            this.postalCode = postalCode;
            this.country = country;
            this.countryCode = countryCode;
            this.latLng = new LatLng(lat, lng);
        }

        /** As written locally: "Jl. Sukajadi No. 131-139, Bandung, Jawa Barat 40162, Indonesia", "2 Orchard Turn, Singapore 238801". */
        String formattedAddress() {
            if ("SG".equals(countryCode)) {
                return number + " " + street + ", " + country + " " + postalCode;
            }
            return street + " No. " + number + ", " + city + ", " + state + " " + postalCode + ", " + country;
        }

        /**
         * Any field that contains the query as a substring, ignoring case, counts as a match,
         * unlike the Places SDK, whose predictions come from a ranked search on Google's servers.
         */
        boolean matches(String lowerCaseQuery) {
            for (String field : new String[] {name, number, street, city, state, postalCode, country, countryCode,
                    formattedAddress()}) {
                if (field != null && field.toLowerCase(Locale.ROOT).contains(lowerCaseQuery)) {
                    return true;
                }
            }
            return false;
        }

        Place toPlace(List<Place.Field> fields) {
            List<AddressComponent> components = new ArrayList<>();
            components.add(new AddressComponent(number, number, "street_number"));
            components.add(new AddressComponent(street, street, "route"));
            components.add(new AddressComponent(city, city, "locality", "political"));
            if (state != null) {
                components.add(new AddressComponent(state, state, "administrative_area_level_1", "political"));
            }
            components.add(new AddressComponent(country, countryCode, "country", "political"));
            components.add(new AddressComponent(postalCode, postalCode, "postal_code"));
            // Only ID, NAME, ADDRESS, LAT_LNG and ADDRESS_COMPONENTS are filled in; WEBSITE_URI
            // and PHONE_NUMBER are accepted but return nothing here, while the Places SDK returns
            // a website and phone number for places that have them.
            return new Place(
                    fields.contains(Place.Field.ID) ? placeId : null,
                    fields.contains(Place.Field.NAME) ? name : null,
                    fields.contains(Place.Field.ADDRESS) ? formattedAddress() : null,
                    fields.contains(Place.Field.LAT_LNG) ? latLng : null,
                    fields.contains(Place.Field.ADDRESS_COMPONENTS) ? AddressComponents.newInstance(components) : null);
        }
    }
}
