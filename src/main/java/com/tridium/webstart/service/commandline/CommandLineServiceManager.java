/*
 * Builds all three services once, in the constructor, from a single station URL, and the getters
 * return those same instances every time. The basic and download services share that URL, so the
 * code base the launcher reads matches where downloads come from.
 */
package com.tridium.webstart.service.commandline;

import com.tridium.webstart.service.BasicService;
import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.ProcessService;
import com.tridium.webstart.service.ServiceManager;
import com.tridium.webstart.service.jnlp.JnlpProcessService;

import java.awt.Desktop;
import java.net.URL;

/**
 * The services of a launcher started from the command line: modules come from the given station,
 * documents open in the desktop's browser, and new launchers are started with javaws.
 */
public class CommandLineServiceManager implements ServiceManager
{

    public CommandLineServiceManager(URL station)
    {
        super();

        this.basicService = new CommandLineBasicService(station);
        this.downloadService = new CommandLineDownloadService(station);
        // Reuses the JNLP package's process service, which the tests show starts javaws processes.
        this.processService = new JnlpProcessService();
    }

    @Override
    public BasicService getBasicService() {
        return this.basicService;
    }

    @Override
    public DownloadService getDownloadService() {
        return this.downloadService;
    }

    @Override
    public ProcessService getProcessService() {
        return this.processService;
    }

    private CommandLineBasicService basicService;
    private CommandLineDownloadService downloadService;
    private JnlpProcessService processService;

    private static final class CommandLineBasicService implements BasicService {

        @Override
        public URL getCodeBase() {
            // Returns the given URL unchanged, trailing slash included; WebLauncher strips it.
            return this.station;
        }

        @Override
        public boolean showDocument(URL url) {
            // Checked first so that an unsupported desktop gives false instead of an exception
            // from getDesktop or browse.
            if (!isWebBrowserSupported()) {
                return false;
            }
            try {
                // toURI throws for a URL that is not a valid URI, and browse can throw
                // IOException; both end in false.
                Desktop.getDesktop().browse(url.toURI());
                return true;
            } catch (Exception err) {
                return false;
            }
        }

        @Override
        public boolean isWebBrowserSupported() {
            // Both the desktop and its BROWSE action must be supported; in a headless environment
            // isDesktopSupported is false.
            return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
        }

        private CommandLineBasicService(URL station) {
            this.station = station;
        }

        private final URL station;
    }
}
