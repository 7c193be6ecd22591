/*
 * Adapts the application's BasicService interface to the Java Web Start BasicService, which the
 * constructor looks up once and every method then delegates to unchanged.
 */
package com.tridium.webstart.service.jnlp;

import com.tridium.webstart.service.BasicService;

import java.net.URL;

import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class JnlpBasicService implements BasicService
{

    JnlpBasicService()
        throws UnavailableServiceException
    {
        // The lookup throws UnavailableServiceException when Web Start does not provide the
        // service, so no instance is built in that case.
        this.jnlpBasicService = (javax.jnlp.BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
    }

    @Override
    public URL getCodeBase()
    {
        return this.jnlpBasicService.getCodeBase();
    }

    @Override
    public boolean showDocument(URL url) {
        return this.jnlpBasicService.showDocument(url);
    }

    @Override
    public boolean isWebBrowserSupported() {
        return this.jnlpBasicService.isWebBrowserSupported();
    }


    private javax.jnlp.BasicService jnlpBasicService;
}
