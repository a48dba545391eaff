<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.layout.*,mellevex.layout.datasource.DBLayoutDataSource,mellevex.layout.macro.input.RichTextAreaInputMacro,mellevex.util.Helper" %><%
  // A layout rendered for a study: cLayout, cStudy, cMode (VIEWING, EDITING, PRINTFRIENDLY, BATCHAPPROVING, VIEWEREDITING).
  request.setCharacterEncoding("UTF-8");
  IMSession imSession = new IMSession(request, out);
  OperatingMode mode = LayoutPart.getMode(imSession.imRequest.getVal("cMode", "VIEWING"));
  boolean editing = LayoutPart.EDITING.equals(mode);
  LayoutRoot root = LayoutRoot.parseFile(LayoutPart.getLayoutFile(imSession.imRequest.getVal("cLayout", "")), null);
  DBLayoutDataSource ds = new DBLayoutDataSource(imSession, imSession.imRequest.getVal("cStudy", ""), editing);
  if (editing && "POST".equals(request.getMethod())) ds.save(root);
  imSession.out.println("<html><head><title>Report</title>\n<script>function my_getelementbyid(id) { return document.getElementById(id); }</script>");
  RichTextAreaInputMacro.printIncludeAndInit(imSession);
  imSession.out.println("</head><body>");
  if (editing) imSession.out.println("<form method=post action=\"report.jsp?" + Helper.htmlEncode(request.getQueryString(), false, false) + "\">");
  imSession.out.println(root.getHtml("", mode, ds));
  if (editing) imSession.out.println("<input type=submit value=\"Save\"></form>");
  root.writeJSCommands(imSession);
  imSession.out.println("</body></html>");
  imSession.out.flush();
%>
