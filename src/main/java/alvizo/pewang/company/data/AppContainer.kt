package alvizo.pewang.company.data

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

import alvizo.pewang.company.data.local.LocalCache
import alvizo.pewang.company.data.local.AlvizoDb
import alvizo.pewang.company.printing.BluetoothPrinterManager

/**
 * Simple DI container: a single obvious wiring point for the app's
 * database, cache, stores and repositories.
 *
 * The pending-sales count is a StateFlow fed from local data.
 */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so the container never holds an Activity alive for its
     * lifetime.
     */
    val appContext: Context = context.applicationContext

    val db: AlvizoDb = AlvizoDb.get(appContext)
    val cache: LocalCache = LocalCache(db)
    val network: NetworkMonitor = NetworkMonitor(appContext)
    val sessionStore: SessionStore = SessionStore(appContext)

    val store: StoreRepository = StoreRepository(cache)
    val staff: StaffRepository = StaffRepository(cache)
    val catalog: CatalogRepository = CatalogRepository(cache, appContext)
    val sales: SaleRepository = SaleRepository(cache, appContext)
    val expenses: ExpenseRepository = ExpenseRepository(db)
    val cashups: CashupRepository = CashupRepository(db)
    val printer: BluetoothPrinterManager = BluetoothPrinterManager.get(appContext)
    val confirmPrefs: ConfirmPrefs = ConfirmPrefs(appContext)
    val confirmApp: ConfirmAppClient = ConfirmAppClient()
    val adminPrefs: AdminPrefs = AdminPrefs(appContext)
    /**
     * Receives the container mid-construction: properties declared below, including scope and
     * pendingSyncCount, are still unset when this constructor runs.
     */
    val adminNotify: AdminNotify = AdminNotify(this)
    /** Persists + restores the in-progress cart across app restarts. */
    val cartPersist: CartPersist = CartPersist(appContext)
    val heldOrders: HeldOrdersStore = HeldOrdersStore(appContext)
    val photos: ProductPhotos = ProductPhotos(appContext)
    val apkUpdate: ApkUpdate = ApkUpdate()

    /** App-lifetime scope for observers. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Number of pending unsynced items, shared eagerly from the local cache. */
    val pendingSyncCount: StateFlow<Int> =
        cache.observePendingCount()
            .stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * Runs after every property initializer above, so appContext and network are ready. Eager
     * sharing has already begun collecting the pending count, which reads 0 until the cache emits.
     */
    init {
        // Regaining connectivity schedules a sync resume.
        network.onOnline = {
            SaleSyncWorker.enqueueConnectivityResume(appContext)
        }
    }
}
