package com.mivorio.dev230101.app279735;

/**
 * A Shoutcast server's status, as its 7.html page gives it:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastStats {
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one shared instance that stands for no stats.
     */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page; the body may be wrapped in HTML tags, and the song title may hold
     * commas. Anything else gives empty().
     */
    static ShoutcastStats parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas in the last field.
        // "<body>12,1,40,100,30,128,Artist - Song, Live</body>" gives the title "Artist - Song,
        // Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastStats stats = new ShoutcastStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-integer among the first six fields discards the whole result.
            return EMPTY;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
