package expo.modules.mtwear

/**
 * A single sensor reading received from the Wear OS companion app over the
 * Wearable Message API.
 */
data class WearReading(
    val timestamp: Long,
    val skinTemp: Double,
    val ambientTemp: Double,
    val heartRate: Int,
    val googleActivity: String,
    val googleActivityConfidence: Int,
    val userName: String,
    /** Worn state; null when the packet carried no worn value. */
    val worn: Int? = null
) {
    /**
     * Keys match the JSON fields read in handleRealtime; NaN temperatures and a null worn pass
     * through unchanged.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "timestamp" to timestamp,
        "skinTemp" to skinTemp,
        "ambientTemp" to ambientTemp,
        "heartRate" to heartRate,
        "googleActivity" to googleActivity,
        "googleActivityConfidence" to googleActivityConfidence,
        "userName" to userName,
        "worn" to worn
    )
}
