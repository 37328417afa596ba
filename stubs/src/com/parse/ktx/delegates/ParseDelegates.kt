// Stand-in for the Parse SDK KTX property delegates (com.parse.ktx.delegates): a small working replacement with
// only the members this app calls (no published release has this mix of constructors and functions).
package com.parse.ktx.delegates

import com.parse.ParseObject
import org.json.JSONObject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Column name: the given name, or the property name when it is null.
private fun columnOf(name: String?, property: KProperty<*>): String = name ?: property.name

private fun ParseObject.valueOf(key: String): Any? {
    val value = get(key)
    return if (value == JSONObject.NULL) null else value
}

private fun ParseObject.putOrRemove(key: String, value: Any?) {
    if (value == null) remove(key) else put(key, value)
}

/** Any column: reads the stored value cast to T, writes it (null removes the column). */
class ParseDelegate<T>(private val name: String? = null) : ReadWriteProperty<ParseObject, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: ParseObject, property: KProperty<*>): T =
        thisRef.valueOf(columnOf(name, property)) as T

    override fun setValue(thisRef: ParseObject, property: KProperty<*>, value: T) =
        thisRef.putOrRemove(columnOf(name, property), value)
}

/** Boolean column, false when missing. */
class BooleanParseDelegate(private val name: String? = null) : ReadWriteProperty<ParseObject, Boolean> {

    override fun getValue(thisRef: ParseObject, property: KProperty<*>): Boolean =
        thisRef.getBoolean(columnOf(name, property))

    override fun setValue(thisRef: ParseObject, property: KProperty<*>, value: Boolean) =
        thisRef.put(columnOf(name, property), value)
}

/** Int column, 0 when missing. */
class IntParseDelegate(private val name: String? = null) : ReadWriteProperty<ParseObject, Int> {

    override fun getValue(thisRef: ParseObject, property: KProperty<*>): Int =
        thisRef.getInt(columnOf(name, property))

    override fun setValue(thisRef: ParseObject, property: KProperty<*>, value: Int) =
        thisRef.put(columnOf(name, property), value)
}

/** Float column (any stored number), 0 when missing. */
class FloatParseDelegate(private val name: String? = null) : ReadWriteProperty<ParseObject, Float> {

    override fun getValue(thisRef: ParseObject, property: KProperty<*>): Float =
        thisRef.getNumber(columnOf(name, property))?.toFloat() ?: 0f

    override fun setValue(thisRef: ParseObject, property: KProperty<*>, value: Float) =
        thisRef.put(columnOf(name, property), value)
}

/** String column; filter is applied to the values written. */
class StringParseDelegate<S : String?>(
    private val name: String? = null,
    private val filter: (String) -> String = { it }
) : ReadWriteProperty<ParseObject, S> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: ParseObject, property: KProperty<*>): S =
        thisRef.getString(columnOf(name, property)) as S

    override fun setValue(thisRef: ParseObject, property: KProperty<*>, value: S) =
        thisRef.putOrRemove(columnOf(name, property), value?.let(filter))
}

/** List column: reads a List<T> (null when missing), writes any List<T> (null removes the column). */
class ListParseDelegate<T>(private val name: String? = null) {

    operator fun getValue(thisRef: ParseObject, property: KProperty<*>): MutableList<T>? =
        thisRef.getList(columnOf(name, property))

    operator fun setValue(thisRef: ParseObject, property: KProperty<*>, value: List<T>?) =
        thisRef.putOrRemove(columnOf(name, property), value)
}

// Lets `StringParseDelegate(name) { ... }` be used without a type argument or a declared property type.
fun StringParseDelegate(name: String?, filter: (String) -> String): StringParseDelegate<String> =
    StringParseDelegate<String>(name, filter)

fun <T> attribute(name: String? = null): ParseDelegate<T> = ParseDelegate(name)

fun <T> parseAttribute(name: String? = null): ParseDelegate<T> = ParseDelegate(name)

fun stringAttribute(name: String? = null, filter: (String) -> String = { it }): StringParseDelegate<String> =
    StringParseDelegate(name, filter)

@JvmName("typedStringAttribute")
fun <S : String?> stringAttribute(name: String? = null, filter: (String) -> String = { it }): StringParseDelegate<S> =
    StringParseDelegate<S>(name, filter)

fun booleanAttribute(name: String? = null): BooleanParseDelegate = BooleanParseDelegate(name)

fun intAttribute(name: String? = null): IntParseDelegate = IntParseDelegate(name)

fun <T> listAttribute(name: String? = null): ListParseDelegate<T> = ListParseDelegate(name)
