/**
 * The game-centre link of the title menu. Its address is the MIDlet attribute Game-Centre-URL,
 * read when the MIDlet starts.
 */
public final class Menu {
    static String url;

    public static String getUrl() {
        return url;
    }
}
