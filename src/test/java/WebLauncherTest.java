/*
 * Runs a local station script once for all tests, then starts the launcher as child JVMs or javaws
 * from the install folder and checks exit codes, output and the station's request log.
 * startStation must run first because it sets the port, URL and cache folder that the helpers use.
 * probe builds on launch, which builds on run: they add PolicyProbe's properties, then the JVM
 * command, then the process start and exit check. The javaws tests count JNLP requests in the
 * station log to tell successive launches apart.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.webstart.service.jnlp.JnlpProcessService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyPermission;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the launcher as its users do, in child processes from the install folder against the
 * station stand-in.
 */
class WebLauncherTest
{
  /**
   * Working directory of every child process, so relative class path entries such as ext/nre.jar
   * resolve against it.
   */
  static final File install = new File("target/launcher").getAbsoluteFile();
  static final File dir = new File("target/station").getAbsoluteFile();
  /**
   * A StringBuffer, because the reader thread appends while test threads read.
   */
  static final StringBuffer stationLog = new StringBuffer();
  static Process station;
  static String url;
  static File cache;

  @BeforeAll
  static void startStation() throws Exception
  {
    int port;
    // Binding port 0 picks a free port, which is released at once and handed to the station
    // script.
    try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
    url = "http://127.0.0.1:" + port;
    cache = new File(System.getProperty("user.home"), "niagara/n4applet/127.0.0.1_" + port);
    station = new ProcessBuilder("stubs/station.sh", dir.getPath(), "" + port, "demo.jar", "groups.jar", "baja-4.0.jar")
      .redirectErrorStream(true).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(station.getInputStream()));
    // Blocks until the script prints its Serving HTTP line, keeping earlier lines in the log.
    for (String line = reader.readLine(); !line.startsWith("Serving HTTP"); line = reader.readLine())
      stationLog.append(line).append('\n');
    // Keeps draining output so the station never blocks on a full pipe, and so request lines reach
    // the log.
    new Thread(() -> reader.lines().forEach(line -> stationLog.append(line).append('\n'))).start();
  }

  @AfterAll
  static void stopStation()
  {
    station.destroy();
  }

  static String run(int exit, List<String> command) throws Exception
  {
    Process process = new ProcessBuilder(command).directory(install).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    // All output is read before waitFor, so a full pipe cannot stall the child; the output becomes
    // the failure message.
    assertEquals(exit, process.waitFor(), out);
    return out;
  }

  static String launch(int exit, String... args) throws Exception
  {
    // Uses the running JDK's java; the absolute test-classes entry makes PolicyProbe loadable from
    // the install folder.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
      "-Djava.system.class.loader=java8.SystemClassLoader", "--add-opens", "java.base/java.net=ALL-UNNAMED",
      "-Dniagara.user.home=" + dir + "/user", "-cp", "webLauncher.exe:ext/nre.jar:" + new File("target/test-classes").getAbsolutePath()));
    command.addAll(List.of(args));
    return run(exit, command);
  }

  static String probe(String... properties) throws Exception
  {
    List<String> args = new ArrayList<>(List.of(properties));
    // Eight sources: the first five are install files, then two cache copies and the station's own
    // demo.jar, matching the counts of 5 and 3 asserted below.
    args.addAll(List.of("-Dprobe.late=" + dir + "/www/wb/module/demo.jar", "-Dprobe.sources=" + install + "/webLauncher.exe,"
      + install + "/webLauncher_debug.exe," + install + "/ext/nre.jar," + install + "/ext/jxbrowser/jxbrowser-6.23.1.jar,"
      + install + "/ext/bcstd/bcprov-jdk15on-1.59.jar," + cache + "/module/demo.jar," + cache + "/module/groups.jar,"
      + dir + "/www/wb/module/demo.jar", "PolicyProbe", url, "demo.jar", "groups.jar", "baja-4.0.jar"));
    return launch(0, args.toArray(new String[0]));
  }

  @Test
  void startsFromTheCommandLine() throws Exception
  {
    launch(0, "WebLauncher", url, "demo.jar", "baja-4.0.jar");
    assertTrue(new File(cache, "module/demo.jar").length() > 0);
    // Loading baja-4.0.jar from the command line leaves no modules/baja.jar in this cache folder.
    assertFalse(new File(cache, "modules/baja.jar").exists());
    // With no arguments the launcher exits 1 and prints the usage line.
    assertTrue(launch(1, "WebLauncher").contains("Usage: WebLauncher <station-url> <module-jar>..."));
  }

  @Test
  void currentPolicyGrantsTheInstallFilesOnly() throws Exception
  {
    String out = probe();
    assertFalse(out.contains("NoSuchMethodError"), out);
    // Counts matches by splitting: n matches give n+1 parts, as long as text follows the last
    // match.
    assertEquals(5, out.split("all=true java=true group=true").length - 1, out);
    // In the current mode only the install files are granted anything.
    assertEquals(3, out.split("all=false java=false group=false").length - 1, out);
  }

  @Test
  void legacyPolicyGrantsTrustedModulesTheirPermissions() throws Exception
  {
    String out = probe("-Dnre.legacy=true");
    // Legacy mode is expected to print a NoSuchMethodError while still exiting 0.
    assertTrue(out.contains("java.lang.NoSuchMethodError"), out);
    assertEquals(5, out.split("all=true java=true group=true").length - 1, out);
    // demo.jar gets its Java and group permissions but not AllPermission; groups.jar gets only its
    // group.
    assertTrue(out.contains("/module/demo.jar all=false java=true group=true"), out);
    assertTrue(out.contains("/module/groups.jar all=false java=false group=true"), out);
    assertTrue(out.contains("/www/wb/module/demo.jar all=false java=true group=true"), out);
    out = launch(1, "-Dnre.legacy=true", "WebLauncher", url, "groups.jar", "rogue.jar");
    // One module that cannot be parsed stops the launcher with exit status 1.
    assertTrue(out.contains("Could not parse module rogue.jar") && out.contains("Could not initialize Security Manager"), out);
  }

  @Test
  void copyRereadsOnlyAFilledGroup() throws Exception
  {
    File jar = new File(dir, "copy.jar");
    Files.copy(new File(dir, "www/wb/module/demo.jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    WebLauncherModulePermissionGroup empty = new WebLauncherModulePermissionGroup(new File(dir, "none.jar"));
    // A group whose jar does not exist and was never parsed copies to an empty set.
    assertTrue(empty.copy().getImpliedPermissions().isEmpty());
    // loadKeyRings is not public, so reflection is used to trust the .km certificates in
    // user/security before the jar is parsed.
    Method loadKeyRings = Class.forName("com.tridium.nre.bootstrap.Bootstrap").getDeclaredMethod("loadKeyRings", String.class, String.class, boolean.class);
    loadKeyRings.setAccessible(true);
    loadKeyRings.invoke(null, dir + "/user/security", ".km", false);
    WebLauncherModulePermissionGroup group = new WebLauncherModulePermissionGroup(jar);
    group.parsePermissions();
    NiagaraPermissionGroup copy = group.copy();
    assertEquals(Set.of(new PropertyPermission("user.home", "read")), copy.getImpliedPermissions());
    jar.delete();
    // After the jar is deleted, copying the filled group throws, which shows that copy reads the
    // file again.
    assertThrows(SecurityException.class, group::copy);
  }

  @Test
  void startsUnderJavawsWithTheCodeBaseAsStation() throws Exception
  {
    // The javaws flags keep the launch in-process, without a window or trust prompts, so output
    // and exit status are visible here.
    String out = run(0, List.of("javaws", "-Xnofork", "-headless", "-Xtrustall", url + "/launcher.jnlp"));
    assertTrue(out.contains("INFO: Station " + url) && out.contains("INFO: Policy installed"), out);
    for (String module : new String[] { "demo.jar", "groups.jar", "baja-4.0.jar" })
      assertTrue(stationLog.toString().contains("\"GET /wb/module/" + module), stationLog.toString());
  }

  @Test
  void processServiceOpensTheUrlInJavaws() throws Exception
  {
    URL jnlp = new URL(url + "/launcher.jnlp");
    // Baseline count, so each open can be matched to its own JNLP request.
    int requests = jnlpRequests();
    new JnlpProcessService().open(jnlp);
    // A plain open passes no -verbose to javaws, while openWithDebug does.
    assertFalse(javaws(jnlp, requests + 1).contains("-verbose"));
    new JnlpProcessService().openWithDebug(jnlp);
    assertTrue(javaws(jnlp, requests + 2).contains("-verbose"));
  }

  static int jnlpRequests()
  {
    // Limit -1 keeps a trailing empty part, so a request at the very end of the log still counts.
    return stationLog.toString().split(" /launcher.jnlp HTTP", -1).length - 1;
  }

  /** The arguments of the javaws child process started on the URL, stopped once the station has seen the JNLP file requested. */
  static List<String> javaws(URL url, int requests) throws InterruptedException
  {
    List<ProcessHandle> javaws = new ArrayList<>();
    List<String> args = new ArrayList<>();
    // Polls at most 300 times at 100 ms intervals, about 30 seconds, until a child is found and
    // the station has seen enough requests.
    for (int i = 0; i < 300 && (javaws.isEmpty() || jnlpRequests() < requests); i++, Thread.sleep(100))
      ProcessHandle.current().children().filter(child -> javaws.isEmpty()).forEach(child -> {
        List<String> list = List.of(child.info().arguments().orElse(new String[0]));
        if (list.contains("net.sourceforge.jnlp.runtime.Boot") && list.contains(url.toString()) && javaws.add(child))
          args.addAll(list);
      });
    for (ProcessHandle child : javaws)
    {
      // Each child is killed and awaited, so no javaws process outlives the test.
      child.destroyForcibly();
      child.onExit().join();
    }
    // On timeout, fails with the station log as the message.
    assertTrue(!javaws.isEmpty() && jnlpRequests() >= requests, stationLog.toString());
    return args;
  }
}
