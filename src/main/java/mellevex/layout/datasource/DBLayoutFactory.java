package mellevex.layout.datasource;

import mellevex.imtables.IMBaseFieldManager;

public class DBLayoutFactory {
  /** @return the field manager of a layout type: every type names the fields of the study table */
  public static IMBaseFieldManager getDefaultFieldManager(Object x, String sFullLayoutType) {
    return IMBaseFieldManager.DEFAULTFIELDMANAGER;
  }
}
