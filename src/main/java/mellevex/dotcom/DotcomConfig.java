/*
 * Loads the hub configuration from dotcom.rec and answers lookups on it. getConfig rereads the
 * file on every call and rejects it when SELF is not listed in HUBS. selfId and selfDevice go
 * through getConfig, so both throw IMException on a missing or inconsistent file.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * The hubs, read from <code>$CONF/dotcom.rec</code>: SELF (this hub's id), HUBS (the ids, space-separated),
 * &lt;id&gt;.URL, &lt;id&gt;.DBONLY, MULTIHUB_DELETE_MODE.
 */
public class DotcomConfig
{
  private final IMProperties m_rec = new IMProperties();

  private DotcomConfig(File file)
  {
    m_rec.recRead(file.getPath());
  }

  public static DotcomConfig getConfig() throws IMException
  {
    File file = new File(IMEnvBase.getEnv("CONF"), "dotcom.rec");
    if (!file.isFile())
      throw new IMException("missing "+file);
    DotcomConfig config = new DotcomConfig(file);
    // An unset SELF never matches a hub, so it fails here too.
    if (config.getDevice(config.m_rec.getProperty("SELF")) == null)
      throw new IMException("SELF is not one of HUBS in "+file);
    return config;
  }

  public static String selfId() throws IMException
  {
    return getConfig().m_rec.getProperty("SELF");
  }

  public static DotcomDevice selfDevice() throws IMException
  {
    DotcomConfig config = getConfig();
    return config.getDevice(config.m_rec.getProperty("SELF"));
  }

  /** @return the hub, null if it is not one of HUBS */
  public DotcomDevice getDevice(String id)
  {
    // An empty or missing HUBS splits into one empty id.
    for (String hub : m_rec.getProperty("HUBS", "").trim().split("\\s+"))
      if (hub.equals(id))
        return new DotcomDevice(id, m_rec.getProperty(id+".URL"), Boolean.parseBoolean(m_rec.getProperty(id+".DBONLY")));
    return null;
  }

  public MultihubDeleteMode getMultihubDeleteMode()
  {
    return MultihubDeleteMode.settingToMode(m_rec.getProperty("MULTIHUB_DELETE_MODE"), MultihubDeleteMode.OBSOLETE);
  }
}
