package expo.modules.mtwear

/**
 * Passes readings received by MtWearListenerService on to whichever
 * listeners are currently registered.
 */
object MtWearEventBus {
    /**
     * Each is a single slot: assigning replaces the previous one, and events are dropped while it
     * is null.
     */
    @Volatile var listener: ((WearReading) -> Unit)? = null
    @Volatile var bulkListener: (() -> Unit)? = null

    fun emit(reading: WearReading) {
        listener?.invoke(reading)
    }

    fun emitBulk() {
        bulkListener?.invoke()
    }
}
