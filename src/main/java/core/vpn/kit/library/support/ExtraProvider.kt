/*
 * Lets a class that exposes a Bundle declare properties such as "val id by extraInt(...)". Every
 * property read calls extraBundle() again and looks its key up, so nothing is cached. Typed
 * getters fall back to a default, and list getters fall back to an empty list.
 */
package core.vpn.kit.library.support

import android.os.Bundle
import android.os.Parcelable
import kotlin.properties.ReadOnlyProperty

/**
 * Read-only delegates over [extraBundle] (intent extras or fragment arguments). Each read looks the
 * key up again; a missing bundle or key gives the default.
 */
@Suppress("DEPRECATION") // the typed Bundle getters need API 33
interface ExtraProvider {
    /**
     * Called on every delegated read, so a bundle supplied after the property is declared is still
     * seen; returning null makes each delegate yield its default or null.
     */
    fun extraBundle(): Bundle?

    fun <T : Parcelable> extraObject(name: String, default: T): ReadOnlyProperty<ExtraProvider, T> =
        ReadOnlyProperty { _, _ -> extraBundle()?.getParcelable<T>(name) ?: default }

    /**
     * getInt already returns the default for a missing key; the trailing elvis covers a null
     * bundle.
     */
    fun extraInt(name: String, default: Int): ReadOnlyProperty<ExtraProvider, Int> =
        ReadOnlyProperty { _, _ -> extraBundle()?.getInt(name, default) ?: default }

    fun extraBoolean(name: String, default: Boolean): ReadOnlyProperty<ExtraProvider, Boolean> =
        ReadOnlyProperty { _, _ -> extraBundle()?.getBoolean(name, default) ?: default }

    /**
     * getString gives null both for a missing key and for a stored null, so either case yields
     * default.
     */
    fun extraString(name: String, default: String): ReadOnlyProperty<ExtraProvider, String> =
        ReadOnlyProperty { _, _ -> extraBundle()?.getString(name) ?: default }

    /**
     * The nullable form gives null when the bundle or the key is missing.
     */
    fun <T : Parcelable> extraObject(name: String): ReadOnlyProperty<ExtraProvider, T?> =
        ReadOnlyProperty { _, _ -> extraBundle()?.getParcelable<T>(name) }

    /**
     * A missing bundle or key gives a new empty list, so callers need no null check.
     */
    fun <T : Parcelable> extraObjectList(name: String): ReadOnlyProperty<ExtraProvider, List<T>> =
        ReadOnlyProperty { _, _ -> extraBundle()?.getParcelableArrayList<T>(name) ?: emptyList() }

    fun extraStringList(name: String): ReadOnlyProperty<ExtraProvider, List<String>> =
        ReadOnlyProperty { _, _ -> extraBundle()?.getStringArrayList(name) ?: emptyList() }
}
