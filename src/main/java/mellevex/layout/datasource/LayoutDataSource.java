package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;

/** Where a layout's field values come from. */
public interface LayoutDataSource {
  IMSession getSession();
  boolean isEditable(LayoutPart part);
  /** @return the name under which the part's input is posted */
  String getFormInputName(LayoutPart part);
  String getValue(String field);
  String getHTMLValue(String field);
  /** @return the checksum of the value that the HTML value was made from */
  String getChecksum(String field);
}
