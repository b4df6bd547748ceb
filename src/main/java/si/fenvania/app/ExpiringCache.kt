package si.fenvania.app

/**
 * Entries expire ttlMs after their last put. A get does not renew the time stamp, but it does move
 * the key to the end of the access order.
 */
class ExpiringCache<K, V>(
    private val maxEntries: Int,
    private val ttlMs: Long,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    init {
        require(maxEntries > 0 && ttlMs > 0)
    }
    // Access order keeps the least recently used key first.
    private val values = LinkedHashMap<K, Pair<Long, V>>(16, 0.75f, true)
    @Synchronized fun get(key: K): V? {
        prune()
        return values[key]?.second
    }
    @Synchronized fun put(key: K, value: V) {
        prune()
        values[key] = clock() to value
        // Evicts from the front, which is the least recently read or written key. One put can
        // evict at most one key, since maxEntries is positive.
        while (values.size > maxEntries) values.remove(values.keys.first())
    }
    // Drops expired entries and entries stamped after the current time (clock moved back).
    private fun prune() {
        val now = clock()
        values.entries.removeAll { val t = it.value.first; now - t >= ttlMs || now < t }
    }
    @Synchronized fun clear() = values.clear()
}
