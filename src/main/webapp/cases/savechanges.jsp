<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.imsession.IMSession,mellevex.util.MultipartRequest,mellevex.dcprocessing.StudyCoercer" %><%
// Coerces the study "study" with the uploaded coercion file "cCoercionFile" (here, or on the owning hub).
IMSession imSession = new IMSession(request, out);
MultipartRequest mpReq = imSession.getMpRequest();
String study = mpReq.getParameter("study");
String coercionFile = mpReq.getParameter("cCoercionFile");
if (study == null || coercionFile == null)
    imSession.out.println("CoerceResult=ERROR: study and cCoercionFile are needed");
else if (new StudyCoercer(coercionFile).coerce(imSession, study))
    imSession.out.println("CoerceResult=OK");
else
    imSession.out.println("CoerceResult=ERROR");
imSession.out.flush();
%>
