// Stand-in for com.google.firebase.ktx.Firebase (the KTX entry point, no longer in the firebase-common artifacts
// on the class path): a small working replacement with only the members this app calls.
package com.google.firebase.ktx

/** Receiver of the Firebase KTX extension properties (e.g. Firebase.crashlytics). */
object Firebase
