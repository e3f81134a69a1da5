/*
 * Holds one parsed SHOUTcast status line, with a single shared empty instance as the fallback for
 * anything that cannot be parsed.
 */
package com.evretec.robot.sounds;

/**
 * The status line of a SHOUTcast server's 7.html page: current listeners, status, peak listeners,
 * max listeners, unique listeners, bitrate and song title, separated by commas.
 */
final class ShoutcastInfo {

    /**
     * One shared instance, so callers can recognise "no information" by identity; its numbers are
     * 0 and its title is "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no information".
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the page; the song title keeps any commas it holds. A page that does not fit gives
     * empty().
     */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped first, and the split limit of 7 leaves further commas in the title:
        // "<body>3,1,10,100,5,128,Song, Live</body>" gives the title "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six fields or fewer, such as a page with no commas, give EMPTY.
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A single non-numeric count, say "n/a", rejects the whole line instead of returning a
        // half-filled object.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
