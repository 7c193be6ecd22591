// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.sys.module;

import javax.baja.xml.XElem;

public interface ManagedModuleFile
{
  String getModuleName();

  String getModulePartName();

  XElem getManifest();
}
