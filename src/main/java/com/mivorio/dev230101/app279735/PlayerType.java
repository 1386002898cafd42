package com.mivorio.dev230101.app279735;

/**
 * How audio is played; the soundboard streams its tracks to the audio service.
 */
public enum PlayerType {
    /**
     * The preferences parse stored names with valueOf, so renaming this constant makes saved
     * choices fail to read.
     */
    STREAM
}
