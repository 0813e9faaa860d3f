/*
 * Sends data from the Wear OS watch into phone-side storage and on to live listeners. Messages on
 * the realtime path are parsed from UTF-8 JSON into a WearReading, appended through WearCsvStore
 * and then emitted on MtWearEventBus. Bulk-path messages and changed DataItems under the CSV
 * prefix both carry a fileName and content pair, which goes to WearCsvStore.importBulkCsv and then
 * MtWearEventBus.emitBulk. On every path the data is stored before the event fires, and each
 * handler catches and logs its own failures.
 */
package expo.modules.mtwear

import android.util.Log
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONObject

/**
 * Receives data from the Wear OS companion app over the Wearable Message API.
 * Writes every realtime reading to CSV and emits an event so listeners
 * get live updates.
 */
class MtWearListenerService : WearableListenerService() {

    companion object {
        private const val TAG = "MtWearListener"
        private const val PATH_REALTIME = "/realtime_measurement"
        private const val PATH_BULK = "/temperature_data"
        private const val PATH_CSV_PREFIX = "/wear_csv/"
    }

    /**
     * Messages on any other path are ignored without logging.
     */
    override fun onMessageReceived(event: MessageEvent) {
        when (event.path) {
            PATH_REALTIME -> handleRealtime(event)
            PATH_BULK -> handleBulk(event)
        }
    }

    /**
     * The watch also delivers CSV files as DataItems under /wear_csv/.
     * Pick them up and import into the phone-side CSV store.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        for (ev in dataEvents) {
            // Deleted items are skipped because only changed items carry content to import.
            if (ev.type != DataEvent.TYPE_CHANGED) continue
            val path = ev.dataItem.uri.path ?: continue
            if (!path.startsWith(PATH_CSV_PREFIX)) continue
            // The try sits inside the loop, so a malformed item is logged and dropped while later
            // items in the buffer are still imported.
            try {
                val map = DataMapItem.fromDataItem(ev.dataItem).dataMap
                val fileName = map.getString("fileName", "")
                val content = map.getString("content", "")
                // A missing key defaults to "", so an item without a name or content imports
                // nothing and fires no bulk event.
                if (fileName.isNotEmpty() && content.isNotEmpty()) {
                    WearCsvStore.importBulkCsv(applicationContext, fileName, content)
                    MtWearEventBus.emitBulk()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to import CSV data item: ${e.message}")
            }
        }
    }

    private fun handleRealtime(event: MessageEvent) {
        try {
            // Malformed JSON throws here and is caught below, so nothing is stored or emitted.
            val json = JSONObject(String(event.data, Charsets.UTF_8))
            // Absent fields get defaults, so a packet holding only skinTemp 33.1 gives the phone's
            // current time, NaN ambient temperature, heart rate -1 and confidence 0.
            val reading = WearReading(
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
                skinTemp = json.optDouble("skinTemp", Double.NaN),
                ambientTemp = json.optDouble("ambientTemp", Double.NaN),
                heartRate = json.optInt("heartRate", -1),
                googleActivity = json.optString("googleActivity", "UNKNOWN"),
                googleActivityConfidence = json.optInt("googleActivityConfidence", 0),
                userName = json.optString("userName", "S0004"),
                // A missing or null key leaves worn unknown.
                worn = if (json.has("worn") && !json.isNull("worn")) json.optInt("worn") else null
            )
            // If append throws, the catch also skips emit, so listeners only see readings that
            // reached the store.
            WearCsvStore.append(applicationContext, reading)
            MtWearEventBus.emit(reading)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to handle realtime message: ${e.message}")
        }
    }

    private fun handleBulk(event: MessageEvent) {
        try {
            val json = JSONObject(String(event.data, Charsets.UTF_8))
            val fileName = json.optString("fileName", "")
            val content = json.optString("content", "")
            if (fileName.isNotEmpty() && content.isNotEmpty()) {
                WearCsvStore.importBulkCsv(applicationContext, fileName, content)
                MtWearEventBus.emitBulk()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to import bulk file: ${e.message}")
        }
    }
}
