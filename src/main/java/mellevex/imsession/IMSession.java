package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.MultipartRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

/**
 * The state of one request. Sign-in is not part of this code: regID is the request's remote user,
 * else its parameter cRegID (a stand-in for the sign-in service).
 */
public class IMSession {
    private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<>();

    public PrintWriter out;
    public String regID;
    public Properties sessionVariables;
    public IMRequest imRequest;
    private final HttpServletRequest m_request;
    private MultipartRequest m_mpRequest;
    private MultipartRequest m_mpRequestForIssue;

    public IMSession(HttpServletRequest request, Writer pageOut) {
        m_request = request;
        out = (pageOut instanceof PrintWriter) ? (PrintWriter) pageOut : new PrintWriter(pageOut);
        regID = request.getRemoteUser() != null ? request.getRemoteUser() : request.getParameter("cRegID");
        imRequest = new IMRequest(request);
        CURRENT.set(this);
    }

    /** A session for in-process use, acting as <code>user</code>. */
    public IMSession(Writer pageOut, String user) {
        m_request = null;
        out = (pageOut instanceof PrintWriter) ? (PrintWriter) pageOut : new PrintWriter(pageOut);
        regID = user;
        imRequest = new IMRequest(null);
        CURRENT.set(this);
    }

    /** @return this thread's session */
    public static IMSession getSession() {
        return CURRENT.get();
    }

    public String getRegID() { return regID; }
    public void setRegID(String id) { regID = id; }

    /** @return the incoming request, parsed once; a file part's value is the path of a temporary copy */
    public MultipartRequest getMpRequest() throws IOException {
        if (m_mpRequest == null) {
            m_mpRequest = new MultipartRequest();
            if (m_request == null)
                return m_mpRequest;
            String type = m_request.getContentType();
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                try {
                    for (Part part : m_request.getParts()) {
                        if (part.getSubmittedFileName() == null) {
                            m_mpRequest.addParam(part.getName(), new String(part.getInputStream().readAllBytes(), "UTF-8"), 0);
                        } else {
                            File tmp = File.createTempFile("upload", ".part", new File(IMEnvBase.getEnv("TMP")));
                            tmp.deleteOnExit();
                            Files.copy(part.getInputStream(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            m_mpRequest.addParam(part.getName(), tmp.getPath(), 1);
                        }
                    }
                } catch (javax.servlet.ServletException e) {
                    throw new IOException(e);
                }
            } else {
                for (Map.Entry<String, String[]> e : m_request.getParameterMap().entrySet())
                    for (String v : e.getValue())
                        m_mpRequest.addParam(e.getKey(), v, 0);
            }
        }
        return m_mpRequest;
    }

    /** @return the request that is sent on by Proxy, created once */
    public MultipartRequest getMpRequestForIssue() {
        if (m_mpRequestForIssue == null)
            m_mpRequestForIssue = new MultipartRequest();
        return m_mpRequestForIssue;
    }
}
