package com.mivorio.dev230101.app279735;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers only; the private constructor keeps instances from being made.
 */
final class Streams {
    private Streams() {
    }

    /**
     * Copies all of in to out, then closes in; out stays open.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Only count bytes are written, since the tail of the buffer may hold earlier data.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            // in is closed even when a read or write throws; closing out is the caller's job.
            in.close();
        }
    }
}
