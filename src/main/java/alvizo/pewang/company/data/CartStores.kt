package alvizo.pewang.company.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Top-level preferences store for the open cart.
internal val Context.alvizoCartStore: DataStore<Preferences> by preferencesDataStore(name = "alvizo_cart")
