package com.lordezo.meriam;

/**
 * The statistics of a SHOUTcast-style live stream server, read from its /7.html page.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * 1 while the server streams, 0 when it does not.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    private DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
                           int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The result that stands for no statistics; it is one object, so callers compare with ==.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * Reads a statistics page, <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>. The song title comes last and
     * keeps the commas it holds. Null when the page is not such a page.
     */
    static DownloadResult parse(String page) {
        int bodyStart = page.indexOf("<body>");
        int bodyEnd = page.lastIndexOf("</body>");
        if (bodyStart < 0 || bodyEnd < bodyStart) {
            return null;
        }
        String[] values = page.substring(bodyStart + "<body>".length(), bodyEnd).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The title of the song playing now; empty when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
