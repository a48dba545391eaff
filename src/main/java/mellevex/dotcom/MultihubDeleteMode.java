/*
 * Maps the multi-hub delete setting text to a mode: settingToMode matches "delete", "obsolete" or
 * "auto" ignoring case, and returns the given default for null or any other text.
 */
package mellevex.dotcom;

public enum MultihubDeleteMode
{
  NUKE("delete"),
  OBSOLETE("obsolete"),
  AUTO("auto");

  String m_configValue;

  MultihubDeleteMode(String pConfigValue)
  {
    m_configValue = pConfigValue;
  }

  public static MultihubDeleteMode settingToMode(
    String pConfigValue, MultihubDeleteMode pDefault)
  {
    if (pConfigValue != null)
      for (MultihubDeleteMode m : MultihubDeleteMode.values())
        if (m.m_configValue.compareToIgnoreCase(pConfigValue) == 0)
          return m;

    return pDefault;
  }
}
