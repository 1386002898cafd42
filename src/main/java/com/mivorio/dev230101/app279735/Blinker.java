package com.mivorio.dev230101.app279735;

/**
 * Holds the step that makes a view blink: each run of it shows or hides the view in turn.
 */
public final class Blinker {
    private final Runnable toggle;

    /**
     * The step is kept as given; nothing here checks it for null.
     */
    public Blinker(Runnable toggle) {
        this.toggle = toggle;
    }
}
