/*
 * Callback for code that must react when a server is selected.
 */
package app.install.listener

import app.install.listener.model.ServerInfo

interface ServerSelectionListener {
    fun onServerSelected(server: ServerInfo)
}
