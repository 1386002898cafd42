package com.mivorio.dev230101.app279735;

/**
 * The metadata task for a live stream: its server's status page, as ShoutcastMetadataTask reads
 * it.
 */
public class StreamMetadataTask extends ShoutcastMetadataTask {
    /**
     * The callback goes to ShoutcastMetadataTask unchanged; this class adds nothing.
     */
    public StreamMetadataTask(Callback callback) {
        super(callback);
    }
}
