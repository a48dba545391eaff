/*
 * Builds HTML style markup. Named CSS blocks come from the styles.properties resource, which is
 * loaded once when the class is initialised; stylesheet links are built from a given href.
 */
package mellevex.jsputil;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class StyleToolbox {
    private static final Properties STYLES = new Properties();

    static {
        // A missing or unreadable resource makes class initialisation fail.
        try (InputStream in = StyleToolbox.class.getResourceAsStream("/styles.properties")) {
            STYLES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the style element of the named part, empty if there is none */
    public static String getStylePart(IMSession session, String name) {
        String css = STYLES.getProperty(name);
        return (css == null) ? "" : "<style type=\"text/css\">\n" + css + "\n</style>\n";
    }

    public static String getStyleFile(String href) {
        return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + href + "\">";
    }
}
