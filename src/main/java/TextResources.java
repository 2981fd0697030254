/*
 * Loads an indexed string table from a resource and fills %U markers in entries from caller
 * values; loadStrings must run first, as the other methods read the static array it fills.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {
    public static TextResources instance = null;
    public static String[] strings;

    public TextResources() {
        instance = this;
    }

    public static int loadStrings(String path) throws Exception {
        // The constructor sets instance, whose Class loads the resource.
        new TextResources();
        strings = null;
        InputStream input = instance.getClass().getResourceAsStream(path);
        DataInputStream data = new DataInputStream(input);
        // The stream holds an int count followed by that many UTF strings.
        strings = new String[data.readInt()];

        for(int index = 0; index < strings.length; ++index) {
            strings[index] = data.readUTF();
        }

        data.close();

        return strings.length;
    }

    public static String getString(int id) {
        // Ids at or past the count yield a placeholder instead of throwing.
        return id < strings.length ? strings[id] : "No text: " + id;
    }

    public static String getFormatted(int id, String[] values) {
        String text = getString(id);
        if (values.length == 1) {
            text = replaceMarker(text, "%U", values[0]);
        } else {
            // Each value fills the next %U: "%U of %U" with {"3","5"} gives "3 of 5"; extra values
            // are ignored.
            for(int index = 0; index < values.length; ++index) {
                text = replaceMarker(text, "%U", values[index]);
            }
        }

        return text;
    }

    // Replaces only the first occurrence of the marker.
    public static String replaceMarker(String text, String marker, String replacement) {
        int index = text.indexOf(marker);
        if (index != -1) {
            text = text.substring(0, index) + replacement + text.substring(index + marker.length());
        }

        return text;
    }
}
