// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.nre.security.policy;

import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

public class NiagaraPolicy extends Policy
{
  public enum PolicyType { WORKBENCH }

  /** Keeps the policy in force before this one, so the JDK's own modules keep their grants. */
  public void bootstrap()
  {
    previous = Policy.getPolicy();
  }

  /** Grants what the groups held for the domain's file code source imply. */
  @Override
  public boolean implies(ProtectionDomain domain, Permission permission)
  {
    if (previous != null && previous.implies(domain, permission))
      return true;
    CodeSource codeSource = domain.getCodeSource();
    URL location = codeSource == null ? null : codeSource.getLocation();
    AbstractPermissionGroupStore store = NiagaraPolicyUtil.store;
    if (location == null || store == null || !"file".equals(location.getProtocol()))
      return false;
    try
    {
      String source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(location.toURI()));
      for (NiagaraPermissionGroup group : store.getPermissionGroups(source))
        for (Permission granted : group.getImpliedPermissions())
          if (granted.implies(permission))
            return true;
    }
    catch (Exception e) {}
    return false;
  }

  private Policy previous;
}
