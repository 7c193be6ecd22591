// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.nre.bootstrap;

import com.tridium.sys.Nre;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class Bootstrap
{
  /** Trusts the X.509 certificates in each file of dir whose name ends in ext. */
  static void loadKeyRings(String dir, String ext, boolean required) throws Exception
  {
    File[] files = new File(dir).listFiles((d, name) -> name.endsWith(ext));
    if (files == null)
      return;
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    for (File file : files)
      try (InputStream in = new FileInputStream(file))
      {
        for (Certificate cert : factory.generateCertificates(in))
          Nre.getSecurityInfoProvider().getTrustedCertificates().add((X509Certificate) cert);
      }
  }
}
