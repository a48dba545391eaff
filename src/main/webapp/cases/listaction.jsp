<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.actions.*,mellevex.exception.IMListFileReadException,mellevex.util.Helper" %><%
// The Notify action of list cList of the signed-in user, or of group cGroup's list: GET shows its settings, POST saves them.
IMSession imSession = new IMSession(request, out);
String list = request.getParameter("cList"), group = request.getParameter("cGroup");
DcAction action = new NotifyAction();
if (group == null)
    action.setList(imSession.regID, list);
else
    action.setGroupList(imSession.regID, list, group);
if ("POST".equals(request.getMethod())) {
    try {
        action.processInput(imSession, request.getParameterMap(), imSession.regID);
        imSession.out.println("<P>Saved</P>");
    } catch (IMListFileReadException e) {
        imSession.out.println("<P>" + Helper.htmlEncode(e.getMessage(), false, false) + "</P>");
    }
}
action.printScripts(imSession);
imSession.out.println("<FORM method=\"POST\" action=\"listaction.jsp\"><TABLE>");
action.printInput(imSession);
imSession.out.println("</TABLE>");
String[][] hidden = { {"cList", list}, {"cGroup", group}, {"cRegID", imSession.regID} };
for (String[] h : hidden)
    if (h[1] != null)
        imSession.out.println("<INPUT type=\"hidden\" name=\"" + h[0] + "\" value=\"" + Helper.htmlEncode(h[1], false, false) + "\">");
imSession.out.println("<INPUT type=\"submit\" value=\"OK\"></FORM>");
imSession.out.flush();
%>
