/*
 * Runs the full launcher start, then calls initPolicy again and loads one more module's
 * permissions. It then checks three permissions against the installed policy for each listed path.
 */
import java.io.File;
import java.io.FilePermission;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.PropertyPermission;

/**
 * Runs the start, hands it the module in probe.late, then prints what the installed policy
 * grants each absolute path in probe.sources.
 */
public class PolicyProbe
{
  public static void main(String[] args) throws Exception
  {
    String late = System.getProperty("probe.late");
    // probe.sources is required; without it, split fails after the launcher has already run.
    String sources = System.getProperty("probe.sources");
    WebLauncher.main(args);
    WebLauncherPolicyUtil.initPolicy();
    WebLauncherPolicyUtil.loadModulePermissions(new File(late));
    for (String source : sources.split(","))
    {
      // The four-argument ProtectionDomain consults the installed Policy when implies is called,
      // so the output reflects the policy as configured.
      ProtectionDomain domain = new ProtectionDomain(new CodeSource(new URL("file:" + source), (Certificate[]) null), null, null, null);
      // Prints all=, java= and group= values that the tests count.
      System.out.println(source + " all=" + domain.implies(new AllPermission()) + " java=" + domain.implies(new PropertyPermission("user.home", "read"))
        + " group=" + domain.implies(new FilePermission("/tmp/x", "read")));
    }
  }
}
