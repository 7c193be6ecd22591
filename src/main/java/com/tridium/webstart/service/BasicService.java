/*
 * Station code base and browser access for a launcher.
 */
package com.tridium.webstart.service;

import java.net.URL;

public interface BasicService
{
    URL getCodeBase();

    boolean showDocument(URL url);

    boolean isWebBrowserSupported();
}
