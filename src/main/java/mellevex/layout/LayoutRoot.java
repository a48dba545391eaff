/*
 * Loads, holds, renders and saves a layout tree described in XML. parseFile picks a character
 * encoding by matching the header line and reads an optional layout-type line. It then builds a
 * LayoutRoot and hands the rest of the reader to the child part's parseXML. The root keeps its
 * tree under the child at index 0, and the check, XML, HTML and validation calls delegate to it.
 * Rendering allocates a render ID in the shared RENDERMAP, lets the tree fill that render's
 * Properties, reads back the focus and afterPart values, then frees the entry.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.StyleToolbox;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class LayoutRoot extends LayoutPart {
  public static final String PREFERGRAPHICBUTTONS = "preferGraphicButtons";
  static final Map<String, Object> VALIDPROPS;
  private static final List<String> PROPSLIST;
  private static final List<String> EMPTY_PROPSLIST;
  private static final Properties DEFAULT_PROP_VALUES;
  private static final String TYPE_XML_LINE_PREFIX = "<layout type=\"";
  private static final String TYPE_XML_LINE_SUFFIX = "\">";

  /**
   * For type "report" this yields <layout type="report">, the line the constructor matches against
   * and generateXML writes back out.
   */
  private static String getXmlLayoutLine(String type) {
    return TYPE_XML_LINE_PREFIX+type+TYPE_XML_LINE_SUFFIX;
  }

  /**
   * The constructor throws RuntimeException when the short type derived here matches no entry of
   * LAYOUTTYPES.
   */
  public static final LayoutRoot createLayoutRoot(String sFullLayoutType) {
    return new LayoutRoot(getXmlLayoutLine(getShortLayoutType(sFullLayoutType)), sFullLayoutType);
  }
  static {
    // VALIDPROPS maps each property name to its default, PROPSLIST lists the mandatory ones, and
    // DEFAULT_PROP_VALUES holds the same default as a string, so a new property must be added in
    // all three places.
    List<String> cMandatoryList = new ArrayList<>();
    Map<String, Object> cValidProps = new HashMap<>();
    //         property name        default value
    cValidProps.put(PREFERGRAPHICBUTTONS, new Boolean(true));
    cMandatoryList.add(PREFERGRAPHICBUTTONS);
    VALIDPROPS = Collections.unmodifiableMap(cValidProps);
    PROPSLIST = Collections.unmodifiableList(cMandatoryList);
    EMPTY_PROPSLIST = Collections.unmodifiableList(new ArrayList<>());
    DEFAULT_PROP_VALUES = new Properties();
    DEFAULT_PROP_VALUES.setProperty(PREFERGRAPHICBUTTONS, "true");
  }
  private static final String ENC_UTF8 = "UTF-8";
  private static final String ENC_LATIN1 = "ISO-8859-1";
  public static String getXmlHeaderLine(String charEncoding) {
    return "<?xml version=\"1.0\" encoding=\""+charEncoding+"\"?>";
  }
  private static final List<String> ENCODINGS;
  static {
    // The order is significant: Latin-1 is tried first, then UTF-8.
    ENCODINGS = new Vector<>();
    ENCODINGS.add(ENC_LATIN1);
    ENCODINGS.add(ENC_UTF8);
  }
  /**
   * Opens the file once per encoding and accepts the first whose trimmed first line is exactly the
   * header naming that encoding; otherwise it closes that reader and tries the next. The returned
   * reader is positioned after the header and must be closed by the caller.
   */
  private static BufferedReader getReader(String filename) throws IOException {
    BufferedReader reader = null;
    for (String charEncoding : ENCODINGS) {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charEncoding));
      if(reader.readLine().trim().equals(getXmlHeaderLine(charEncoding))) return reader;
      reader.close();
    }
    throw new RuntimeException("Character encoding for file "+filename+" couldn't be determined.");
  }
  /**
   * If the line after the header does not start with the layout-type prefix, the layout is taken
   * to be "report" and that line becomes the first line given to parseXML. The finally block
   * closes the reader even when parsing fails.
   */
  public static LayoutRoot parseFile(String filename, String sFullLayoutType) throws Exception {
    DEBUG("parseFile");
    BufferedReader reader = getReader(filename);
    try {
      String line = readLine(reader);
      String layoutline = getXmlLayoutLine("report");
      if(line.startsWith(TYPE_XML_LINE_PREFIX)) {
        layoutline = line;
        line = readLine(reader);
      }
      LayoutRoot root = new LayoutRoot(layoutline,sFullLayoutType);
      root.parseXML(line, reader);
      root.init();
      root.setXmlFileName(filename);
      return root;
    } finally {
      reader.close();
    }
  }
  /**
   * The header always names UTF-8 and the bytes are encoded as UTF-8, so getReader reads such a
   * file back on its second attempt. Recording the name lets a later save() write to the same
   * place.
   */
  public static void writeFile(LayoutRoot root, String filename) throws IOException {
    String xml = getXmlHeaderLine(ENC_UTF8)+"\n"+root.generateXML("");
    File file = new File(filename);
    file.delete();
    FileOutputStream fos = new FileOutputStream(filename);
    fos.write(xml.getBytes(ENC_UTF8));
    fos.close();
    root.setXmlFileName(filename);
  }

  /**
   * Returns the smallest non-negative integer not yet used as a key; with "0" and "1" present it
   * returns "2". Being static synchronized, calls to it are serialized on the class.
   */
  protected static synchronized String generateRenderID() {
    int gen = 0;
    while (RENDERMAP.containsKey(""+gen)) gen++;
    getRenderStuff(""+gen); // create an empty Properties for this render
    return gen+"";
  }
  /**
   * Once removed, the ID can be handed out again by generateRenderID.
   */
  protected static void destructRenderStuff(String id) {
    RENDERMAP.remove(id);
  }

  private String m_layoutType = null;
  private final IMBaseFieldManager m_fieldManager;
  private Validator m_validator;
  private String m_fileName = null;
  private String m_shortFileName = null;
  private final List<LayoutPart> children = new ArrayList<>();
  /**
   * The match against each known type's layout line is exact string equality, so extra whitespace
   * or attributes in layoutline leave m_layoutType null. When sFullLayoutType is null the short
   * type is used as the full type for the field manager lookup, with DEFAULTFIELDMANAGER as the
   * fallback.
   */
  public LayoutRoot(String layoutline,String sFullLayoutType) {
    super(null, null);
    for (int i = 0; i<LAYOUTTYPES.size(); i++) {
      if(!getXmlLayoutLine(getShortLayoutType(LAYOUTTYPES.get(i))).equals(layoutline))
        continue;
      m_layoutType = getShortLayoutType(LAYOUTTYPES.get(i));
      break;
    }
    m_sFullLayoutType = sFullLayoutType==null?m_layoutType:sFullLayoutType;
    IMBaseFieldManager fm = DBLayoutFactory.getDefaultFieldManager(null, m_sFullLayoutType);
    if(fm == null) fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    m_fieldManager = fm; 
    if (m_layoutType == null) {
      throw new RuntimeException("unrecognized layout descriptor: "+
          layoutline);
    }
    //create the root part (an Element for ctrm, otherwise an AreaGroup)
    LayoutPart p;
    if ("ctrm".equals(m_layoutType)) {
      p = new Element(this);
    } else {
      p = new AreaGroup(this);
    }
    try {
      // The ID is the layout type with its first letter upper-cased plus "Root", e.g. "report"
      // becomes "ReportRoot".
      String layoutType = getLayoutType();
      p.setID(Character.toUpperCase(layoutType.
          charAt(0))+ layoutType.substring(1)+
              "Root");
    } catch (IMException imExc) {//shouldn't happen!!!
      throw new RuntimeException("This shouldn't have happened!!!");
    }
    // The part must sit at index 0, because check, generateXML, getHtml and the validation methods
    // all read children.get(0).
    children.add(0, p);
  }
  /**
   * Builds a hidden form posting cOp=add to editReportXml.jsp with this root's type, file name
   * line and ID. cPrevID and cChildType are left empty in the markup. getHtml only includes it in
   * XML editing mode.
   */
  protected String getNewForm(IMSession cIMSession, String olay) {
    StringBuffer sb = new StringBuffer(olay+
                                       "<form method=post "+
                                       "name=\"addChildForm\" "+
                                       "id=\"addChildForm\" "+
                                       "action=\"editReportXml.jsp\">\n");
    String lay = indent(olay);
    sb.append(lay+"<input type=hidden name=\"cOp\" value=\"add\">\n");
    sb.append(lay+"<input type=hidden name=\"scrollx\" value=\"0\">\n");
    sb.append(lay+"<input type=hidden name=\"scrolly\" value=\"0\">\n");
    sb.append(lay+
              "<input type=hidden name=\"cLayoutType\" value=\""+
              getLayoutType()+"\">\n");
    sb.append(getCFileNameLine(cIMSession,lay));
    sb.append(lay+"<input type=hidden name=\"cID\" value=\""+getID()+"\">\n");
    sb.append(lay+"<input type=hidden name=\"cPrevID\" value=\"\">\n");
    sb.append(lay+"<input type=hidden name=\"cChildType\" value=\"\">\n");
    lay = unIndent(lay);
    sb.append(lay+"</form>\n");
    return sb.toString();
  }
  public String getLayoutType() { return m_layoutType; }
  private final String m_sFullLayoutType;
  public String getFullLayoutType() { return m_sFullLayoutType; }
  public IMBaseFieldManager getFieldManager() { return m_fieldManager; }
  private String getXmlLayoutLine() {
    return getXmlLayoutLine(getLayoutType());
  }
  public final String getXmlFileName() {
    return m_fileName;
  }

  public final String getShortXmlFileName() {
    return m_shortFileName;
  }
  /**
   * The short name is the text after the last '/', e.g. "layouts/a.xml" gives "a.xml"; a name
   * without '/' is kept whole.
   */
  public final void setXmlFileName(String name) {
    m_fileName = name;
    m_shortFileName = name;
    int lastSlashIdx = name.lastIndexOf('/');
    if(lastSlashIdx > -1) {
      m_shortFileName = name.substring(lastSlashIdx + 1);
    }
  }
  public void setValidator(Validator v) {
    m_validator = v;
  }
  public Validator getValidator() {
    return m_validator;
  }

  public LayoutRoot getRoot() { return this; }
  public List<LayoutPart> getChildren() { return children; }

  /**
   * An IMException from the child is recorded in the child's m_serror instead of propagating, and
   * a passing check clears any earlier message.
   */
  @Override
  public void check() throws IMException {
    LayoutPart lp = children.get(0);
    try {
      lp.check();
      lp.m_serror = null;
    } catch(IMException ime) {
      lp.m_serror = ime.getMessage();
    }
  }

  @Override
  public String generateXML(String olay) {
    // The layout line comes first, matching what parseFile expects right after the XML header.
    return getXmlLayoutLine()+"\n"+children.get(0).generateXML(olay);
  }
  public String getHtml(String olay, OperatingMode mode,
                        LayoutDataSource cLayoutDataSource) {
    return getHtml(olay, mode, cLayoutDataSource, null);
  }
  /**
   * The caller's Properties replace the empty ones generateRenderID registered, so parts see the
   * caller's values during this render.
   */
  public String getHtml(String olay, OperatingMode mode,
                        Properties p,
                        LayoutDataSource cLayoutDataSource) {
    String renderID = generateRenderID();
    RENDERMAP.put(renderID, p);
    return getHtml(olay, mode, cLayoutDataSource, renderID);
  }
  /**
   * Recreated at the start of each full getHtml, so addJSCommand needs a render to have begun and
   * commands from an earlier render are dropped.
   */
  private StringBuffer jsCommands;
  public void addJSCommand(String jsc) {
    jsCommands.append("  "+jsc+"\n");
  }
  public void writeJSCommands(IMSession imsession) throws IOException {
    // Writes nothing when no command was collected.
    if(jsCommands == null || jsCommands.length() == 0) return;
    imsession.out.println("<script language=javascript>\n"+jsCommands+"</script>");
  }
  @Override
  public String getHtml(String olay, OperatingMode mode,
                        LayoutDataSource cLayoutDataSource,
                        String renderID) {
    jsCommands = new StringBuffer();
    // Outside XML editing the validator lookup is given this root, and any validator set runs its
    // pre-validation before the tree renders.
    if(!XMLEDITING.equals(mode))
      Validator.getValidator(cLayoutDataSource, this);
    if(m_validator != null) {
      m_validator.doPreValidation();
    }
    // The style part name is built from the mode, e.g. EDITING gives "LayoutStylesEdit". The first
    // test that accepts the mode wins, and an unhandled mode throws before anything is rendered.
    String stylePart = "LayoutStyles";
    if(VIEWING.equals(mode))
      stylePart += "View";
    else if(BATCHAPPROVING.equalsStrict(mode))
      stylePart += "BatchReportSign";
    else if(EDITING.equals(mode))
      stylePart += "Edit";
    else if(PRINTFRIENDLY.equals(mode))
        stylePart += "Printfriendly";
    else if(XMLEDITING.equals(mode))
      stylePart += "XMLEdit";
    else
      throw new RuntimeException("Unhandled operatingMode: "+mode);
    String newForm = XMLEDITING.equals(mode)?
        getNewForm(cLayoutDataSource.getSession(),olay):
        "";
    String initialStyle = StyleToolbox.
        getStylePart(cLayoutDataSource.getSession(), stylePart);
    // The viewer-edit styles are added on top of the mode's base style part.
    if(VIEWEREDITING.equalsStrict(mode))
      initialStyle+=StyleToolbox.getStylePart(cLayoutDataSource.getSession(), "LayoutStylesViewerEdit");
    // A render ID passed by the caller is reused, so its preloaded Properties stay visible to the
    // parts.
    if(renderID == null) renderID = generateRenderID();
    String htmlPart = children.get(0).getHtml(olay, mode,
                                              cLayoutDataSource, renderID);
    // A focus target in the request parameter state_focused_element wins. Only in EDITING mode
    // does an empty value fall back to ID2BFocused, which parts may set while rendering.
    String sIdToBeFocused = cLayoutDataSource.getSession().
        imRequest.getVal("state_focused_element","");
    if("".equals(sIdToBeFocused) && EDITING.equals(mode))
      sIdToBeFocused = getRenderStuff(renderID).
          getProperty("ID2BFocused","");
    String sWriteBfr = "";
    if(sIdToBeFocused.length()>0)
      sWriteBfr = "<script language=javascript>try {my_getelementbyid(\""+
                escapeJsString(sIdToBeFocused)+
                "\").focus();} catch (e){}</script>";
    // afterPart must be read before destructRenderStuff, which drops this render's Properties.
    String afterPart = getRenderStuff(renderID).getProperty("afterPart","");
    destructRenderStuff(renderID);
    return initialStyle+newForm+htmlPart+sWriteBfr+afterPart;
  }
  //escapes a value for use inside a double-quoted JavaScript string in a script block
  private static String escapeJsString(String s) {
    // For example a"b becomes a\"b, and < and > become \x3c and \x3e, so a value containing a
    // closing script tag cannot end the block early.
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
        .replace("<", "\\x3c").replace(">", "\\x3e")
        .replace("\n", "\\n").replace("\r", "\\r");
  }
  /**
   * Writes to the name recorded by the last parseFile or writeFile.
   */
  public void save() throws IOException {
    writeFile(this, getXmlFileName());
  }
  public void save(String filename) throws IOException {
    writeFile(this, filename);
  }
  @Override
  public void init() {}
  @Override
  public void parseXML(String layoutline, BufferedReader reader) throws IMException {
    // Parsing replaces the whole tree: the old child is discarded and getPart builds the new one
    // from the first line before it parses and initializes itself.
    children.clear();
    LayoutPart childTree = getPart(layoutline, this);
    children.add(childTree);
    childTree.parseXML(layoutline, reader);
    childTree.init();
  }
  public boolean isInType(String sBtwHead) {
    return false;
  }
  /**
   * Part-level editing and property operations have to target parts below the root; on the root
   * each of these throws.
   */
  public String getPropertiesForm(String olay, IMSession cIMSession) {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }
  protected boolean isVisible(OperatingMode mode,
                             LayoutDataSource cLayoutDataSource) {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }
  public void fwdChild(String childID) throws IMException {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }
  public void addChild(String ID, String childType, IMRequest cIMRequest) throws IMException {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }
  public void bckChild(String childID) throws IMException {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }
  public void removeChild(String childID) throws IMException {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }
  public LayoutPart clone(LayoutPart cLayoutPart) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }
  @Override
  public void checkMandatory(Validator validator) { children.get(0).checkMandatory(validator);
  }
  /**
   * The root itself has no properties, so there is nothing to check here.
   */
  public void checkProperties() throws IMException {
  }
  @Override
  public void checkErrorMessages() throws IMException {
    children.get(0).checkErrorMessages();
  }
  /**
   * Only stored and returned here; it defaults to false until setStretching is called.
   */
  private boolean m_bShouldStretch = false;
  public void setStretching(boolean bShouldStretch) {
    m_bShouldStretch = bShouldStretch;
  }
  public boolean shouldStretch() {
    return m_bShouldStretch;
  }
}
