/*
 * Coerces a study with a coercion file, either by forwarding the request to the proxy device that
 * getProxyID reports for the study or by running the local processedit.sh script. The two-argument
 * coerce is the entry point: it locks the study and publishes the lock id under "IMLockID" in the
 * session variables while the three-argument call runs, then unlocks and removes the id. The
 * three-argument coerce does the work and reports success through its boolean and, when one is
 * given, through a "CoerceResult" property.
 */
package mellevex.dcprocessing;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MultipartRequest;
import mellevex.util.Proxy;
import mellevex.util.RunCommandResult;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class StudyCoercer
{
  /**
   * Path of the coercion file, passed as cCoercionFile to a proxy device or as the -C argument to
   * the local script.
   */
  String m_coercionFile;

  public StudyCoercer(String coercionFile)
  {
    m_coercionFile = coercionFile;
  }

  public boolean coerce(IMSession session, String study)
  {
    Properties lockProps = new Properties();
    // lockProps receives details from the lock call, which are logged if locking fails; the same
    // object is passed again to the unlock call.
    String lockId = IMLock.lockStudy(session, study, "Lock", lockProps);

    if (lockId == null)
    {
      Helper.ERRORLOG("coerce", "Study ("+study+") could not be locked "+lockProps.toString());
      return false;
    }

    if (session.sessionVariables == null)
      session.sessionVariables = new Properties();
    session.sessionVariables.setProperty("IMLockID", lockId);

    boolean ret = false;
    try
    {
      ret = coerce(session, study, null);
    }
    catch(IMException ex)
    {
      Helper.ERRORLOG("coerce", "Exception caught while coercing study ("+study+"): "+Helper.throwable2String(ex));
    }
    catch(SQLException ex)
    {
      Helper.ERRORLOG("coerce", "Exception caught while coercing study ("+study+"): "+Helper.throwable2String(ex));
    }

    // The unlock runs whether the inner call returned false or threw one of the two caught
    // exceptions, and the lock id is then dropped from the session.
    IMLock.lockStudy(session, study, "Unlock", lockProps);
    session.sessionVariables.remove("IMLockID");

    return ret;
  }

  public boolean coerce(IMSession session, String studyiuid, java.util.Properties coerceresult) throws IMException, java.sql.SQLException
  {
    String deviceID = Dotcom.getProxyID(session, studyiuid, false);

    // A non-null device id means the study is handled by a proxy device, so the request goes there
    // and nothing runs locally.
    if (deviceID != null)
    {
      MultipartRequest mpReq = new MultipartRequest();
      mpReq.addParam("study", studyiuid, 0);
      mpReq.addParam("cCoercionFile", m_coercionFile, 1);

      Properties response = new Properties();

      if (Proxy.issueAndCheckMultipartProxyURL(session, deviceID, "/cases/savechanges.jsp", mpReq, response))
      {
        String resultmsg = response.getProperty("CoerceResult");
        // Only an exact "OK" in the response counts as success; a missing property or any other
        // text is logged and gives false.
        if ("OK".equals(resultmsg))
        {
          if (null != coerceresult)
            coerceresult.setProperty("CoerceResult", resultmsg);

          return true;
        }
        else
          Helper.ERRORLOG("coerce", "device " + deviceID + " returned error");
      }

      return false;
    }
    else
    {
      boolean bRet = false;
      try
      {
        Vector<String> cmd = new Vector<String>();

        cmd.add(IMEnvBase.getEnv("IFACE_HOME")+"/processedit.sh");
        cmd.add("-s");
        cmd.add(studyiuid);
        cmd.add("-C");
        cmd.add(m_coercionFile);
        cmd.add("-u");
        cmd.add(session.regID);

        RunCommandResult ret = Helper.runCommandEx(cmd.toArray(new String[]{}), null);
        // A zero exit code means success; the command line is logged either way, with substring(1)
        // dropping the leading space, so ["x.sh","-s","S"] is logged as "x.sh -s S :: [0]".
        bRet = (ret.getExitCode() == 0);
        StringBuilder tmpmsg = new StringBuilder();
        for (Iterator<String> it = cmd.iterator(); it.hasNext(); )
          tmpmsg.append(" ").append(it.next());
        Helper.INFOLOG(tmpmsg.substring(1)+" :: ["+ret.getExitCode()+"]");

        if (bRet && null != coerceresult)
          coerceresult.setProperty("CoerceResult", "OK");
      }
      catch(Throwable t)
      {
        // Any throwable while building or running the command is logged and leaves bRet false.
        Helper.ERRORLOG("coerce", Helper.throwable2String(t));
      }
      return bRet;
    }
  }
}
