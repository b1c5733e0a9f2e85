package app.common.text.util;

public class StringUtils {

    // Joins the parts' text, for example concat("a", 1, "b") gives "a1b".
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
