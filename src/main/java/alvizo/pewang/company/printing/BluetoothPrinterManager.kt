package alvizo.pewang.company.printing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import alvizo.pewang.company.data.SaleRecord

/**
 * The delegate keeps one DataStore for this file name; renaming the file or keys loses saved
 * printer settings.
 */
private val Context.printerDataStore by preferencesDataStore(name = "alvizo_printer")
private val PREF_LAST_ADDRESS = stringPreferencesKey("last_printer_address")
private val PREF_LAST_NAME = stringPreferencesKey("last_printer_name")
private val PREF_AUTO_CUT = booleanPreferencesKey("auto_cut")

/**
 * Owns the Bluetooth-printer connection for the whole app.
 *
 * Uses Bluetooth-Classic SPP (RFCOMM). Implemented as a process-wide singleton
 * so every caller shares the same connection.
 *
 * Threading: every blocking socket write runs on [Dispatchers.IO]. UI code calls
 * the suspend functions; nothing here touches the main thread in a blocking way.
 */
class BluetoothPrinterManager private constructor(private val appContext: Context) {

    /** Standard Serial Port Profile UUID used by RFCOMM receipt printers. */
    private val sppUuid: UUID =
        UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    private val _state = MutableStateFlow(PrinterState())
    val state: StateFlow<PrinterState> = _state.asStateFlow()

    /** Whether to include a paper-cut in the print stream (DataStore-backed, defaults to true). */
    val autoCutFlow: Flow<Boolean> =
        appContext.printerDataStore.data.map { it[PREF_AUTO_CUT] ?: true }

    @Volatile private var output: OutputStream? = null
    @Volatile private var socket: BluetoothSocket? = null

    // ── permission / device discovery ────────────────────────────────────────

    /** True when the app may talk to bonded devices (needed on Android 12+). */
    fun hasConnectPermission(): Boolean {
        // Before Android 12 BLUETOOTH_CONNECT is not a runtime permission, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** The device’s Bluetooth adapter, or null when the hardware lacks one. */
    fun adapter(): BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Paired (bonded) devices, with printer-looking ones first. */
    fun bondedPrinters(): List<PrinterEntry> {
        if (!hasConnectPermission()) return emptyList()
        val btAdapter = adapter() ?: return emptyList()
        if (!btAdapter.isEnabled) return emptyList()
        // A null bonded set is treated as no devices.
        return (btAdapter.bondedDevices ?: emptySet())
            .map { device ->
                val name = device.name ?: "(unnamed)"
                PrinterEntry(
                    name = name,
                    address = device.address,
                    isLikelyPrinter = looksLikePrinter(name),
                )
            }
            .sortedWith(
                compareByDescending<PrinterEntry> { it.isLikelyPrinter }.thenBy { it.name },
            )
    }

    private fun looksLikePrinter(name: String): Boolean {
        // Matching is case-insensitive substring, so "XP-58" matches "xp-".
        val lower = name.lowercase()
        return listOf(
            "printer", "xprinter", "xp-", "mtp", "rpp", "thermal",
            "pos-", "blue", "rongta",
        ).any { lower.contains(it) }
    }

    // ── remember / reconnect ─────────────────────────────────────────────────

    /** MAC of the last printer we connected to successfully, if any. */
    suspend fun rememberedAddress(): String? =
        appContext.printerDataStore.data.map { it[PREF_LAST_ADDRESS] }.first()

    /** Friendly name of the last printer we connected to successfully, if any. */
    suspend fun rememberedName(): String? =
        appContext.printerDataStore.data.map { it[PREF_LAST_NAME] }.first()

    suspend fun setAutoCut(enabled: Boolean) {
        appContext.printerDataStore.edit { it[PREF_AUTO_CUT] = enabled }
    }

    /** Reconnect to the remembered printer, if one is stored and Bluetooth is on. */
    suspend fun tryAutoReconnect(): Boolean {
        if (!hasConnectPermission()) return false
        val addr = rememberedAddress() ?: return false
        val dev = adapter()?.let { btAdapter ->
            if (!btAdapter.isEnabled) return false
            // A malformed stored address yields null and so ends the reconnect with false.
            try { btAdapter.getRemoteDevice(addr) } catch (_: IllegalArgumentException) { null }
        } ?: return false
        return connect(dev)
    }

    // ── connection lifecycle ─────────────────────────────────────────────────

    /** Open an SPP socket to [device]. Returns true on success. */
    suspend fun connect(device: BluetoothDevice): Boolean = withContext(Dispatchers.IO) {
        if (!hasConnectPermission()) {
            _state.value = _state.value.copy(lastError = "Bluetooth permission not granted")
            return@withContext false
        }
        // Any existing link is closed first, so only one socket is ever held, and a failed attempt
        // still leaves the previous printer disconnected.
        disconnectInternal()
        // Stop any running discovery before connecting.
        adapter()?.cancelDiscovery()
        try {
            val sock = device.createRfcommSocketToServiceRecord(sppUuid)
            sock.connect()
            socket = sock
            output = sock.outputStream
            appContext.printerDataStore.edit {
                it[PREF_LAST_ADDRESS] = device.address
                // A nameless device is stored as an empty string, so rememberedName returns ""
                // rather than null for it.
                it[PREF_LAST_NAME] = device.name ?: ""
            }
            // Replaces the whole snapshot, which also clears any earlier lastError and busy flag.
            _state.value = PrinterState(
                connected = true,
                deviceName = device.name,
                address = device.address,
            )
            true
        } catch (e: Exception) {
            // If saving the address throws after the socket opened, this closes it again so the
            // state never reports a half-open link.
            disconnectInternal()
            _state.value = _state.value.copy(connected = false, lastError = e.message)
            false
        }
    }

    /**
     * Requires both an open socket and a stream; either missing counts as disconnected.
     */
    val isConnected: Boolean
        get() = socket?.isConnected == true && output != null

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        disconnectInternal()
        _state.value = _state.value.copy(connected = false)
    }

