package alvizo.pewang.company

import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import alvizo.pewang.company.data.CartState
import alvizo.pewang.company.data.local.AlvizoDb
import alvizo.pewang.company.printing.BluetoothPrinterManager
import alvizo.pewang.company.ui.CartHolder
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Each test gets a new app, but process-wide singletons (the Room database, the DataStores, the
 * printer manager, the cart, FileProvider's roots) outlive it in the test JVM: this rule empties them
 * and gives WorkManager its test form. Use as `@get:Rule val fresh = FreshApp()`.
 */
class FreshApp : TestWatcher() {
    val app: AlvizoApp get() = ApplicationProvider.getApplicationContext()

    override fun starting(description: Description) {
        // FileProvider keeps the first app's cache folder as its root; this test's app has another.
        (clear(FileProvider::class.java, "sCache", keep = true) as HashMap<*, *>).clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    override fun finished(description: Description) {
        // First, while a till still open saves the emptied cart to the DataStore it already has.
        CartHolder.cart.value = CartState()
        CartHolder.lastSale = null
        (clear(AlvizoDb::class.java, "instance") as AlvizoDb?)?.close()
        clear(BluetoothPrinterManager::class.java, "INSTANCE")
        listOf("data.AdminPrefsKt", "data.SessionStoreKt", "data.CartStoresKt", "data.ConfirmAppKt", "printing.BluetoothPrinterManagerKt")
            .flatMap { Class.forName("alvizo.pewang.company.$it").declaredFields.filter { f -> f.name.endsWith("\$delegate") } }
            .forEach { field ->
                field.isAccessible = true
                val delegate = field.get(null)
                clear(delegate.javaClass, "INSTANCE", delegate)
            }
    }

    private fun clear(owner: Class<*>, name: String, target: Any? = null, keep: Boolean = false): Any? =
        owner.getDeclaredField(name).run {
            isAccessible = true
            get(target).also { if (!keep) set(target, null) }
        }
}
