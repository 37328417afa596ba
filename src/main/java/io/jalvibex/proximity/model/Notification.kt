/*
 * Maps the ProxyNotifications Parse class onto typed properties; each delegate reads and writes
 * the Parse field named after its property.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.attribute
import com.parse.ktx.delegates.booleanAttribute
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("ProxyNotifications")
class Notification : ParseObject() {
    var title by stringAttribute()
    var content by stringAttribute()
    var isRead by booleanAttribute()
    /**
     * Declared nullable, so a notification may have no customer set.
     */
    var customer by attribute<Customer?>()
}
