// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
// With -Dnre.legacy=true it acts as the older runtime, which has only the three-argument init.
package com.tridium.nre.security.policy;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class NiagaraPolicyUtil
{
  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type)
  {
    if (Boolean.getBoolean("nre.legacy"))
      throw new NoSuchMethodError("NiagaraPolicyUtil.init(AbstractPermissionGroupStore, PolicyType)");
    NiagaraPolicyUtil.store = store;
  }

  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type, IPolicyDelegate[] delegates)
  {
    NiagaraPolicyUtil.store = store;
  }

  public static void grantPermissionGroup(String codeSource, NiagaraPermissionGroup group)
  {
    store.grant(codeSource, group.copy());
  }

  public static String canonicalizeCodeSource(String path) throws IOException
  {
    return canonicalizeCodeSource(Paths.get(path));
  }

  /** Touches no file, so the policy may call it while answering. */
  public static String canonicalizeCodeSource(Path path) throws IOException
  {
    return path.toAbsolutePath().normalize().toString();
  }

  static volatile AbstractPermissionGroupStore store;
}
