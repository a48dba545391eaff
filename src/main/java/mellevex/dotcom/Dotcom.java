package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.StoreState;

public class Dotcom
{
  /**
   * @param bMustKnow whether a study without a store state is an error (else it is taken as this hub's)
   * @return the id of the hub owning the study when it is not this hub, else null
   */
  public static String getProxyID(IMSession session, String study, boolean bMustKnow) throws IMException
  {
    StoreState state = new StoreState(study);
    try
    {
      state.load();
    }
    catch(IMException ex)
    {
      if (bMustKnow)
        throw ex;
      return null;
    }
    String owner = state.getOwnerDevice();
    return (owner.isEmpty() || owner.equals(DotcomConfig.selfId())) ? null : owner;
  }
}
