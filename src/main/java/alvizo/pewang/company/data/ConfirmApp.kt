package alvizo.pewang.company.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// Shared on-device store for the Confirm App integration.

internal val Context.confirmStore by preferencesDataStore(name = "alvizo_confirm")
