/*
 * Feeds MtWearListenerService hand-built Wear OS messages and data events and checks two outputs:
 * what reaches MtWearEventBus, and what WearCsvStore leaves on disk and in the Downloads mirror.
 * Realtime JSON is stored and then emitted, and bulk CSV arrives either as a JSON message or as
 * DataMap items. Malformed input or other paths produce nothing.
 */
package expo.modules.mtwear

import android.app.Application
import android.net.Uri
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MtWearListenerServiceTest {
  private lateinit var app: Application
  private val service = Robolectric.buildService(MtWearListenerService::class.java).create().get()
  private val readings = mutableListOf<WearReading>()
  private var bulkEvents = 0

  @Before
  fun setUp() {
    app = hostStorage()
    WearCsvStore.setUserId(app, "S0004")
    // The bus listeners only record, so tests can count emitted readings and announced bulk
    // imports.
    MtWearEventBus.listener = { readings.add(it) }
    MtWearEventBus.bulkListener = { bulkEvents++ }
  }

  private fun message(path: String, json: String) = object : MessageEvent {
    override fun getRequestId() = 1
    override fun getPath() = path
    override fun getData() = json.toByteArray()
    override fun getSourceNodeId() = "watch"
  }

  /** A DataEvent as Play services delivers it, its item carrying the real bytes of a DataMap. */
  private fun dataEvent(type: Int, path: String, data: ByteArray? = null): DataEvent {
    val request = PutDataMapRequest.create(path)
    request.dataMap.putString("fileName", "S0004_260805.csv")
    request.dataMap.putString("content", "24h_time,BodyTemp(°C)\n10:00,36.5\n")
    // By default the item holds a real serialized DataMap of a one-row CSV for 260805; passing
    // bytes lets a test feed data that is no DataMap.
    val bytes = data ?: request.asPutDataRequest().data
    val item = mock(DataItem::class.java)
    `when`(item.uri).thenReturn(Uri.parse("wear://watch$path"))
    `when`(item.data).thenReturn(bytes)
    `when`(item.freeze()).thenReturn(item)
    val event = mock(DataEvent::class.java)
    `when`(event.type).thenReturn(type)
    `when`(event.dataItem).thenReturn(item)
    return event
  }

  @Test
  fun realtimeReadingIsStoredThenEmitted() {
    val ts = at("260801 09:02:00")
    service.onMessageReceived(message("/realtime_measurement",
      """{"timestamp":$ts,"skinTemp":36.4,"ambientTemp":24.1,"heartRate":70,"googleActivity":"WALKING",""" +
        """"googleActivityConfidence":88,"userName":"S0007","worn":0}"""))
    // The emitted reading keeps WALKING and userName S0007 as sent, but the row uses the store's
    // id S0004, slot 09:00 for 09:02 and ON_FOOT; the activity file keeps the exact time.
    assertEquals(listOf(WearReading(ts, 36.4, 24.1, 70, "WALKING", 88, "S0007", 0)), readings)
    assertEquals("S0004,,09:00,36.40,24.10,70,,ON_FOOT,88,--,0", stored(app, "S0004_260801.csv")[1])
    assertEquals(listOf(ACT_HEADER, "09:02:00,ON_FOOT,88"), stored(app, "S0004_260801_activity.csv"))
    assertEquals(storedFile(app, "S0004_260801.csv").readText(), mediaEntries(app)["S0004_260801.csv"])

    val before = System.currentTimeMillis()
    service.onMessageReceived(message("/realtime_measurement", """{"skinTemp":36.0,"worn":null}"""))
    val defaults = readings.last()
    assertTrue(defaults.timestamp >= before)
    // Missing fields fall back to the current time, NaN, -1, UNKNOWN, 0 and the store's id; the
    // row writes -- for NaN and -1 and leaves the null worn empty.
    assertEquals(WearReading(defaults.timestamp, 36.0, Double.NaN, -1, "UNKNOWN", 0, "S0004", null), defaults)
    assertTrue(stored(app, "S0004_${today()}.csv")[1].endsWith(",36.00,--,--,,UNKNOWN,0,--,"))
  }

  @Test
  fun malformedJsonAndOtherPathsAreDropped() {
    service.onMessageReceived(message("/realtime_measurement", "{\"timestamp\":"))
    service.onMessageReceived(message("/other", """{"skinTemp":36.0}"""))
    service.onMessageReceived(message("/temperature_data", "not json"))
    assertTrue(readings.isEmpty())
    assertEquals(0, bulkEvents)
    // list() is null when wear_data/ was never created, so this holds for a missing or an empty
    // directory.
    assertTrue(storedFile(app, "").list().isNullOrEmpty())
  }

  @Test
  fun bulkMessageIsImportedThenAnnounced() {
    // Empty content creates no file and announces nothing; only content with rows is imported and
    // announced.
    service.onMessageReceived(message("/temperature_data", """{"fileName":"S0004_260802.csv","content":""}"""))
    assertEquals(0, bulkEvents)
    assertFalse(storedFile(app, "S0004_260802.csv").exists())

    service.onMessageReceived(message("/temperature_data",
      """{"fileName":"S0004_260802.csv","content":"24h_time,BodyTemp(°C)\n10:00,36.5\n"}"""))
    assertEquals(1, bulkEvents)
    assertEquals("S0004,,10:00,36.50,--,--,,UNKNOWN,0,--,", stored(app, "S0004_260802.csv")[1])
  }

  @Test
  fun csvDataItemsAreImportedOneByOne() {
    val events = mutableListOf(
      dataEvent(DataEvent.TYPE_DELETED, "/wear_csv/deleted"),
      dataEvent(DataEvent.TYPE_CHANGED, "/other/item"),
      dataEvent(DataEvent.TYPE_CHANGED, "/wear_csv/bad", byteArrayOf(1, 2, 3)),
      dataEvent(DataEvent.TYPE_CHANGED, "/wear_csv/good"))
    val buffer = mock(DataEventBuffer::class.java)
    `when`(buffer.iterator()).thenReturn(events.iterator())

    service.onDataChanged(buffer)

    // Only the last event counts: the deletion, the path outside /wear_csv/ and the bytes that are
    // no DataMap are skipped without ending the loop, and the good item lands under the fileName
    // inside its DataMap.
    assertEquals(1, bulkEvents)
    assertEquals(listOf(HEADER, "S0004,,10:00,36.50,--,--,,UNKNOWN,0,--,"), stored(app, "S0004_260805.csv"))
  }
}
