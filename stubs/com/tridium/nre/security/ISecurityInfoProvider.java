// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.nre.security;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface ISecurityInfoProvider
{
  /** The live set of trusted certificates. */
  Set<X509Certificate> getTrustedCertificates();
}
