// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Set;

public abstract class NiagaraPermissionGroup
{
  public enum RiskLevel { MILD, SEVERE }

  public enum Flags {}

  public static class ParameterInfo {}

  public abstract String getType();

  public abstract Set<Permission> getImpliedPermissions();

  protected abstract NiagaraPermissionGroup copy();
}
