<%@ page contentType="text/html; charset=UTF-8" import="mellevex.exception.IMException,mellevex.imsession.IMSession,mellevex.layout.*,mellevex.layout.datasource.DBLayoutDataSource,mellevex.util.Helper" %><%
  // A layout's XML in the browser (cFileName, cLayoutType); cOp=add adds a part of cChildType after cPrevID in cID, checks and saves.
  request.setCharacterEncoding("UTF-8");
  IMSession imSession = new IMSession(request, out);
  LayoutRoot root = LayoutRoot.parseFile(LayoutPart.getLayoutFile(imSession.imRequest.getVal("cFileName", "")), imSession.imRequest.getVal("cLayoutType", null));
  imSession.out.println("<html><head><title>Layout " + Helper.htmlEncode(root.getShortXmlFileName(), false, false) + "</title></head><body>");
  try {
    if ("add".equals(imSession.imRequest.getVal("cOp", ""))) {
      LayoutPart part = root.findPart(imSession.imRequest.getVal("cID", ""));
      if (part == null) throw new IMException("no part " + imSession.imRequest.getVal("cID", ""));
      part.addChild(imSession.imRequest.getVal("cPrevID", ""), imSession.imRequest.getVal("cChildType", ""), imSession.imRequest);
      root.check();
      root.save();
    }
  } catch (IMException e) {
    imSession.out.println("<p class=\"layoutError\">" + Helper.htmlEncode(e.getMessage(), false, false) + "</p>");
  }
  imSession.out.println(root.getHtml("", LayoutPart.XMLEDITING, new DBLayoutDataSource(imSession, "", false)));
  imSession.out.println("</body></html>");
  imSession.out.flush();
%>
