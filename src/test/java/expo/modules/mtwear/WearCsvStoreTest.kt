/*
 * Checks WearCsvStore: each user's per-day CSV of 5-minute rows and its activity-change log in
 * wear_data/, the merging of bulk CSVs from the watch, the lookups and listing of stored days, and
 * the copy of each day file kept in Download/ZalroBex/. The top-level helpers are shared with
 * MtWearListenerServiceTest, where hostStorage also runs in @Before so the stub media provider and
 * the access mode are in place. The mirror goes through MediaStore unless all files access is
 * granted; then plain files are written and scanned.
 */
package expo.modules.mtwear

import android.app.AppOpsManager
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import com.android.providers.media.MediaProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection

const val HEADER =
  "Subject_ID,Time(min),24h_time,BodyTemp(°C),Device T,Pulse_rate(bpm),Label_EN,G_Activity,Trust,Data_age,Worn"
const val ACT_HEADER = "시간,활동명,신뢰도"
const val REL_PATH = "Download/ZalroBex/"

fun today(): String = SimpleDateFormat("yyMMdd", Locale.US).format(Date())

fun at(time: String): Long = SimpleDateFormat("yyMMdd HH:mm:ss", Locale.US).parse(time)!!.time

/**
 * Defaults give rows 36.50, 24.25, 72, 80 and worn 1; tests vary only time, activity, skin
 * temperature and worn.
 */
fun reading(time: String, activity: String = "STILL", skin: Double = 36.5, worn: Int? = 1) =
  WearReading(at(time), skin, 24.25, 72, activity, 80, "S0004", worn)

/** A file that the store keeps in the app's wear_data/ dir, its lines, and its file:// URI. */
fun storedFile(app: Application, name: String) = File(app.filesDir, "wear_data/$name")

fun stored(app: Application, name: String): List<String> = storedFile(app, name).readLines()

/**
 * The form the store's URI lookups return, so tests compare plain strings.
 */
fun storedUri(app: Application, name: String) = "file://" + storedFile(app, name).absolutePath

/** Download/ZalroBex/ entries that the media provider lists: display name to content. */
fun mediaEntries(app: Application): Map<String, String> {
  val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
  val entries = mutableMapOf<String, String>()
  // Only rows whose RELATIVE_PATH is exactly Download/ZalroBex/ are read; for two rows of one
  // display name, the later one in the cursor wins.
  app.contentResolver.query(collection, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME),
    "${MediaStore.Downloads.RELATIVE_PATH} = ?", arrayOf(REL_PATH), null)!!.use { c ->
    while (c.moveToNext()) {
      val uri = ContentUris.withAppendedId(collection, c.getLong(0))
      entries[c.getString(1)] = app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
    }
  }
  return entries
}

/** The "All files access" switch of the system's settings page: MODE_DEFAULT until the user grants it. */
fun allFilesAccess(app: Application, mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
  .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)

/** Sets up the host's part: external storage, the media provider, and all files access not granted. */
fun hostStorage(): Application {
  ShadowEnvironment.addExternalDir("external")
  // Registers the MediaProvider stub under the real authority, so the store's MediaStore.Downloads
  // calls reach its in-memory table.
  Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
  return RuntimeEnvironment.getApplication().also { allFilesAccess(it, AppOpsManager.MODE_DEFAULT) }
}

@RunWith(RobolectricTestRunner::class)
class WearCsvStoreTest {
  private lateinit var app: Application

  @Before
  fun setUp() {
    app = hostStorage()
    WearCsvStore.setUserId(app, "S0004")
  }

