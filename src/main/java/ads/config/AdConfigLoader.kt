/*
 * Keeps the interstitial placement ids: loadConfig replaces the list with the connect placement
 * id, and getInterstitialIds returns whatever list is current.
 */
package ads.config

/**
 * Ad placement config. Until loadConfig runs there are no interstitial ids, so AdManager picks an
 * empty id.
 */
object AdConfigLoader {
    @JvmField
    val instance = this

    @Volatile
    private var ids: List<String> = emptyList()

    /**
     * The app has one interstitial placement, the connect ad's.
     */
    fun loadConfig() {
        ids = listOf(AdManager.instance.connectPlacementId())
    }

    fun getInterstitialIds(): List<String> = ids
}
