/*
 * Clears the editable whenever its whole content is a single "0", so a zero typed into an empty
 * field is dropped; the other callbacks do nothing.
 */
package io.jalvibex.proximity.activity

import android.text.Editable
import android.text.TextWatcher

internal class LeadingZeroWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (s.toString().length == 1 && s.toString().startsWith("0")) {
            s?.clear()
        }
    }
}
