/*
 * Maps the Parse class ProxyMultiLanguagesHTML onto a ParseObject with four nullable string
 * fields.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.ParseDelegate

/**
 * The server-side class is chosen by this annotation name, not by the Kotlin class name.
 */
@ParseClassName("ProxyMultiLanguagesHTML")
class SpecialConfig : ParseObject() {
    var tag by ParseDelegate<String?>(null)
    var en by ParseDelegate<String?>(null)
    var ind by ParseDelegate<String?>(null)
    var th by ParseDelegate<String?>(null)
}
