package com.mivorio.dev230101.app279735;

/**
 * Marks a component that loads audio in the background and that an activity may keep while it
 * is bound to it.
 */
public interface ActiveLoader {
}
