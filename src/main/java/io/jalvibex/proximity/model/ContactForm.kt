/*
 * Holds one contact-form submission as a Parse object of class ContactForm, storing each string
 * property under a field of its own name.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("ContactForm")
class ContactForm : ParseObject() {
    var name: String by stringAttribute()
    var phone: String by stringAttribute()
    var email: String by stringAttribute()
    var message: String by stringAttribute()
}
