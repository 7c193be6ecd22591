// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.ICoreCryptoManager;

import java.security.CodeSigner;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.stream.Collectors;

public final class TridiumCertValidator
{
  /**
   * Throws unless a signer of the entry, which must have been read through, has a chain that
   * validates up to a trusted certificate. Without checkDates the chain is checked as of the
   * start of its first certificate.
   */
  public static void validateCertChain(ICoreCryptoManager manager, JarEntry entry, boolean checkDates) throws Exception
  {
    CodeSigner[] signers = entry.getCodeSigners();
    if (signers == null)
      throw new CertificateException(entry.getName() + " is not signed");
    PKIXParameters params = new PKIXParameters(manager.getTrustedCertificates().stream()
      .map(cert -> new TrustAnchor(cert, null)).collect(Collectors.toSet()));
    params.setRevocationEnabled(false);
    Exception failure = null;
    for (CodeSigner signer : signers)
    {
      try
      {
        if (!checkDates)
          params.setDate(((X509Certificate) signer.getSignerCertPath().getCertificates().get(0)).getNotBefore());
        CertPathValidator.getInstance("PKIX").validate(signer.getSignerCertPath(), params);
        return;
      }
      catch (Exception e) { failure = e; }
    }
    throw failure;
  }
}
