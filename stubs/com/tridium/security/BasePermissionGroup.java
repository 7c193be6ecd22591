// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.EnumSet;

public abstract class BasePermissionGroup extends NiagaraPermissionGroup
{
  protected BasePermissionGroup(RiskLevel riskLevel, EnumSet<Flags> flags, String description)
  {
    this.riskLevel = riskLevel;
    this.flags = flags;
    this.description = description;
  }

  private final RiskLevel riskLevel;
  private final EnumSet<Flags> flags;
  private final String description;
}
