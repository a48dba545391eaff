package mellevex.http;

import javax.servlet.http.HttpServletRequest;

public class IMRequest {
    private final HttpServletRequest m_request;

    public IMRequest(HttpServletRequest request) {
        m_request = request;
    }

    /** @return the request parameter <code>name</code>, or <code>def</code> if it is not there */
    public String getVal(String name, String def) {
        String v = (m_request == null) ? null : m_request.getParameter(name);
        return (v == null) ? def : v;
    }
}
