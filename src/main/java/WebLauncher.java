/*
 * Chooses a service manager and downloads each named module from the station through it, logging
 * progress. If the JNLP manager cannot be built, the first argument becomes the station URL and
 * only the remaining arguments are treated as jars. Each module's permissions are read from its
 * cached copy right after its download. The policy is installed once, after the loop.
 */
import com.tridium.webstart.service.DownloadServiceListener;
import com.tridium.webstart.service.ServiceManager;
import com.tridium.webstart.service.commandline.CommandLineServiceManager;
import com.tridium.webstart.service.jnlp.JnlpServiceManager;
import com.tridium.webstart.util.WbAppletUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the web launcher: loads each module from the station into the class path, queues its
 * permissions, then installs the policy. Under javaws the station is the JNLP code base and the
 * arguments are the module jars; from the command line they are the station URL and the jars.
 */
public class WebLauncher
{
  public static void main(String[] args) throws IOException
  {
    ServiceManager serviceManager;
    // Under JNLP every argument is a module jar, so the list starts as all of args.
    List<String> modules = Arrays.asList(args);
    try
    {
      // Either failure of this constructor, an exception or a class that cannot be linked,
      // switches to the command-line path.
      serviceManager = new JnlpServiceManager();
    }
    catch (RuntimeException | LinkageError e) // no JNLP client
    {
      // A station URL and at least one jar are needed; otherwise the process exits with status 1
      // after the usage line.
      if (args.length < 2)
      {
        System.err.println("Usage: WebLauncher <station-url> <module-jar>...");
        System.exit(1);
      }
      // A malformed station argument throws MalformedURLException, an IOException, out of main.
      serviceManager = new CommandLineServiceManager(new URL(args[0]));
      modules = modules.subList(1, args.length);
    }

    URL station = new URL(serviceManager.getBasicService().getCodeBase().toString().replaceAll("/$", ""));
    log.info("Station " + station);
    for (String module : modules)
    {
      URL ref = new URL(station + "/wb/module/" + module);
      try
      {
        // The version is null and the listener only logs.
        serviceManager.getDownloadService().loadResource(ref, null, listener);
      }
      catch (IOException e)
      {
        log.log(Level.WARNING, "Could not load " + ref, e);
        // A failed download skips only this module's permissions; the remaining modules still load
        // and the policy is still installed.
        continue;
      }
      log.info("Requested " + ref);
      // Every baja- jar shares one cached file, e.g. baja-4.0.jar maps to modules/baja.jar, while
      // demo.jar maps to module/demo.jar.
      String cached = module.startsWith("baja-") ? "modules/baja.jar" : "module/" + module;
      WebLauncherPolicyUtil.loadModulePermissions(new File(WbAppletUtil.getNiagaraUserHome(station), cached));
    }
    // Runs only after every module's permissions have been loaded.
    WebLauncherPolicyUtil.initPolicy();
    log.info("Policy installed");
  }


  private static final DownloadServiceListener listener = new DownloadServiceListener()
  {
    public void progress(URL url, String version, long readSoFar, long total, int percent)
    {
      log.info(String.format("Downloading %s: %d of %d bytes (%d%%)", url, readSoFar, total, percent));
    }

    public void validating(URL url, String version, long entry, long total, int percent)
    {
      log.info(String.format("Validating %s: %d of %d entries (%d%%)", url, entry, total, percent));
    }

    public void upgradingArchive(URL url, String version, int patchPercent, int percent)
    {
      log.info(String.format("Patching %s: %d%% (%d%%)", url, patchPercent, percent));
    }

    public void downloadFailed(URL url, String version)
    {
      log.warning("Download failed: " + url);
    }
  };

  /**
   * Although log is declared after the listener, the listener's methods run only from main, after
   * static initialization has set log.
   */
  private static final Logger log = Logger.getLogger("webLauncher");
}
