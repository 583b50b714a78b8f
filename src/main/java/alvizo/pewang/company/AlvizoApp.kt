package alvizo.pewang.company

import android.app.Application
import androidx.work.Configuration

import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.FikiaSms
import alvizo.pewang.company.data.Supabase

/**
 * The application: sets up the store server's session and holds the app's container. WorkManager
 * starts on demand with this configuration, for the sync job.
 */
class AlvizoApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        Supabase.init(this)
        FikiaSms.init(this)
        container = AppContainer(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
