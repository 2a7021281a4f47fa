/*
 * Holds chat settings, mostly as static fields shared process-wide: chat name, own nick, password,
 * server time, mute, status text and several flags. It also keeps two colour palettes as hex
 * strings and the label arrays for access, do-not-disturb and notify options. Only the three
 * length limits and the Summary object belong to an instance, so they need an object of a concrete
 * subclass.
 */
package com.zenvovio.chathu5.chat;

public abstract class ChatConfig {

    public static boolean hasLoaded = false;

    /**
     * Both stay null until assigned, unlike serverTime and statusText, which start empty.
     */
    public static String chatName, ownNick;

    public static String password;

    public static String serverTime = "";

    public static void setPassword(String password) {
        ChatConfig.password = password;
    }

    public static void setChatName(String chatName) {
        ChatConfig.chatName = chatName;
    }

    public static boolean muted;

    /**
     * 20 fits in a byte's range of -128 to 127, and each limit is a per-instance constant rather
     * than a static one.
     */
    public final byte shortLimit = 20;
    public final int mediumLimit = 200;
    public final int longLimit = 1000;

    /**
     * Splitting on single spaces gives one entry per six-digit hex code in mixed case; the last
     * segment has no trailing space, so no empty entry appears.
     */
    public static final String[] palette = ("FFFBF4 FFF1D9 FFEAC2 E4C792 F5A065 EE8C60 FF6700 C83214 FF8C1A FFA200 FFD000 " +
            "f8fd2b F2FB00 C4E900 A5DD00 7ECE00 " +
            "00FF00 37B200 00AE76 7BAF71 " +
            "48F2AA B5FDA4 d9ffd9 " +
            "01FDFF 34C8FF 7288FF 939fff BFBFFF " +
            "9DB1D9 D3D3D3 C1C1C1 8FC1B6 40C1BD FCA9F1 FF72E3 ff57b3 876D92 FF9F9F b8ba71 " +
            "B49162 0080B0 778899 " +
            "BC8F8F FF4500 EE82EE 8A2BE2 DC143C 00BFFF 00A0A0 " +
            "0040FF " +
            "7FFF00 ADFF2F " +
            "CDFF3C").split(" ");

    public static final String[] darkPalette = ("223d5b 17203e 12235c 224c5b 2f6377 " +
            "2f775e 26624e 26622f 3e6226 7d8631 785730 381a0c " +
            "8f6739 8f4f39 673a2a " +
            "382a67 231a40 422356 " +
            "742e6e 882e81 882e49 a8375a " +
            "10152d " +
            "8b1a08 b26113 c4701f b0b21f").split(" ");

    public static String statusText = "";
    public static boolean enabled = true;
    public static boolean showBadge = true;
    public static boolean debugMode = false;

    /**
     * accessLevels equals accessLevelsBasic with one extra final entry, so indexes 0 to 5 mean the
     * same option in both arrays.
     */
    public static final String[] accessLevels = {"mindenki", "nő", "férfi", "titkos", "nő+titkos", "férfi+titkos", "moder"},
            accessLevelsBasic = {"mindenki", "nő", "férfi", "titkos", "nő+titkos", "férfi+titkos"},
            dndModes = {"ne zavarj", "bárki zavarhat", "csak barát", "csak regisztrált"},
            notifyModes = {"soha", "rendszer szerinti"};

    public Summary summary = new Summary();

    /**
     * As a non-static inner class, every Summary is bound to the ChatConfig instance that created
     * it.
     */
    public class Summary {

        public String title = "";
        public String subtitle = "";
        public String body = "";
        public String footer = "";
        public String url = "";
        public String tag = "";
        public String color = "";
        public String status = "";
        public String dateText = "";
        public String timeText = "";
        public String sender = "";
        public String receiver = "";
        public String prefix = "";
        public String suffix = "";

        @Override
        public String toString() {
            // The first twelve fields are joined with no separator, then a space precedes prefix
            // and suffix; with title "A", body "B", prefix "p", suffix "s" and the rest empty, the
            // result is "AB p s".
            return title + subtitle + body + footer + url + tag + color + status + dateText + timeText + sender + receiver + " " + prefix + " " + suffix;
        }
    }

}
