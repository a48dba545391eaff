package mellevex.dotcom;

/** One hub: its id, base URL and whether it is db-only. */
public class DotcomDevice
{
  private final String m_id;
  private final String m_url;
  private final boolean m_dbOnly;

  DotcomDevice(String id, String url, boolean dbOnly)
  {
    m_id = id;
    m_url = url;
    m_dbOnly = dbOnly;
  }

  public String getId() { return m_id; }
  public String getURL() { return m_url; }
  public boolean isDbOnly() { return m_dbOnly; }
}
