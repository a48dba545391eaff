/*
 * Represents one layout field read from a single element tag line. parseXML only stores the
 * attributes. check then reads the field attribute and, when a macro attribute is present, creates
 * the matching input macro by reflection; init keeps any check failure as the part's error
 * message. getHtml needs check to have run, because it reads m_sfieldID and m_macro, and it flags
 * the element when the root's validator listed its mandatory field as empty.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.TextInputMacro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;

/**
 * One report field: &lt;element id="..." field="..."/&gt;, optionally macro="TextInput" (or another
 * input macro), mandatory="true", label="...".
 */
public class Element extends LayoutPart {
  public String m_sfieldID;
  public TextInputMacro m_macro;

  public Element(LayoutRoot root) {
    super(root, null);
  }
  @Override
  public void parseXML(String line, BufferedReader reader) throws IMException {
    parseAttributes(line);
  }
  @Override
  public String generateXML(String olay) {
    return olay + openTag("element", "/>") + "\n";
  }
  @Override
  public void init() {
    try {
      check();
      m_serror = null;
    } catch (IMException e) {
      m_serror = e.getMessage();
    }
  }
  /** Takes the field and makes the input macro named by the macro attribute. */
  @Override
  public void check() throws IMException {
    m_sfieldID = getProperty("field", null);
    // Cleared first, so a failing or macro-less check never leaves the macro of an earlier check
    // in place.
    m_macro = null;
    if (m_sfieldID == null) throw new IMException(getID() + ": no field");
    String macro = getProperty("macro", null);
    if (macro == null) return;
    try {
      // The class name is built from the attribute, so macro="TextInput" loads
      // mellevex.layout.macro.input.TextInputMacro. The class needs a public constructor taking
      // LayoutPart, and the cast fails for any class that is not a TextInputMacro.
      m_macro = (TextInputMacro) Class.forName("mellevex.layout.macro.input." + macro + "Macro")
          .getConstructor(LayoutPart.class).newInstance(this);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IMException(getID() + ": unknown macro " + macro);
    }
    m_macro.checkProperties();
  }
  @Override
  public void checkMandatory(Validator validator) {
    if ("true".equals(getProperty("mandatory", null))) validator.checkMandatory(this, m_sfieldID);
  }
  @Override
  public String getHtml(String olay, OperatingMode mode, LayoutDataSource ds, String renderID) {
    if (XMLEDITING.equals(mode)) return xmlEditHead(olay, openTag("element", "/>"));
    Validator v = getRoot().getValidator();
    // EDITING.equals also accepts BATCHAPPROVING and VIEWEREDITING, which are derived from
    // EDITING, so the mark shows in those modes too.
    boolean missing = EDITING.equals(mode) && v != null && v.isMissing(this);
    String html, label = getProperty("label", null);
    if (m_macro == null) {
      html = Helper.htmlEncode(ds.getValue(m_sfieldID), false, true);
    } else {
      html = m_macro.getHtml(m_sfieldID, mode, ds, null);
      // the first empty mandatory field that can take the focus gets it
      String focus = missing && ds.isEditable(this) && ds instanceof DBLayoutDataSource d ? m_macro.getFocusID(d) : null;
      // putIfAbsent lets the earliest such element in the same render keep the focus.
      if (focus != null) getRenderStuff(renderID).putIfAbsent("ID2BFocused", focus);
    }
    return olay + "<div class=\"layoutPart" + (missing ? " layoutMandatoryEmpty" : "") + "\" id=\"" + getID() + "\">" +
        (label == null ? "" : "<span class=\"layoutLabel\">" + Helper.htmlEncode(label, false, false) + "</span> ") +
        html + "</div>\n";
  }
}
