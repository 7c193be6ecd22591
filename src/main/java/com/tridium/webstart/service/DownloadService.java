/*
 * Fetches one resource by URL and optional version, reporting progress to a listener.
 */
package com.tridium.webstart.service;

import java.io.IOException;
import java.net.URL;

public interface DownloadService
{
    void loadResource(URL ref, String version, DownloadServiceListener progress)
        throws IOException;
}
