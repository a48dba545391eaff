package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.Element;
import mellevex.layout.LayoutPart;
import mellevex.layout.macro.input.RichTextAreaInputMacro;
import mellevex.layout.macro.input.TextInputMacro;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/** The report field values of one study in table Dcreport: the value, its HTML and the checksum of the value the HTML was made from. */
public class DBLayoutDataSource implements LayoutDataSource {
  private final IMSession m_session;
  private final String m_study;
  private final boolean m_editable;
  private final Map<String, String[]> m_values = new HashMap<>();

  public DBLayoutDataSource(IMSession session, String study, boolean editable) throws SQLException {
    m_session = session;
    m_study = study;
    m_editable = editable;
    try (PreparedStatement st = IMEnv.getDB().prepareStatement("select FIELD, VALUE, HTML, CHECKSUM from Dcreport where STYIUID=?")) {
      st.setString(1, study);
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) m_values.put(rs.getString(1), new String[] {rs.getString(2), rs.getString(3), rs.getString(4)});
      }
    }
  }
  public IMSession getSession() { return m_session; }
  public boolean isEditable(LayoutPart part) { return m_editable; }
  public String getFormInputName(LayoutPart part) { return "cF_" + part.getID(); }
  public String getValue(String field) { return get(field, 0); }
  public String getHTMLValue(String field) { return get(field, 1); }
  public String getChecksum(String field) { return get(field, 2); }
  private String get(String field, int i) {
    String[] v = m_values.get(field);
    return v == null ? null : v[i];
  }

  /** Stores the values posted for the part's fields; rich text is stored as HTML with its plain text and checksum. */
  public void save(LayoutPart part) throws SQLException {
    for (LayoutPart p : part.getChildren()) save(p);
    String posted = m_session.imRequest.getVal(getFormInputName(part), null);
    if (!(part instanceof Element e) || e.m_macro == null || posted == null || !isEditable(part)) return;
    if (e.m_macro instanceof RichTextAreaInputMacro) setValue(e.m_sfieldID, toText(posted), posted);
    else setValue(e.m_sfieldID, posted, null);
  }
  /** Stores a field's value, and its HTML (null for none) with the checksum of the value. */
  public void setValue(String field, String value, String html) throws SQLException {
    String sum = html == null ? null : TextInputMacro.createChecksum(value);
    try (PreparedStatement st = IMEnv.getDB().prepareStatement("replace into Dcreport (STYIUID, FIELD, VALUE, HTML, CHECKSUM) values (?, ?, ?, ?, ?)")) {
      st.setString(1, m_study);
      st.setString(2, field);
      st.setString(3, value);
      st.setString(4, html);
      st.setString(5, sum);
      st.executeUpdate();
    }
    m_values.put(field, new String[] {value, html, sum});
  }
  /** @return the plain text of HTML: line breaks for br, p and div ends, no tags, entities decoded */
  static String toText(String html) {
    return html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").strip();
  }
}
