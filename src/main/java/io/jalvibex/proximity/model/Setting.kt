/*
 * In-memory holder that is not a Parse object, copying constructor arguments into mutable
 * properties, for example name into title.
 */
package io.jalvibex.proximity.model

class Setting(name: String, tag: String, imgRes: Int, dest: String, clr: Int) {
    var title = name
    var icon = imgRes
    var destination = dest
    var color = clr
    var tag = tag
}
