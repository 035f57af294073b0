package com.melveto.rhinedroid

// Puts pairs keyed by the selected key ahead of all others.
class SelectedFirstComparator<T>(private val selectedKey: String) : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>) =
        compareValues(if (a.first == selectedKey) 0 else 1, if (b.first == selectedKey) 0 else 1)
}
