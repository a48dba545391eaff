/*
 * A layout part that holds other parts in order. parseXML reads child lines until the closing tag,
 * creating each child with getPart and letting it parse its own lines. generateXML and getHtml
 * walk the children one indent level deeper. In XML-editing mode, add-buttons that post
 * addChildForm let addChild insert a new part after a chosen sibling.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.layout.datasource.LayoutDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A container of parts: &lt;areagroup id="..."&gt;, its parts a line each, &lt;/areagroup&gt;. */
public class AreaGroup extends LayoutPart {
  private final List<LayoutPart> m_children = new ArrayList<>();

  public AreaGroup(LayoutRoot root) {
    super(root, null);
  }
  @Override
  public List<LayoutPart> getChildren() { return m_children; }

  @Override
  public void parseXML(String line, BufferedReader reader) throws IMException {
    parseAttributes(line);
    try {
      // Children share the reader, so each child's parseXML must consume its own lines before the
      // next line is read. A null line means the input ended before </areagroup>.
      for (String l = readLine(reader); !"</areagroup>".equals(l); l = readLine(reader)) {
        if (l == null) throw new IMException(getID() + ": </areagroup> missing");
        LayoutPart p = getPart(l, getRoot());
        p.parseXML(l, reader);
        p.init();
        m_children.add(p);
      }
    } catch (IOException e) {
      throw new IMException(e.toString());
    }
  }
  @Override
  public String generateXML(String olay) {
    StringBuilder sb = new StringBuilder(olay + openTag("areagroup", ">") + "\n");
    for (LayoutPart p : m_children) sb.append(p.generateXML(indent(olay)));
    return sb.append(olay).append("</areagroup>\n").toString();
  }
  @Override
  public String getHtml(String olay, OperatingMode mode, LayoutDataSource ds, String renderID) {
    boolean xml = XMLEDITING.equals(mode);
    String lay = indent(olay);
    StringBuilder sb = new StringBuilder(olay + "<div class=\"layoutPart\" id=\"" + getID() + "\">\n");
    // This button row passes an empty prevID, so a part added from it goes first.
    if (xml) sb.append(xmlEditHead(lay, openTag("areagroup", ">"))).append(addButtons(lay, ""));
    for (LayoutPart p : m_children) {
      sb.append(p.getHtml(lay, mode, ds, renderID));
      if (xml) sb.append(addButtons(lay, p.getID()));
    }
    return sb.append(olay).append("</div>\n").toString();
  }
  /** The buttons that post the add-child form to add a part after prevID. */
  private String addButtons(String lay, String prevID) {
    StringBuilder sb = new StringBuilder(lay);
    for (String t : new String[] {"element", "areagroup"})
      sb.append("<button type=button onclick=\"var f=document.addChildForm;f.cID.value='").append(getID())
        .append("';f.cPrevID.value='").append(prevID).append("';f.cChildType.value='").append(t)
        .append("';f.submit()\">+ ").append(t).append("</button>");
    return sb.append('\n').toString();
  }
  /** Adds a new part of childType after the part prevID (at the start if there is none), with a new id. */
  @Override
  public void addChild(String prevID, String childType, IMRequest request) throws IMException {
    LayoutPart p = getPart("<" + childType + " ", getRoot());
    int i = 1;
    while (getRoot().findPart(childType + i) != null) i++;
    p.setID(childType + i);
    int at = 0;
    for (int k = 0; k < m_children.size(); k++)
      if (m_children.get(k).getID().equals(prevID)) at = k + 1;
    m_children.add(at, p);
    p.init();
  }
}
