package alvizo.pewang.company.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches whether the device has an internet connection so the app can react the
 * moment it comes back online.
 */
class NetworkMonitor(context: Context) {

    private val app = context.applicationContext
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Seeded synchronously so collectors see a real state before any callback fires.
     */
    private val _online = MutableStateFlow(currentlyOnline())
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** Invoked on the false → true transition (connection just restored). */
    var onOnline: (() -> Unit)? = null

    init {
        // If registration throws, the flow keeps its initial value and onOnline never fires.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val wasOffline = !_online.value
                    _online.value = true
                    // Fires only on the false-to-true change; repeated onAvailable while online
                    // does not re-invoke.
                    if (wasOffline) onOnline?.invoke()
                }

                override fun onLost(network: Network) {
                    // Re-queries instead of setting false, because another network may already be
                    // the default.
                    _online.value = currentlyOnline()
                }
            })
        }
    }

    /** Whether the *current* default network has the internet capability. */
    fun currentlyOnline(): Boolean {
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
