/*
 * Map.Entry with a fixed key and a value that can be replaced, for building entries outside any
 * Map.
 */
package uk.co.sysatro.picjoker.utils;

import java.util.Map;

public class MapEntry<K, V> implements Map.Entry<K, V> {
	private final K key;
	private V value;

	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	/**
	 * Returns the value it replaces, as Map.Entry requires.
	 */
	@Override
	public V setValue(V value) {
		V old = this.value;
		this.value = value;
		return old;
	}
}
