/*
 * Reports the default locale's language, turning an empty code into null.
 */
package core.vpn.kit.app.pref

import java.util.Locale

object LocaleHelper {
    /**
     * The default locale's language code, e.g. "en" or "zh"; null when it has none.
     */
    fun currentLanguage(): String? = Locale.getDefault().language.takeIf { it.isNotEmpty() }
}
