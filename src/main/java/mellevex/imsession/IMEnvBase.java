/*
 * Reads settings from process environment variables; an unset name gives null.
 */
package mellevex.imsession;

public class IMEnvBase {
    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
