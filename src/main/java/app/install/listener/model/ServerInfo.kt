package app.install.listener.model

/**
 * The selected server as VpnRepository reports it to its ServerSelectionListeners.
 */
class ServerInfo(
    val vpsId: Int,
    val vpsCountry: String?,
    val vpsIsoCode: String?,
    val vpsFlagUrl: String?,
    val isVip: Boolean,
    val vpsCredit: Int,
    val uid: String?,
    val token: String?,
)
