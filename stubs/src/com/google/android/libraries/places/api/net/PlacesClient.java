// Stand-in for the Google Places SDK for Android: a small working replacement with only the members this app
// calls (the library is not served by any registry). It answers from a built-in list of addresses.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Made by Places.createClient(context). */
public final class PlacesClient {

    public PlacesClient() {
    }

    /** Predictions for the addresses having the query in any of their fields (ignoring case). */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (!query.isEmpty()) {
            for (SampleAddresses.Entry entry : SampleAddresses.ALL) {
                if (entry.matches(query)) {
                    predictions.add(new AutocompletePrediction(entry.placeId, entry.name, entry.formattedAddress(),
                            null, request.getQuery().trim()));
                }
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    /** The place with the asked fields; fails with an ApiException for an unknown place id. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (SampleAddresses.Entry entry : SampleAddresses.ALL) {
            if (entry.placeId.equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(entry.toPlace(request.getPlaceFields())));
            }
        }
        Status status = new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place with id " + request.getPlaceId());
        return Tasks.forException(new ApiException(status));
    }
}
