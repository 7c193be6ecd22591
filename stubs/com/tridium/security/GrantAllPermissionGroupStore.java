// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.security;

import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Grants every group it is given. */
public class GrantAllPermissionGroupStore extends AbstractPermissionGroupStore
{
  @Override
  public void grant(String codeSource, NiagaraPermissionGroup group)
  {
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).add(group);
  }

  @Override
  public Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource)
  {
    return permissionMap.getOrDefault(codeSource, Collections.emptySet());
  }

  private Map<String, Set<NiagaraPermissionGroup>> permissionMap = new ConcurrentHashMap<>();
}
