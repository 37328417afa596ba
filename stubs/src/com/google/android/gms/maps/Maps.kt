// Stand-in for Google Maps SDK (play-services-maps): a small working replacement with only the members this app
// calls. It draws nothing: the map fragment shows an empty view and the map only keeps its camera position.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** A camera move, made by CameraUpdateFactory. */
class CameraUpdate internal constructor(internal val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(CameraPosition(latLng, zoom))
}

class GoogleMap internal constructor() {

    /** Where the camera points; null until the first camera move. */
    var cameraPosition: CameraPosition? = null
        private set

    /** Moves the camera at once (nothing is drawn, so there is nothing to animate). */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }
}

class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    /** Calls back on the main thread with this fragment's map. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
