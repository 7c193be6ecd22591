/*
 * Opens a URL in a new process, either plainly or with debugging.
 */
package com.tridium.webstart.service;

import java.io.IOException;
import java.net.URL;

public interface ProcessService
{
    void open(URL url) throws IOException;

    void openWithDebug(URL url) throws IOException;
}
