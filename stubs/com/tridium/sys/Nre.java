// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.sys;

import com.tridium.nre.security.ISecurityInfoProvider;

import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Nre
{
  public static ISecurityInfoProvider getSecurityInfoProvider()
  {
    return () -> trusted;
  }

  private static final Set<X509Certificate> trusted = ConcurrentHashMap.newKeySet();
}
