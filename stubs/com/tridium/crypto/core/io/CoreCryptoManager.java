// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.crypto.core.io;

import com.tridium.nre.security.ISecurityInfoProvider;

import java.security.cert.X509Certificate;
import java.util.Set;

public class CoreCryptoManager implements ICoreCryptoManager
{
  public static CoreCryptoManager get(ISecurityInfoProvider provider)
  {
    return new CoreCryptoManager(provider);
  }

  private CoreCryptoManager(ISecurityInfoProvider provider) { this.provider = provider; }

  @Override
  public Set<X509Certificate> getTrustedCertificates()
  {
    return provider.getTrustedCertificates();
  }

  private final ISecurityInfoProvider provider;
}
