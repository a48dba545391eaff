package mellevex.layout;

/** A way of rendering a layout; BATCHAPPROVING and VIEWEREDITING are derived from EDITING. */
public class OperatingMode {
  private final String m_name;
  private final OperatingMode m_base;

  OperatingMode(String name, OperatingMode base) {
    m_name = name;
    m_base = base;
  }
  /** @return whether mode is this mode, or one of the two is derived from the other */
  public boolean equals(OperatingMode mode) {
    return mode != null && (mode == this || mode.m_base == this || m_base == mode);
  }
  public boolean equalsStrict(OperatingMode mode) {
    return mode == this;
  }
  @Override
  public String toString() { return m_name; }
}
