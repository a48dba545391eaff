package mellevex.util;

import java.util.Properties;
import java.util.TreeSet;

/** Properties kept in .rec files: one KEY=VALUE a line. */
public class IMProperties extends Properties {
    /** Adds the file's entries; a missing file leaves this as it is. */
    public void recRead(String file) {
        String text = Helper.readTextFile(file);
        if (text == null)
            return;
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#"))
                setProperty(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
    }

    public void recWrite(String file) {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(stringPropertyNames()))
            sb.append(key).append('=').append(getProperty(key)).append('\n');
        Helper.writeTextFile(file, sb.toString());
    }
}
