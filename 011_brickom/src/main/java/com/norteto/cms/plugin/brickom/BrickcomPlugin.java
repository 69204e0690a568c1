/*
 * Registers the camera type under the internal name "brickcom". It builds a BrickcomDeviceProvider
 * from each metadata map and reports which validator kind applies to each settings field.
 */
package com.norteto.cms.plugin.brickom;

import com.norteto.cms.device.spi.DevicePlugin2;
import com.norteto.cms.device.spi.DeviceProvider;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

public class BrickcomPlugin implements DevicePlugin2
{
  static final String NAME = "brickcom";
  
  @Override
  public String getInternalName()
  { return NAME; }
  
  @Override
  public String getLocalizedName()
  {
    return NbBundle.getMessage(BrickcomPlugin.class, "PluginName");
  }
  
  @Override
  public DeviceProvider newDevice(Map<String, String> metadata)
  {
    return new BrickcomDeviceProvider(metadata);
  }
  
  @Override
  public Map<String, String> getPluginValidation()
  {
    // Keys are setting names and values name the kind of check, such as "port" for "webport" and
    // "address" for "address".
    Map<String, String> m = new HashMap<String, String>(4);
    m.put("address", "address");
    m.put("webport", "port");
    m.put("username", "string");
    m.put("password", "string");
    return m;
  }
  
}
