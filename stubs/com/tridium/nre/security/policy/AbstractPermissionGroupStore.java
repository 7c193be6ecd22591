// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.nre.security.policy;

import java.util.Set;

public abstract class AbstractPermissionGroupStore
{
  public abstract void grant(String codeSource, NiagaraPermissionGroup group);

  public abstract Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource);
}
