package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A part of a layout, one tag a line with its attributes. The container behaviour (check,
 * mandatory fields, error messages, finding a part) walks getChildren().
 */
public abstract class LayoutPart {
  public static final OperatingMode VIEWING = new OperatingMode("VIEWING", null);
  public static final OperatingMode EDITING = new OperatingMode("EDITING", null);
  public static final OperatingMode PRINTFRIENDLY = new OperatingMode("PRINTFRIENDLY", null);
  public static final OperatingMode XMLEDITING = new OperatingMode("XMLEDITING", null);
  public static final OperatingMode BATCHAPPROVING = new OperatingMode("BATCHAPPROVING", EDITING);
  public static final OperatingMode VIEWEREDITING = new OperatingMode("VIEWEREDITING", EDITING);
  public static final List<String> LAYOUTTYPES = List.of("report", "ctrm");
  /** Render id -> the Properties the parts of that render share. */
  protected static final Map<String, Properties> RENDERMAP = Collections.synchronizedMap(new HashMap<>());
  private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  private final LayoutRoot m_root;
  protected final LayoutPart m_parent;
  public String m_serror;
  protected final Map<String, String> m_attrs = new LinkedHashMap<>();

  public LayoutPart(LayoutRoot root, LayoutPart parent) {
    m_root = root;
    m_parent = parent;
  }

  protected static void DEBUG(String msg) { Helper.DEBUG("layout", msg); }

  /** @return the next non-empty line, trimmed; null at the end */
  public static String readLine(BufferedReader reader) throws IOException {
    String line;
    while ((line = reader.readLine()) != null)
      if ((line = line.trim()).length() > 0) return line;
    return null;
  }
  /** @return the layout type without its variant, e.g. "report" for "report.ct" */
  public static String getShortLayoutType(String type) {
    int i = type.indexOf('.');
    return i < 0 ? type : type.substring(0, i);
  }
  public static Properties getRenderStuff(String id) {
    return RENDERMAP.computeIfAbsent(id, k -> new Properties());
  }
  /** @return the part that an opening line starts */
  public static LayoutPart getPart(String line, LayoutRoot root) throws IMException {
    if (line.startsWith("<areagroup")) return new AreaGroup(root);
    if (line.startsWith("<element")) return new Element(root);
    throw new IMException("unknown layout part: " + line);
  }
  /** @return the mode of that name, null if there is none */
  public static OperatingMode getMode(String name) {
    for (OperatingMode m : new OperatingMode[] {VIEWING, EDITING, PRINTFRIENDLY, XMLEDITING, BATCHAPPROVING, VIEWEREDITING})
      if (m.toString().equals(name)) return m;
    return null;
  }
  /** @return the path of a layout file: $CASES_HOME/layouts/ and the name without folders */
  public static String getLayoutFile(String name) {
    return IMEnvBase.getEnv("CASES_HOME") + "/layouts/" + new File(name).getName();
  }
  protected static String indent(String lay) { return lay + "  "; }
  protected static String unIndent(String lay) { return lay.length() < 2 ? "" : lay.substring(2); }

  public LayoutRoot getRoot() { return m_root; }
  public List<LayoutPart> getChildren() { return List.of(); }
  public String getID() { return m_attrs.get("id"); }
  public void setID(String id) throws IMException {
    if (id == null || !id.matches("\\w+")) throw new IMException("invalid id: " + id);
    m_attrs.put("id", id);
  }
  public String getProperty(String name, String def) { return m_attrs.getOrDefault(name, def); }

  protected String getCFileNameLine(IMSession session, String lay) {
    return lay + "<input type=hidden name=\"cFileName\" value=\"" +
        Helper.htmlEncode(getRoot().getShortXmlFileName(), false, false) + "\">\n";
  }
  protected void parseAttributes(String line) throws IMException {
    Matcher m = ATTR.matcher(line);
    while (m.find())
      m_attrs.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
    setID(getID());
  }
  protected String openTag(String tag, String end) {
    StringBuilder sb = new StringBuilder("<" + tag);
    for (Map.Entry<String, String> e : m_attrs.entrySet())
      sb.append(' ').append(e.getKey()).append("=\"").append(Helper.htmlEncode(e.getValue(), false, false)).append('"');
    return sb.append(end).toString();
  }
  /** @return the part's tag as text, with its error message if it has one (XMLEDITING) */
  protected String xmlEditHead(String lay, String tag) {
    return lay + "<div class=\"layoutXml\">" + Helper.htmlEncode(tag, false, false) + (m_serror == null ? "" :
        " <b class=\"layoutError\">" + Helper.htmlEncode(m_serror, false, false) + "</b>") + "</div>\n";
  }

  public abstract String generateXML(String olay);
  public abstract String getHtml(String olay, OperatingMode mode, LayoutDataSource ds, String renderID);
  public abstract void parseXML(String line, BufferedReader reader) throws IMException;
  public void init() {}

  /** Checks the parts below; each keeps its error message, or none when it passes. */
  public void check() throws IMException {
    for (LayoutPart p : getChildren()) {
      try {
        p.check();
        p.m_serror = null;
      } catch (IMException e) {
        p.m_serror = e.getMessage();
      }
    }
  }
  public void checkMandatory(Validator validator) {
    for (LayoutPart p : getChildren()) p.checkMandatory(validator);
  }
  /** @throws IMException with the first error message of this part or a part below */
  public void checkErrorMessages() throws IMException {
    if (m_serror != null) throw new IMException(m_serror);
    for (LayoutPart p : getChildren()) p.checkErrorMessages();
  }
  public void addChild(String prevID, String childType, IMRequest request) throws IMException {
    throw new IMException(getID() + " holds no parts");
  }
  /** @return the part with that id, this one or one below, null if there is none */
  public LayoutPart findPart(String id) {
    if (id.equals(getID())) return this;
    for (LayoutPart p : getChildren()) {
      LayoutPart found = p.findPart(id);
      if (found != null) return found;
    }
    return null;
  }
}