  private fun putMediaEntry(name: String, relPath: String, content: String) {
    val uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
      put(MediaStore.Downloads.DISPLAY_NAME, name)
      put(MediaStore.Downloads.RELATIVE_PATH, relPath)
    })!!
    app.contentResolver.openOutputStream(uri)!!.use { it.write(content.toByteArray()) }
  }

  private fun csv(name: String) = storedFile(app, name).readText()

  @Test
  fun appendWritesOneRowPerFiveMinuteSlotAndAnActivityRowPerChange() {
    WearCsvStore.append(app, reading("260801 09:01:10"))
    WearCsvStore.append(app, reading("260801 09:03:59", activity = "WALKING", skin = 37.0))
    WearCsvStore.append(app, WearReading(at("260801 09:05:00"), Double.NaN, Double.NaN, -1, "RUNNING", 60, "S0004"))
    WearCsvStore.append(app, reading("260801 09:12:00", activity = "TILTING"))
    WearCsvStore.append(app, reading("260731 23:59:00"))

    // Traced: 09:01:10 opens slot 09:00 with STILL. 09:03:59 falls in that slot, so the row keeps
    // its first values, but WALKING (ON_FOOT) differs from STILL and logs an activity row.
    // 09:05:00 opens 09:05 with -- for NaN and -1 and an empty worn; RUNNING is also ON_FOOT, so
    // nothing is logged. 09:12:00 opens 09:10 with TILTING as UNKNOWN, unlogged. 260731 23:59 goes
    // to that day's file at 23:55.
    assertEquals(listOf(HEADER,
      "S0004,,09:00,36.50,24.25,72,,STILL,80,--,1",
      "S0004,,09:05,--,--,--,,ON_FOOT,60,--,",
      "S0004,,09:10,36.50,24.25,72,,UNKNOWN,80,--,1"), stored(app, "S0004_260801.csv"))
    assertEquals(listOf(ACT_HEADER, "09:01:10,STILL,80", "09:03:59,ON_FOOT,80"),
      stored(app, "S0004_260801_activity.csv"))
    assertEquals(listOf(HEADER, "S0004,,23:55,36.50,24.25,72,,STILL,80,--,1"), stored(app, "S0004_260731.csv"))
    assertEquals(csv("S0004_260801.csv"), mediaEntries(app)["S0004_260801.csv"])
  }

  @Test
  fun appendUpgradesAnOlderHeaderFirst() {
    storedFile(app, "S0004_260801.csv").apply { parentFile!!.mkdirs() }
      .writeText("Subject_ID,Time(min),24h_time,BodyTemp(°C)\nS0004,,08:00,36.1\n\n")

    WearCsvStore.append(app, reading("260801 08:04:00"))
    WearCsvStore.append(app, reading("260801 09:00:00"))

    // The short header is replaced, the old row padded with empty fields to 11 and its 36.1 kept
    // as written, and the blank line dropped; 08:04 added nothing since slot 08:00 already had a
    // row.
    assertEquals(listOf(HEADER, "S0004,,08:00,36.1,,,,,,,", "S0004,,09:00,36.50,24.25,72,,STILL,80,--,1"),
      stored(app, "S0004_260801.csv"))
  }

  @Test
  fun bulkImportMergesIntoTheDayNamedInTheFileName() {
    WearCsvStore.append(app, reading("260802 10:01:00"))
    // Columns come in another order and are matched by header name; the day comes from the date in
    // the file name.
    WearCsvStore.importBulkCsv(app, "watch_260802.csv",
      "Device ID,Pulse_rate(bpm),24h_time,Time(min),Worn,BodyTemp(°C),Device T,G_Activity,Trust\n" +
        "W1,70,10:03,603,1,36.40,25.0,WALKING,90\n" +
        "W1,71,10:05,605,0,36.60,25.5,IN_VEHICLE,\n" +
        "W1,72,,610,1,36.70,25.5,STILL,90\n" +
        "W1,73,late,615,1,36.80,25.5,STILL,90\n")
    // Without the exact names the columns are found by substring; "Time(min)" is not the time.
    WearCsvStore.importBulkCsv(app, "export-260803.csv",
      "Time(min),bodytemp c,clock time,device c,pulse bpm,activity name\n600,36.9,10:00:30,24,,STILL\n")

    // From the watch file, 10:03 meets the existing 10:00 row and is dropped, and 10:05 adds a row
    // with its empty Trust as 0. Rows whose 24h_time is empty or unreadable are skipped, although
    // Time(min) has a value. The second file gives 260803 a 10:00 row for 10:00:30, with -- for
    // the empty pulse and 0 for the missing trust.
    assertEquals(listOf(HEADER,
      "S0004,,10:00,36.50,24.25,72,,STILL,80,--,1",
      "S0004,,10:05,36.60,25.50,71,,IN_VEHICLE,0,--,0"), stored(app, "S0004_260802.csv"))
    assertEquals(listOf(HEADER, "S0004,,10:00,36.90,24.00,--,,STILL,0,--,"), stored(app, "S0004_260803.csv"))
    assertEquals(csv("S0004_260802.csv"), mediaEntries(app)["S0004_260802.csv"])

    val activity = "time,activity,trust\n10:00:00,WALKING,90\n10:10:00,TILTING,50\n10:20:00,STILL\nbad\n"
    WearCsvStore.importBulkCsv(app, "S0004_260802_activity.csv", activity)
    WearCsvStore.importBulkCsv(app, "S0004_260802_activity.csv", activity)
    // Activity rows are appended, unsorted, after those the day import logged; WALKING becomes
    // ON_FOOT, TILTING and the line bad are dropped, a missing trust becomes 0, and the repeated
    // import adds nothing.
    assertEquals(listOf(ACT_HEADER, "10:01:00,STILL,80", "10:03:00,ON_FOOT,90", "10:05:00,IN_VEHICLE,0",
      "10:00:00,ON_FOOT,90", "10:20:00,STILL,0"),
      stored(app, "S0004_260802_activity.csv"))

    WearCsvStore.importBulkCsv(app, "activity.csv", "time,activity\n07:00:00,STILL\n")
    // With no date in its name the file goes to today's activity log.
    assertEquals(storedUri(app, "S0004_${today()}_activity.csv"), WearCsvStore.activityCsvUri(app, today()))
  }

  @Test
  fun userIdIsCleanedForFileNamesAndRows() {
    WearCsvStore.setUserId(app, " Jane Doe/01 ")
    // Trimmed, with the inner space and slash turned into underscores; the result names the file
    // and fills Subject_ID.
    assertEquals("Jane_Doe_01", WearCsvStore.getUserId(app))

    WearCsvStore.append(app, reading("260801 09:00:00"))
    assertEquals("Jane_Doe_01,,09:00,36.50,24.25,72,,STILL,80,--,1", stored(app, "Jane_Doe_01_260801.csv")[1])
  }

  @Test
  fun reportsWhatHasBeenStored() {
    assertEquals(0, WearCsvStore.todayCount(app))
    assertNull(WearCsvStore.todayCsvUri(app))
    assertNull(WearCsvStore.csvUri(app, "260801"))

    WearCsvStore.append(app, WearReading(System.currentTimeMillis(), 36.0, 24.0, 70, "STILL", 80, "S0004"))
    WearCsvStore.append(app, reading("260801 09:00:00"))
    WearCsvStore.append(app, reading("260801 09:05:00"))
    WearCsvStore.setUserId(app, "S0005")
    WearCsvStore.append(app, reading("260730 09:00:00"))
    WearCsvStore.setUserId(app, "S0004")

    assertEquals(1, WearCsvStore.todayCount(app))
    assertEquals(storedUri(app, "S0004_${today()}.csv"), WearCsvStore.todayCsvUri(app))
    assertEquals(storedUri(app, "S0004_260801.csv"), WearCsvStore.csvUri(app, "260801"))
    assertEquals(storedUri(app, "S0004_260801_activity.csv"), WearCsvStore.activityCsvUri(app, "260801"))
    assertNull(WearCsvStore.activityCsvUri(app, "260802"))

    val listed = WearCsvStore.listCsvFiles(app)
    // The listing takes day files of every user id, here S0005's while S0004 is current, and no
    // activity file; each entry maps date, name, row count and uri.
    assertEquals(listOf(today(), "260801", "260730"), listed.map { it["date"] })
    assertEquals(listOf("S0004_260801.csv", "S0005_260730.csv"), listed.drop(1).map { it["name"] })
    assertEquals(listOf(1, 2, 1), listed.map { it["count"] })
    assertEquals(storedUri(app, "S0005_260730.csv"), listed[2]["uri"])
  }

  @Test
  fun allFilesAccessIsAskedOnTheAppsOwnPageElseTheGlobalList() {
    val shadowApp = shadowOf(app)
    assertFalse(WearCsvStore.hasAllFilesAccess())
    WearCsvStore.requestAllFilesAccess(app)
    // nextStartedActivity pops the recorded intent, so each check sees only the latest request.
    val asked = shadowApp.nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
    assertEquals("package:com.zalrobex.app", asked.dataString)

    // Where the app's own page can't be opened, the global list is.
    shadowApp.checkActivities(true)
    // With checkActivities(true) an intent that nothing handles fails; only the global action is
    // registered here.
    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), ResolveInfo())
    WearCsvStore.requestAllFilesAccess(app)
    assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowApp.nextStartedActivity.action)

    allFilesAccess(app, AppOpsManager.MODE_ALLOWED)
    assertTrue(WearCsvStore.hasAllFilesAccess())
    WearCsvStore.requestAllFilesAccess(app)
    assertNull(shadowApp.nextStartedActivity)
  }

  @Test
  fun mediaStoreMirrorReusesTheExactEntryAndDeletesItsCopies() {
    // Ids 1 to 5 in order: two exact names, a numbered copy, the activity file and a numbered copy
    // outside the app's folder.
    putMediaEntry("S0004_260801.csv", REL_PATH, "old")
    putMediaEntry("S0004_260801.csv", REL_PATH, "older")
    putMediaEntry("S0004_260801 (1).csv", REL_PATH, "copy")
    putMediaEntry("S0004_260801_activity.csv", REL_PATH, "other file")
    putMediaEntry("S0004_260801 (1).csv", "Download/", "elsewhere")

    WearCsvStore.append(app, reading("260801 09:00:00"))
    WearCsvStore.append(app, reading("260802 09:00:00"))

    // Entry 1 took the day file, and the second exact name and the folder's numbered copy are
    // gone. The activity entry keeps its content, although append also wrote the local activity
    // file, and 260802 got a new entry.
    assertEquals(mapOf("S0004_260801.csv" to csv("S0004_260801.csv"),
      "S0004_260801_activity.csv" to "other file",
      "S0004_260802.csv" to csv("S0004_260802.csv")), mediaEntries(app))
    app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
      null, null, null)!!.use { c ->
      // The first exact entry (id 1) was overwritten, and the copy elsewhere left alone.
      assertEquals(4, c.count)
      c.moveToFirst()
      assertEquals(1L, c.getLong(0))
    }
  }

  @Test
  fun withAllFilesAccessTheMirrorIsWrittenDirectlyAndScanned() {
    allFilesAccess(app, AppOpsManager.MODE_ALLOWED)
    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ZalroBex")
    dir.mkdirs()
    File(dir, "S0004_260801.csv").writeText("old")
    File(dir, "S0004_260801 (2).csv").writeText("copy")
    File(dir, "S0004_260801_activity.csv").writeText("other file")

    WearCsvStore.append(app, reading("260801 09:00:00"))

    // With access, the store writes the folder itself: the day file is overwritten, the numbered
    // copy deleted and the activity file left. The written and the deleted path are both handed to
    // the media scanner, and no MediaStore row is made.
    assertEquals(setOf("S0004_260801.csv", "S0004_260801_activity.csv"), dir.list()!!.toSet())
    assertEquals(csv("S0004_260801.csv"), File(dir, "S0004_260801.csv").readText())
    assertEquals(setOf(File(dir, "S0004_260801.csv").absolutePath, File(dir, "S0004_260801 (2).csv").absolutePath),
      ShadowMediaScannerConnection.getSavedPaths())
    assertTrue(mediaEntries(app).isEmpty())
  }

  @Test
  fun reconcileMirrorsEveryDayFileAgainAndDeletesNumberedCopies() {
    WearCsvStore.append(app, reading("260801 09:00:00"))
    WearCsvStore.append(app, reading("260802 09:00:00"))
    // Written past the store, so until the reconcile it exists only locally, under another user
    // id.
    storedFile(app, "S0005_260730.csv").writeText("$HEADER\n")
    putMediaEntry("S0004_260802.csv", REL_PATH, "stale")
    putMediaEntry("notes (3).csv", REL_PATH, "copy")
    putMediaEntry("notes (3).csv", "Download/", "elsewhere")
    app.contentResolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
      "${MediaStore.Downloads.DISPLAY_NAME} = ?", arrayOf("S0004_260801.csv"))

    // Afterwards the folder holds the local day files: the deleted 260801 is restored, 260802
    // reads current rather than stale content, and S0005's file is added. notes (3).csv is removed
    // though it names no day, and no activity file is mirrored.
    WearCsvStore.reconcileDownloadMirror(app)

    assertEquals(mapOf("S0004_260801.csv" to csv("S0004_260801.csv"),
      "S0004_260802.csv" to csv("S0004_260802.csv"),
      "S0005_260730.csv" to "$HEADER\n"), mediaEntries(app))
  }
}
