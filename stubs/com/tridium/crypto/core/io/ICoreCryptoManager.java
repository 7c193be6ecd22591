// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.crypto.core.io;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface ICoreCryptoManager
{
  Set<X509Certificate> getTrustedCertificates();
}
