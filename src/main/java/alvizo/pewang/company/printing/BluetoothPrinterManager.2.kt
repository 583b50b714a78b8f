package alvizo.pewang.company.printing

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore for this file name; renaming the file or keys loses saved
 * printer settings.
 */
private val Context.printerDataStore by preferencesDataStore(name = "alvizo_printer")
private val PREF_LAST_ADDRESS = stringPreferencesKey("last_printer_address")
private val PREF_LAST_NAME = stringPreferencesKey("last_printer_name")
private val PREF_AUTO_CUT = booleanPreferencesKey("auto_cut")
