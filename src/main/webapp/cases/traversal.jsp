<%@ page session="false" contentType="text/plain; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.dotcom.DotcomTraversal"
%><%
  IMSession session = new IMSession(request, out);
  session.out.print(DotcomTraversal.handle(session));
  session.out.flush();
%>