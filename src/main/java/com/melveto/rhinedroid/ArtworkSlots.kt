package com.melveto.rhinedroid

/**
 * Maps ids to a fixed pool of slot numbers 0 until capacity; each slot belongs to at most one id
 * at a time.
 */
class ArtworkSlots(private val capacity: Int = 256) {
    data class Entry(val id: String, val slot: Int, var ready: Boolean = false)

    // Access-ordered, so the first key is the least recently used one.
    private val entries = LinkedHashMap<String, Entry>(capacity, 0.75f, true)

    fun bind(ids: List<String>): List<Entry> {
        /**
         * Distinct ids in one request must fit, otherwise eviction could find no entry outside the
         * request.
         */
        require(ids.toHashSet().size <= capacity)
        return ids.distinct().map { id ->
            val current = entries[id]
            // Looking up an existing id also marks it most recently used.
            if (current != null) current else {
                // Take a free slot, otherwise evict the least recently used entry not requested now.
                val slot = if (entries.size < capacity) (0 until capacity).first { candidate -> entries.values.none { it.slot == candidate } }
                else entries.remove(entries.keys.first { it !in ids })!!.slot
                Entry(id, slot).also { entries[id] = it }
            }
        }
    }

    fun get(id: String): Entry? = entries[id]
    /**
     * Marks an entry ready only if the id still holds that slot, so a result for an evicted slot
     * is ignored.
     */
    fun ready(id: String, slot: Int): Boolean {
        val entry = entries[id] ?: return false
        if (entry.slot != slot) return false
        entry.ready = true
        return true
    }
    fun clear() = entries.clear()
}
