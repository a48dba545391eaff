package mellevex.util;

import java.util.ResourceBundle;

public class LocalizedMessage {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

    public static String getSimpleMessage(String key) {
        return MESSAGES.containsKey(key) ? MESSAGES.getString(key) : key;
    }
}
