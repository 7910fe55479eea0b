/*
 * Gives typed read-write property delegates backed by one SharedPreferences. Every factory binds a
 * fixed key and default into a private Pref, which runs a read lambda on each get and an
 * edit-and-apply lambda on each set. Nothing is cached, so every read goes to the preferences and
 * sees a value written elsewhere under the same key.
 */
package app.common.pref

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates stored in [sharedPreferences] under a key. A read gives the stored value or
 * the default; a write is applied asynchronously.
 */
interface PreferenceStore {
    val sharedPreferences: SharedPreferences

    fun createBooleanPref(key: String, default: Boolean): ReadWriteProperty<Any?, Boolean> =
        Pref({ sharedPreferences.getBoolean(key, default) }) { sharedPreferences.edit().putBoolean(key, it).apply() }

    /**
     * getString is nullable in Kotlin, so the elvis keeps the property a non-null String.
     */
    fun createStringPref(key: String, default: String = ""): ReadWriteProperty<Any?, String> =
        Pref({ sharedPreferences.getString(key, default) ?: default }) { sharedPreferences.edit().putString(key, it).apply() }

    /**
     * A copy of the stored set, since SharedPreferences must not see its set changed.
     */
    fun createStringSetPref(key: String): ReadWriteProperty<Any?, Set<String>> =
        Pref({ sharedPreferences.getStringSet(key, null)?.toSet() ?: emptySet() }) {
            sharedPreferences.edit().putStringSet(key, it).apply()
        }

    fun createLongPref(key: String, default: Long = 0L): ReadWriteProperty<Any?, Long> =
        Pref({ sharedPreferences.getLong(key, default) }) { sharedPreferences.edit().putLong(key, it).apply() }

    fun createIntPref(key: String, default: Int = 0): ReadWriteProperty<Any?, Int> =
        Pref({ sharedPreferences.getInt(key, default) }) { sharedPreferences.edit().putInt(key, it).apply() }

    /**
     * thisRef and property are ignored, so the key comes from the factory call, not from the
     * delegated property's name.
     */
    private class Pref<T>(private val read: () -> T, private val write: (T) -> Unit) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(value)
    }
}
