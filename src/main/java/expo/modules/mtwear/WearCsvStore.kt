package expo.modules.mtwear

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Per-day wear data CSVs in the app's private files dir.
 *
 * One file per calendar day: `{user_id}_{date}.csv`, one row per 5-minute slot.
 * Also maintains a separate activity-transition CSV per day (only rows where the mapped
 * activity changed from the previous one, with the reading's own HH:mm:ss time):
 * `{user_id}_{date}_activity.csv`.
 *
 * Each day CSV is mirrored into the public Download/ZalroBex/ folder.
 */
object WearCsvStore {
  private const val DIR = "wear_data"
  private const val PREFS = "mtwear"
  private const val KEY_UID = "user_id"
  private const val DEFAULT_UID = ""
  private const val TAG = "WearCsvStore"

  // Subfolder of the public Download directory that receives the mirrored CSVs.
  private const val DL_SUBDIR = "ZalroBex"

  private fun dir(ctx: Context): File =
    File(ctx.filesDir, DIR).apply { if (!exists()) mkdirs() }

  private const val HEADER =
    "Subject_ID,Time(min),24h_time,BodyTemp(°C),Device T,Pulse_rate(bpm),Label_EN,G_Activity,Trust,Data_age,Worn"
  private const val ACT_HEADER = "시간,활동명,신뢰도"

  private fun fmt(p: String, ts: Long) =
    SimpleDateFormat(p, Locale.US).format(Date(ts))

  private fun yymmdd(ts: Long) = fmt("yyMMdd", ts)      // date part of the file name
  private fun hhmm(ts: Long): String {
    val t = 5L * 60_000L                                 // round DOWN to the 5-min grid
    return fmt("HH:mm", (ts / t) * t)
  }
  private fun hhmmss(ts: Long) = fmt("HH:mm:ss", ts)   // actual reading time, for the activity CSV
  private fun today() = yymmdd(System.currentTimeMillis())

  /** Cleans a user id for use in file names. */
  private fun sanitize(s: String) =
    s.trim().replace(Regex("[^A-Za-z0-9_-]"), "_")

  /** Stores the sanitized user id used in the CSV file names and rows. */
  fun setUserId(ctx: Context, id: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(KEY_UID, sanitize(id)).apply()
  }
  fun getUserId(ctx: Context): String =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_UID, DEFAULT_UID) ?: DEFAULT_UID

  private fun csvName(uid: String, date: String) = "${uid}_${date}.csv"
  private fun actName(uid: String, date: String) = "${uid}_${date}_activity.csv"

  private fun mapActivity(activity: String): String = when (activity.uppercase(Locale.US)) {
    "STILL" -> "STILL"
    "IN_VEHICLE" -> "IN_VEHICLE"
    "ON_FOOT", "WALKING", "RUNNING", "ON_BICYCLE" -> "ON_FOOT"
    else -> "UNKNOWN"   // UNKNOWN / TILTING / anything else
  }

  private fun fmtTemp(v: Double) = if (v.isNaN()) "--" else "%.2f".format(Locale.US, v)

  /** "1"=worn, "0"=not worn, "" when unknown. */
  private fun wornCell(worn: Int?): String = when (worn) {
    1 -> "1"; 0 -> "0"; else -> ""
  }

  /**
   * Rewrites a CSV whose first line differs from [HEADER]: the header is replaced and
   * every non-blank data row is padded with empty cells up to the header's column count.
   * No-op once the header matches.
   */
  private fun migrateHeaderIfNeeded(csv: File) {
    if (!csv.exists()) return
    val lines = csv.readLines()
    if (lines.isEmpty() || lines.first() == HEADER) return
    val cols = HEADER.split(",").size
    val sb = StringBuilder("$HEADER\n")
    for (line in lines.drop(1)) {
      if (line.isBlank()) continue
      val cells = line.split(",").toMutableList()
      while (cells.size < cols) cells.add("")
      sb.append(cells.joinToString(",")).append("\n")
    }
    csv.writeText(sb.toString(), Charsets.UTF_8)
  }

  /**
   * Append one 5-min reading, keyed off the reading's OWN timestamp (so a late sync
   * from a previous day still files into the correct date's CSV, not today's).
   * Dedupes per 5-minute slot within the day being written. Also appends to the
   * activity-transition CSV only when the mapped activity actually changed since the
   * previous row in that file.
   */
  @Synchronized
  fun append(ctx: Context, r: WearReading) = append(ctx, r, true)

  /**
   * [mirror]=false skips the Download/ mirror re-write; the bulk import uses it and
   * mirrors the day file once at the end instead of after every imported row.
   */
  @Synchronized
  fun append(ctx: Context, r: WearReading, mirror: Boolean) {
    val uid = getUserId(ctx)
    val date = yymmdd(r.timestamp)
    val time = hhmm(r.timestamp)
    val csv = File(dir(ctx), csvName(uid, date))
    migrateHeaderIfNeeded(csv)  // header-upgrades an older file before this append
    val seen = if (csv.exists()) csv.readLines().drop(1)
      .mapNotNull { it.split(",").getOrNull(2)?.trim() }.toHashSet() else emptySet()

    if (!csv.exists()) csv.writeText("$HEADER\n", Charsets.UTF_8)

    // Only a brand-new 5-min slot writes a row; later readings in the same slot are dropped.
    if (!seen.contains(time)) {
      val hr = if (r.heartRate >= 0) r.heartRate.toString() else "--"
      val row = "${uid},,${time},${fmtTemp(r.skinTemp)},${fmtTemp(r.ambientTemp)}," +
        "${hr},,${mapActivity(r.googleActivity)},${r.googleActivityConfidence},--,${wornCell(r.worn)}"
      csv.appendText("$row\n", Charsets.UTF_8)
    }

    appendActivity(ctx, r, date, uid)
    // Mirror the daily CSV to Download/ZalroBex/ whenever a row was added.
    if (!seen.contains(time) && mirror) mirrorToDownloads(ctx, csv.name, csv.readText(Charsets.UTF_8))
  }

  /**
   * Append to `{uid}_{date}_activity.csv` ONLY when the mapped activity differs from
   * the last row already written in that file, so repeated readings of the same
   * activity produce a single row.
   */
  @Synchronized
  private fun appendActivity(ctx: Context, r: WearReading, date: String, uid: String) {
    val mapped = mapActivity(r.googleActivity)
    if (mapped == "UNKNOWN") return   // skip unknown activity entirely, not even the header

    val csv = File(dir(ctx), actName(uid, date))
    // Only the last non-blank row matters for the unchanged check.
    val lastAct = if (csv.exists())
      csv.readLines().lastOrNull { it.isNotBlank() }?.split(",")?.getOrNull(1)?.trim()
    else null
    if (!csv.exists()) csv.writeText("$ACT_HEADER\n", Charsets.UTF_8)
    if (lastAct != mapped)
      csv.appendText("${hhmmss(r.timestamp)},${mapped},${r.googleActivityConfidence}\n", Charsets.UTF_8)
  }

  /**
   * Mirror one generated CSV into the public Download/ZalroBex/ folder so it's
   * visible in file managers. Does nothing below API 29. Errors are logged, not thrown;
   * the internal copy in DIR/ is always written first.
   *
   * Under MediaStore, rows in the target folder whose display name matches the file's
   * name pattern are collected: the first exact-name match is reused and overwritten,
   * extra exact matches and all other matches are deleted. With no exact match a new
   * entry is inserted.
   *
   * If "All files access" (MANAGE_EXTERNAL_STORAGE) has been granted (see
   * hasAllFilesAccess/requestAllFilesAccess), mirrorViaFile is used instead.
   */
  private fun mirrorToDownloads(ctx: Context, fileName: String, content: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    if (hasAllFilesAccess()) {
      mirrorViaFile(ctx, fileName, content)
      return
    }
    try {
      val resolver = ctx.contentResolver
      val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
      val relPath = "${Environment.DIRECTORY_DOWNLOADS}/$DL_SUBDIR/"
      val dot = fileName.lastIndexOf('.')
      val basePrefix = if (dot > 0) fileName.substring(0, dot) else fileName
      val ext = if (dot > 0) fileName.substring(dot + 1) else ""
      val nameRe = Regex("^${Regex.escape(basePrefix)}" + "( \\(\\d+\\))?" +
        (if (ext.isEmpty()) "" else "\\.${Regex.escape(ext)}") + "\$")
      val others = mutableListOf<Uri>()   // matching but not the exact name -> delete
      val exact = mutableListOf<Uri>()   // exact display_name match -> reuse, not delete
      val cursor = resolver.query(collection,
        arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH),
        "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?", arrayOf("$basePrefix%"), null)
      cursor?.use {
        val idCol = it.getColumnIndexOrThrow(MediaStore.Downloads._ID)
        val nameCol = it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
        val pathCol = it.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
        while (it.moveToNext()) {
          if (it.getString(pathCol) != relPath) continue
          val name = it.getString(nameCol) ?: ""
          if (!nameRe.matches(name)) continue
          val uri = ContentUris.withAppendedId(collection, it.getLong(idCol))
          if (name == fileName) exact.add(uri) else others.add(uri)
        }
      }
      // Keep the first exact match, delete any extra exact matches and all other matches.
      for (extra in exact.drop(1)) resolver.delete(extra, null, null)
      for (stale in others) resolver.delete(stale, null, null)

      val uri = if (exact.isNotEmpty()) exact[0] else {
        val cv = ContentValues().apply {
          put(MediaStore.Downloads.DISPLAY_NAME, fileName)
          put(MediaStore.Downloads.MIME_TYPE, "text/csv")
          put(MediaStore.Downloads.RELATIVE_PATH, relPath)
        }
        resolver.insert(collection, cv) ?: return
      }
      resolver.openOutputStream(uri, "wt")?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
    } catch (e: Exception) {
      Log.w(TAG, "Download mirror failed for $fileName: ${e.message}")
    }
  }

  /** True once the user has granted "All files access" (MANAGE_EXTERNAL_STORAGE) from Settings. */
  fun hasAllFilesAccess(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()

  /** Sends the user to the system "All files access" page for THIS app to grant it. */
  fun requestAllFilesAccess(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) return
    try {
      ctx.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
      // Fall back to the global "All files access" list.
      try {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } catch (e2: Exception) {
        Log.w(TAG, "requestAllFilesAccess failed: ${e2.message}")
      }
    }
  }

  /**
   * Direct-file mirror used once "All files access" is granted: deletes files in
   * Download/ZalroBex/ matching the file's name pattern, writes the file anew via
   * java.io.File, then asks MediaScannerConnection to rescan all affected paths in one call.
   */
  private fun mirrorViaFile(ctx: Context, fileName: String, content: String) {
    try {
      val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DL_SUBDIR)
      if (!dir.exists()) dir.mkdirs()
      val dot = fileName.lastIndexOf('.')
      val basePrefix = if (dot > 0) fileName.substring(0, dot) else fileName
      val ext = if (dot > 0) fileName.substring(dot) else ""
      val nameRe = Regex("^${Regex.escape(basePrefix)}" + "( \\(\\d+\\))?" + "${Regex.escape(ext)}\$")
      val affected = mutableListOf<String>()
      dir.listFiles()?.forEach { f ->
        if (f.isFile && nameRe.matches(f.name)) {
          val p = f.absolutePath
          if (f.delete()) affected.add(p)
        }
      }
      val target = File(dir, fileName)
      target.writeText(content, Charsets.UTF_8)
      affected.add(target.absolutePath)
      MediaScannerConnection.scanFile(ctx, affected.toTypedArray(), null, null)
    } catch (e: Exception) {
      Log.w(TAG, "mirrorViaFile failed for $fileName: ${e.message}")
    }
  }

  /**
   * Re-syncs the Download/ZalroBex/ mirror from the internal CSVs. Does nothing
   * below API 29.
   *
   * Two passes:
   *  1. Mirror every internal day CSV (activity CSVs excluded) via mirrorToDownloads.
   *  2. Delete MediaStore entries in Download/ZalroBex/ named like "<name> (<N>).csv".
   */
  @Synchronized
  fun reconcileDownloadMirror(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

    // Pass 1: re-mirror every internal day CSV unconditionally.
    dir(ctx).listFiles()?.forEach { f ->
      if (!f.isFile || !f.name.endsWith(".csv") || f.name.contains("_activity")) return@forEach
      try {
        mirrorToDownloads(ctx, f.name, f.readText(Charsets.UTF_8))
      } catch (e: Exception) {
        Log.w(TAG, "reconcile mirror failed for ${f.name}: ${e.message}")
      }
    }

    // Pass 2: remove " (<N>)" duplicate variants MediaStore currently lists in the folder.
    try {
      val resolver = ctx.contentResolver
      val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
      val relPath = "${Environment.DIRECTORY_DOWNLOADS}/$DL_SUBDIR/"
      val variantRe = Regex(".* \\(\\d+\\)\\.csv\$")
      val toDelete = mutableListOf<Uri>()
      resolver.query(collection,
        arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH),
        "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?", arrayOf("% (%).csv"), null)?.use { c ->
        val idCol = c.getColumnIndexOrThrow(MediaStore.Downloads._ID)
        val nameCol = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
        val pathCol = c.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
        while (c.moveToNext()) {
          if (c.getString(pathCol) != relPath) continue
          val name = c.getString(nameCol) ?: ""
          if (!variantRe.matches(name)) continue
          toDelete.add(ContentUris.withAppendedId(collection, c.getLong(idCol)))
        }
      }
      for (u in toDelete) resolver.delete(u, null, null)
      Log.i(TAG, "reconcile: removed ${toDelete.size} duplicate Download variants")
    } catch (e: Exception) {
      Log.w(TAG, "reconcile variant sweep failed: ${e.message}")
    }
  }

  /**
   * Merges an exported CSV into the same per-day files the live export writes to.
   * The target date is taken from the file name (today when it carries none).
   * File names containing "activity" go to the activity file, all others to the
   * day's temperature file.
   */
  @Synchronized
  fun importBulkCsv(ctx: Context, fileName: String, content: String) {
    val day = Regex("(\\d{6})").find(fileName)?.groupValues?.get(1) ?: today()
    if (fileName.contains("activity", true)) importActivityBulk(ctx, day, content)
    else importTemperatureBulk(ctx, day, content)
  }

  // Column resolution in two passes: exact (case-insensitive) header names first, then
  // substring matches that skip headers containing any of the excluded texts.
  private fun pickColumn(header: List<String>, exact: List<String>,
                         contains: List<String>, excludeContains: List<String> = emptyList()): Int {
    for (want in exact) header.indexOfFirst { it.trim().equals(want, true) }
      .let { if (it >= 0) return it }
    for (want in contains) {
      val idx = header.indexOfFirst { h ->
        h.contains(want, true) && excludeContains.none { h.contains(it, true) } }
      if (idx >= 0) return idx
    }
    return -1
  }

  private fun parseDateTime(yymmdd: String, time: String): Long? {
    return try {
      var t = time
      if (t.count { it == ':' } == 1) t += ":00"          // "HH:mm" -> add seconds
      SimpleDateFormat("yyMMdd HH:mm:ss", Locale.US).parse("$yymmdd $t")?.time
    } catch (e: Exception) { null }
  }

  /**
   * Merges temperature rows into wear_data/{uid}_{date}.csv through [append]
   * (deduplicated per 5-min slot). Columns are found by header name; rows
   * without a parsable time are skipped. The day file is mirrored once at the end.
   */
  private fun importTemperatureBulk(ctx: Context, date: String, content: String) {
    val lines = content.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.size < 2) return
    val header = lines.first().split(",")
    val iTime = pickColumn(header, listOf("24h_time"), listOf("time"),
      excludeContains = listOf("min"))
    // BodyTemp is read as skin temperature, Device T as ambient temperature.
    val iBody = pickColumn(header, listOf("BodyTemp(°C)"), listOf("bodytemp"))
    val iAmb = pickColumn(header, listOf("Device T"), listOf("device"))
    val iHr = pickColumn(header, listOf("Pulse_rate(bpm)"), listOf("pulse"))
    val iAct = pickColumn(header, listOf("G_Activity"), listOf("activity"))
    val iTrust = pickColumn(header, listOf("Trust"), emptyList())
    val iWorn = pickColumn(header, listOf("Worn"), emptyList())
    if (iTime < 0 || iBody < 0) return

    for (line in lines.drop(1)) {
      val cells = line.split(",")
      val time24 = cells.getOrNull(iTime)?.trim() ?: continue
      val ts = parseDateTime(date, time24) ?: continue
      val worn = if (iWorn >= 0) when (cells.getOrNull(iWorn)?.trim()) {
        "1" -> 1; "0" -> 0; else -> null
      } else null
      val activity = if (iAct >= 0) cells.getOrNull(iAct)?.trim() ?: "UNKNOWN" else "UNKNOWN"
      val trust = iTrust.takeIf { it >= 0 }?.let { cells.getOrNull(it)?.trim()?.toIntOrNull() } ?: 0
      append(ctx, WearReading(
        timestamp = ts,
        skinTemp = cells.getOrNull(iBody)?.trim()?.toDoubleOrNull() ?: Double.NaN,
        ambientTemp = iAmb.takeIf { it >= 0 }?.let { cells.getOrNull(it)?.trim()?.toDoubleOrNull() } ?: Double.NaN,
        heartRate = iHr.takeIf { it >= 0 }?.let { cells.getOrNull(it)?.trim()?.toIntOrNull() } ?: -1,
        googleActivity = activity,
        googleActivityConfidence = trust,
        userName = getUserId(ctx),
        worn = worn,
      ), mirror = false)  // ONE mirror per day at the end, not per row
    }
    // Mirror the day file once, now, instead of on every imported row above.
    val tempName = csvName(getUserId(ctx), date)
    val tempCsv = File(dir(ctx), tempName)
    if (tempCsv.exists()) mirrorToDownloads(ctx, tempName, tempCsv.readText(Charsets.UTF_8))
  }

  /**
   * Merges activity rows (time,activity[,trust]) into `{uid}_{date}_activity.csv`.
   * Unknown activities are skipped, a missing or unparsable trust becomes 0, and rows
   * already present in the file are not written again.
   */
  private fun importActivityBulk(ctx: Context, date: String, content: String) {
    val lines = content.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.size < 2) return
    val uid = getUserId(ctx)
    val csv = File(dir(ctx), actName(uid, date))
    val seen = if (csv.exists()) csv.readLines().drop(1).toHashSet() else HashSet()
    if (!csv.exists()) csv.writeText("$ACT_HEADER\n", Charsets.UTF_8)

    for (line in lines.drop(1)) {
      val cells = line.split(",")
      if (cells.size < 2) continue
      val act = mapActivity(cells.getOrNull(1)?.trim() ?: "")
      if (act == "UNKNOWN") continue
      val hhmm = cells[0].trim()
      val trust = cells.getOrNull(2)?.trim()?.toIntOrNull() ?: 0
      val row = "$hhmm,$act,$trust"
      if (row in seen) continue
      csv.appendText("$row\n", Charsets.UTF_8)
      seen.add(row)
    }
  }

  private fun rowCount(f: File) =
    if (f.exists()) (f.readLines().size - 1).coerceAtLeast(0) else 0

  private fun uriIfExists(f: File) = if (f.exists()) "file://${f.absolutePath}" else null

  fun todayCount(ctx: Context) = rowCount(File(dir(ctx), csvName(getUserId(ctx), today())))
  fun todayCsvUri(ctx: Context): String? =
    uriIfExists(File(dir(ctx), csvName(getUserId(ctx), today())))

  /** Temp CSV URI of the current user for one specific date. */
  fun csvUri(ctx: Context, date: String): String? =
    uriIfExists(File(dir(ctx), csvName(getUserId(ctx), date)))

  /** Activity CSV URI of the current user for one specific date. */
  fun activityCsvUri(ctx: Context, date: String): String? =
    uriIfExists(File(dir(ctx), actName(getUserId(ctx), date)))

  /**
   * Every temperature CSV (any user_id, activity CSVs excluded) named `..._<6 digits>.csv`
   * in the app's wear_data/ dir, newest date first, each with its file:// URI + row count.
   */
  fun listCsvFiles(ctx: Context): List<Map<String, Any>> {
    val re = Regex("_(\\d{6})\\.csv$")
    val files = dir(ctx).listFiles { f ->
      f.name.endsWith(".csv") && !f.name.endsWith("_activity.csv") && re.containsMatchIn(f.name)
    } ?: return emptyList()
    return files.mapNotNull { f ->
      val date = re.find(f.name)?.groupValues?.get(1) ?: return@mapNotNull null
      Triple(f, date, rowCount(f))
    }.sortedByDescending { it.second }.map { (f, date, count) ->
      mapOf("date" to date, "name" to f.name, "uri" to "file://${f.absolutePath}", "count" to count)
    }
  }
}
