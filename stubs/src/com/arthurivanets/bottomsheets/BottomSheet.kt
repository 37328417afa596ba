// Stand-in for arthurivanets Bottom Sheets (com.arthurivanets.bottomsheets): a small working replacement with only
// the members this app calls (the library is not served by any registry).
package com.arthurivanets.bottomsheets

interface BottomSheet {

    fun show()

    fun dismiss(animate: Boolean)

    fun interface OnDismissListener {
        fun onDismiss(bottomSheet: BottomSheet)
    }
}