    private fun disconnectInternal() {
        // Each step has its own try so one failing close does not skip the others; both fields are
        // nulled regardless.
        try { output?.flush() } catch (_: IOException) { }
        try { output?.close() } catch (_: IOException) { }
        try { socket?.close() } catch (_: IOException) { }
        output = null
        socket = null
    }

    // ── printing ─────────────────────────────────────────────────────────────

    /** Print a receipt for [sale]. */
    suspend fun printReceipt(sale: SaleRecord, storeName: String): Result<Unit> {
        // The auto-cut setting is read fresh for every print.
        val auto = autoCutFlow.first()
        val bytes = EscPos.buildReceipt(sale, storeName, autoCut = auto)
        return write(bytes)
    }

    /** Print a test page. */
    suspend fun printTest(storeName: String): Result<Unit> {
        val auto = autoCutFlow.first()
        val bytes = EscPos.buildTest(storeName, autoCut = auto)
        return write(bytes)
    }

    /**
     * Write [bytes] to the printer in 180-byte chunks with a short pause
     * between them.
     */
    private suspend fun write(bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        // The stream is read once so a concurrent disconnect that nulls the field cannot swap it
        // mid-write; a stream closed meanwhile surfaces as an IOException below.
        val out = output
        if (!isConnected || out == null) {
            return@withContext Result.failure(IllegalStateException("Printer is not connected"))
        }
        _state.value = _state.value.copy(busy = true)
        try {
            // Example: 400 bytes go out as 180, 180 and 40, each flushed and followed by an 8 ms
            // pause, about 24 ms of pauses in all.
            val chunk = 180
            var offset = 0
            while (offset < bytes.size) {
                val end = minOf(offset + chunk, bytes.size)
                out.write(bytes, offset, end - offset)
                out.flush()
                // This blocks an IO worker thread and does not respond to coroutine cancellation.
                Thread.sleep(8)
                offset = end
            }
            _state.value = _state.value.copy(busy = false, lastError = null)
            Result.success(Unit)
        } catch (e: IOException) {
            // A dropped socket means the link is gone; surface it cleanly.
            _state.value = _state.value.copy(connected = false, busy = false, lastError = e.message)
            disconnectInternal()
            Result.failure(e)
        }
    }

    // ── value types ──────────────────────────────────────────────────────────

    /** Connection snapshot exposed to the UI. */
    data class PrinterState(
        val connected: Boolean = false,
        val deviceName: String? = null,
        val address: String? = null,
        val lastError: String? = null,
        val busy: Boolean = false,
    )

    /** A bonded device entry. */
    data class PrinterEntry(
        val name: String,
        val address: String,
        val isLikelyPrinter: Boolean,
    )

    companion object {
        @Volatile private var INSTANCE: BluetoothPrinterManager? = null

        /**
         * Double-checked locking keeps one instance; the application context is stored so the
         * singleton does not hold a shorter-lived context.
         */
        fun get(context: Context): BluetoothPrinterManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BluetoothPrinterManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
    }
}
