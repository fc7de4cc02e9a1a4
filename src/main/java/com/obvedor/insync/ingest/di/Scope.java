package com.obvedor.insync.ingest.di;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * A Guice scope that lives between {@link #enter()} and {@link #exit()} on the current thread.
 * Objects that the scope cannot build, such as the ingest or its configuration, are seeded
 * into it with {@link #seed(Key, Object)} and bound to {@link #seededKeyProvider()}.
 */
public class Scope implements com.google.inject.Scope {

	/**
	 * Shared by all seeded keys; reaching it means the value was never seeded in the current
	 * block.
	 */
	private static final Provider<Object> SEEDED_KEY_PROVIDER = () -> {
		throw new IllegalStateException("This object is only available when seeded into its scope.");
	};

	/**
	 * Per thread: each thread enters its own block and sees only its own values.
	 */
	private final ThreadLocal<Map<Key<?>, Object>> values = new ThreadLocal<>();

	public void enter() {
		// Blocks do not nest; entering twice without exit fails instead of dropping the seeded
		// values.
		if (values.get() != null) {
			throw new IllegalStateException("A scoping block is already in progress.");
		}
		values.set(new HashMap<>());
	}

	public void exit() {
		if (values.get() == null) {
			throw new IllegalStateException("No scoping block in progress.");
		}
		values.remove();
	}

	public <T> void seed(Key<T> key, T value) {
		Map<Key<?>, Object> scopedObjects = getScopedObjectMap(key);
		// Seeding the same key twice in one block is rejected rather than replaced.
		if (scopedObjects.containsKey(key)) {
			throw new IllegalStateException("A value for " + key + " is already seeded in this scope.");
		}
		scopedObjects.put(key, value);
	}

	@Override
	public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
		return () -> {
			Map<Key<?>, Object> scopedObjects = getScopedObjectMap(key);
			@SuppressWarnings("unchecked")
			T current = (T) scopedObjects.get(key);
			// The containsKey check lets a null result be cached, so the unscoped provider runs at
			// most once per key and block.
			if (current == null && !scopedObjects.containsKey(key)) {
				current = unscoped.get();
				scopedObjects.put(key, current);
			}
			return current;
		};
	}

	private <T> Map<Key<?>, Object> getScopedObjectMap(Key<T> key) {
		Map<Key<?>, Object> scopedObjects = values.get();
		if (scopedObjects == null) {
			throw new OutOfScopeException("Cannot access " + key + " outside of a scoping block.");
		}
		return scopedObjects;
	}

	/**
	 * Provider for keys whose values are seeded into the scope; it fails when one is not.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Provider<T> seededKeyProvider() {
		// One instance serves every type; it never returns a value, so the cast is never used.
		return (Provider<T>) SEEDED_KEY_PROVIDER;
	}

}
