package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.MultipartRequest;
import mellevex.util.Proxy;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A job run on every hub that holds something: here, then on each child hub not visited yet through
 * its /cases/traversal.jsp (parameters cTraversal, cVisited and the subclass' own). A hop's answer
 * ends with the line #VISITED=&lt;hubs&gt;, so that no hub is asked twice.
 */
public abstract class DotcomTraversal
{
  private static final String VISITED = "#VISITED=";

  protected abstract boolean amILeaf();
  protected abstract String doJob(IMSession session, boolean bDbOnly, boolean bPreviouslyIgnored);
  protected abstract String[] getChildren();
  public abstract void readParams(IMSession session) throws IOException;
  protected abstract void addParams(IMSession session);

  /**
   * @param visited the hubs visited so far; this hub and those visited from here are added
   * @return the answers of this hub and of the hubs visited from here, joined
   */
  public String traverse(IMSession session, Set<String> visited) throws IMException
  {
    DotcomDevice self = DotcomConfig.selfDevice();
    visited.add(self.getId());
    // the children are read before the job, which may remove what tells them
    String[] children = amILeaf() ? new String[0] : getChildren();
    String ret = doJob(session, self.isDbOnly(), false);
    ret = (ret == null) ? "" : ret;
    for (String child : children)
    {
      if (!visited.add(child))
        continue;
      addParams(session);
      MultipartRequest mpreq = session.getMpRequestForIssue();
      mpreq.addOrReplaceParam("cTraversal", getClass().getSimpleName(), 0);
      mpreq.addOrReplaceParam("cVisited", String.join(" ", visited), 0);
      String answer = Proxy.issueMultipartProxyURL(session, child, "/cases/traversal.jsp", mpreq);
      if (answer == null)
        continue;
      int at = answer.lastIndexOf(VISITED);
      if (at >= 0)
      {
        visited.addAll(Arrays.asList(answer.substring(at + VISITED.length()).trim().split("\\s+")));
        answer = answer.substring(0, at);
      }
      ret = join(ret, answer);
    }
    return ret;
  }

  /** The work of cases/traversal.jsp: makes the traversal named by cTraversal, reads its parameters and traverses. */
  public static String handle(IMSession session) throws Exception
  {
    MultipartRequest mpreq = session.getMpRequest();
    Constructor<? extends DotcomTraversal> ctor = Class.forName(DotcomTraversal.class.getPackageName()+"."+mpreq.getParameter("cTraversal"))
      .asSubclass(DotcomTraversal.class).getDeclaredConstructor();
    ctor.setAccessible(true);
    DotcomTraversal traversal = ctor.newInstance();
    traversal.readParams(session);
    String hop = mpreq.getParameter("cVisited");
    Set<String> visited = new LinkedHashSet<>();
    if (hop != null)
      visited.addAll(Arrays.asList(hop.trim().split("\\s+")));
    String ret = traversal.traverse(session, visited);
    return (hop == null) ? ret : join(ret, VISITED + String.join(" ", visited) + "\n");
  }

  /** @return the answers, on lines of their own */
  private static String join(String a, String b)
  {
    return a + (a.isEmpty() || a.endsWith("\n") ? "" : "\n") + b;
  }
}
