// Stand-in for Google Maps SDK (play-services-maps) LatLng: a small working replacement with only the members
// this app calls (the maps renderer is replaced by a stand-in that draws nothing).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
