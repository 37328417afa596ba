// Stand-in for Google Maps SDK (play-services-maps) CameraPosition: a small working replacement (the maps
// renderer is replaced by a stand-in that draws nothing); it is where the map's camera points.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
