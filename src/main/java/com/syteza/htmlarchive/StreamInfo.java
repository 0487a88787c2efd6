package com.syteza.htmlarchive;

/**
 * The status of a Shoutcast server, as its "7.html" page reports it:
 * {@code <body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body>}.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 0 means offline, anything else online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The title of the song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The shared "no stream info" sentinel; callers compare it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Parses a 7.html page; null if the page does not have that shape. */
    public static StreamInfo parse(String sevenHtml) {
        if (sevenHtml == null) {
            return null;
        }
        String lower = sevenHtml.toLowerCase(java.util.Locale.ROOT);
        int open = lower.indexOf("<body>");
        int close = lower.indexOf("</body>", open + 1);
        if (open < 0 || close < 0) {
            return null;
        }
        String[] parts = sevenHtml.substring(open + "<body>".length(), close).split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = parts[6];
        return info;
    }
}
