package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.Element;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** The input of an element's field: a text input in the editing modes, the value otherwise. */
public class TextInputMacro {
  protected static final OperatingMode EDITING = LayoutPart.EDITING;
  protected final Element m_field;

  public TextInputMacro(LayoutPart field) {
    m_field = (Element) field;
  }
  /** Reads the macro's properties from its element: a text input has none. */
  public void checkProperties() throws IMException {}
  public String getProperty(String name, String def) { return m_field.getProperty(name, def); }
  public String getValue(LayoutDataSource ds, String ajaxTableID) { return ds.getValue(m_field.m_sfieldID); }
  public String getHTMLValue(LayoutDataSource ds) { return ds.getHTMLValue(m_field.m_sfieldID); }
  public String getChecksum(LayoutDataSource ds) { return ds.getChecksum(m_field.m_sfieldID); }

  /** @return the MD5 of the value, in hex */
  public static String createChecksum(String value) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
  /** @return whether the checksum was made from this value */
  public static boolean isEquivalent(String value, String checksum) {
    return createChecksum(value).equals(checksum);
  }
  /** @return the field's name for the user (its element's label), null if it has none */
  protected String getFieldUIName(String fieldID) {
    return m_field.getProperty("label", null);
  }
  public String getHtml(String originalName, OperatingMode mode, LayoutDataSource ds, String ajaxTableID) {
    String value = getValue(ds, ajaxTableID);
    if (!mode.equals(EDITING) || !ds.isEditable(m_field)) return Helper.htmlEncode(value, false, true);
    String name = ds.getFormInputName(m_field);
    return "<input class=\"layoutInput\" type=text name=\"" + name + "\" id=\"" + name + "\" value=\"" +
        Helper.htmlEncode(value, false, false) + "\">";
  }
  /** @return the id of the input that can take the focus */
  public String getFocusID(DBLayoutDataSource ds) {
    return ds.getFormInputName(m_field);
  }
}
