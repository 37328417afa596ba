// Stand-in for Firebase Crashlytics: a small working replacement with only the members this app calls
// (the library is not served by any registry). It reports nothing: it only keeps the custom keys in memory.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    private val keys = LinkedHashMap<String, Any>()

    /** The custom keys set so far (what a crash report would carry). */
    val customKeys: Map<String, Any>
        get() = synchronized(keys) { LinkedHashMap(keys) }

    fun setCustomKey(key: String, value: String) {
        synchronized(keys) { keys[key] = value }
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

/** Receiver of the setCustomKeys { key(...) } block. */
class KeyValueBuilder(private val crashlytics: FirebaseCrashlytics) {

    fun key(key: String, value: String) = crashlytics.setCustomKey(key, value)
}
