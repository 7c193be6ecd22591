/*
 * Launches a URL in a new javaws process, adding -verbose when debug output is wanted.
 */
package com.tridium.webstart.service.jnlp;

import com.tridium.webstart.service.ProcessService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class JnlpProcessService implements ProcessService
{

    @Override
    public void open(URL url) throws IOException
    {
        this.open(url, false);
    }

    @Override
    public void openWithDebug(URL url) throws IOException
    {
        this.open(url, true);
    }

    private void open(URL url, boolean debug) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("javaws");
        if(debug) {
            command.add("-verbose");
        }
        command.add(url.toExternalForm());

        ProcessBuilder builder = new ProcessBuilder(command);
        // start returns once the process is launched; the Process handle is dropped, so the caller
        // neither waits for it nor reads its output.
        builder.start();
    }
}
