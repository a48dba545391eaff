<%@ page contentType="text/html; charset=UTF-8" import="java.io.File,mellevex.imsession.*,mellevex.actions.*,mellevex.util.Helper" %><%
// Checks every list action: the action files in each user's and #group's filters folder, and the per-user files (.usr.<user>) of group lists.
IMSession imSession = new IMSession(request, out);
String marker = "." + IMEnvBase.getEnv("SERVERIP") + "." + new NotifyAction().getExtension() + ".usr.";
File[] dirs = new File(IMEnvBase.getEnv("USERS_DATA")).listFiles();
for (int i = 0; dirs != null && i < dirs.length; i++) {
    String owner = dirs[i].getName();
    String[] names = new File(dirs[i], "filters").list();
    for (int j = 0; names != null && j < names.length; j++) {
        DcAction action = new NotifyAction();
        String list = action.isActionFile(names[j]);
        int pos = names[j].indexOf(marker);
        if (list != null)
            action.setList(owner, list);
        else if (owner.startsWith("#") && pos > 0 && !names[j].matches(".*\\.(add|tmp|updatetmp)"))
            action.setGroupList(names[j].substring(pos + marker.length()), names[j].substring(0, pos), owner.substring(1));
        else
            continue;
        imSession.out.println("<P>Checking " + Helper.htmlEncode(owner + "/" + names[j], false, false) + "<BR>");
        try {
            action.checkAction(imSession);
        } catch (Exception e) {
            imSession.out.println("failed: " + Helper.htmlEncode(e.toString(), false, false) + "<BR>");
        }
    }
}
imSession.out.println("<P>Done");
imSession.out.flush();
%>
