/*
 * Holds up to 32 values in arrival order, rejecting nulls and any extra value, and copies them out
 * for saved state.
 */
package com.lorrario.readory.reader;

import java.util.ArrayDeque;
import java.util.ArrayList;

final class PendingImports<T> {
  static final int LIMIT = 32;

  private final ArrayDeque<T> entries = new ArrayDeque<>();

  boolean offer(T value) {
    if (value == null || entries.size() >= LIMIT) return false;
    entries.addLast(value);
    return true;
  }

  T poll() {
    return entries.pollFirst();
  }

  boolean isEmpty() {
    return entries.isEmpty();
  }

  ArrayList<T> snapshot() {
    return new ArrayList<>(entries);
  }
}
