package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Sends a request on to another hub. */
public class Proxy {
    /**
     * POSTs <code>mpReq</code> as multipart/form-data to the hub's base URL + <code>url</code>, the session's
     * user as cRegID (the sign-in stand-in).
     * @return the answer's text, null unless the hub answered with HTTP 200
     */
    public static String issueMultipartProxyURL(IMSession session, String deviceID, String url, MultipartRequest mpReq) throws IMException {
        DotcomDevice dev = DotcomConfig.getConfig().getDevice(deviceID);
        if (dev == null)
            throw new IMException("unknown hub " + deviceID);
        String boundary = "----mvx" + System.nanoTime();
        try {
            String user = (session == null || session.regID == null) ? "" : "?cRegID=" + URLEncoder.encode(session.regID, "UTF-8");
            HttpURLConnection con = (HttpURLConnection) new URL(dev.getURL() + url + user).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = con.getOutputStream()) {
                mpReq.writeTo(out, boundary);
            }
            if (con.getResponseCode() != 200) {
                Helper.ERRORLOG("Proxy", deviceID + url + ": HTTP " + con.getResponseCode());
                return null;
            }
            return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Helper.ERRORLOG("Proxy", deviceID + url + ": " + e);
            return null;
        }
    }

    /** Like {@link #issueMultipartProxyURL}, the answer's KEY=VALUE lines read into <code>response</code>; true on HTTP 200. */
    public static boolean issueAndCheckMultipartProxyURL(IMSession session, String deviceID, String url, MultipartRequest mpReq, Properties response) throws IMException {
        String text = issueMultipartProxyURL(session, deviceID, url, mpReq);
        if (text == null)
            return false;
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0)
                response.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return true;
    }
}
