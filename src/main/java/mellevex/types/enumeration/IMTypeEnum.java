/*
 * A field type whose subclasses list its enumerated values.
 */
package mellevex.types.enumeration;

import mellevex.types.IMType;

public abstract class IMTypeEnum extends IMType
{
  public abstract String[] enumValues();
}
