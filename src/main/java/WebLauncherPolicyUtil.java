/*
 * Sets up the JVM security policy for the launcher and decides which code sources receive which
 * permission groups. initPolicy runs before any SecurityManager exists: it loads key rings,
 * installs NiagaraPolicy, initialises NiagaraPolicyUtil with a grant-all store and grants
 * AllPermission to a fixed set of launcher and ext files. If that initialisation throws, a legacy
 * path calls the reflective init overload, writes grants straight into the static store's private
 * permission map, and grants each module queued earlier. loadModulePermissions queues modules
 * until the manager is installed, and afterwards grants them at once only on the legacy path.
 */
import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.security.BasePermissionGroup;
import com.tridium.security.GrantAllPermissionGroupStore;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

class WebLauncherPolicyUtil
{
  static void initPolicy() {
    SecurityManager sm = System.getSecurityManager();
    // Any manager already present ends the call here, so a second call changes nothing.
    if (sm != null)
      return;

    try {
      // Load key stores
      try {
        Class<?> bootstrapClass = Class.forName("com.tridium.nre.bootstrap.Bootstrap");
        // loadKeyRings is private, hence getDeclaredMethod plus setAccessible; any exception in
        // this block is swallowed and setup continues without the key rings.
        Method loadKeyRingsMethod = bootstrapClass.getDeclaredMethod("loadKeyRings", String.class, String.class, boolean.class );
        loadKeyRingsMethod.setAccessible(true);
        String secDir = System.getProperty("niagara.user.home") + "/security";
        loadKeyRingsMethod.invoke(bootstrapClass, secDir, ".km", false);
      } catch (Exception e) {}

      // Initialize Niagara Policy
      NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
      niagaraPolicy.bootstrap();
      // The policy is bootstrapped before becoming the JVM-wide policy, so it is ready when the
      // security manager installed below starts consulting it.
      Policy.setPolicy(niagaraPolicy);

      // Initialize simple GrantAll Policy Util
      try {
        // This path registers a fresh store and grants through grantPermissionGroup; the static
        // store field is not used here.
        NiagaraPolicyUtil.init(new GrantAllPermissionGroupStore(), NiagaraPolicy.PolicyType.WORKBENCH);
        grantBinExtPermissions();
      } catch (Throwable e) { // Revert to legacy
        e.printStackTrace();
        // Set before the fallback runs so that loadModulePermissions grants modules immediately
        // once the manager is in place.
        legacy = true;
        Class<?> delegateClass = Class.forName("com.tridium.nre.security.policy.IPolicyDelegate");
        Object delegateArray = Array.newInstance(delegateClass, 0);
        // Looks up the three-argument init whose last parameter is an IPolicyDelegate array, and
        // passes an empty array of that type.
        Method initMethod = NiagaraPolicyUtil.class.getMethod("init", AbstractPermissionGroupStore.class, NiagaraPolicy.PolicyType.class, delegateArray.getClass());
        // Registers the static store, which is the same object whose map
        // grantBinExtPermissionsLegacy and grantModulePermissions edit.
        initMethod.invoke(NiagaraPolicyUtil.class, store, NiagaraPolicy.PolicyType.WORKBENCH, delegateArray);
        grantBinExtPermissionsLegacy(store);
        // Drains the modules queued by loadModulePermissions before a manager existed; on the
        // non-legacy path this queue is never read.
        for (File moduleFile : moduleFiles)
          grantModulePermissions(moduleFile);
      }

      // Install Security Manager
      System.setSecurityManager(new SecurityManager());
    } catch (Exception e) {
      log.log(Level.WARNING, "Could not initialize Security Manager.", e);
      // Any failure, including one inside the legacy fallback, aborts with a SecurityException.
      throw new SecurityException("Could not initialize Security Manager");
    }
  }


  static void loadModulePermissions(File moduleFile)
  {
    SecurityManager sm = System.getSecurityManager();
    // The queue is a HashSet of File, so the same path queued twice is granted once.
    if (sm == null) // security manager hasn't been installed yet, defer loading module until then
    {
      moduleFiles.add(moduleFile);
    }
    else if (legacy) // legacy policy with security manager already installed, grant now
    {
      try
      {
        // doPrivileged makes the reflective field access and jar reading run with this class's own
        // permissions instead of those of the calling code.
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
          grantModulePermissions(moduleFile);
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        // The wrapped cause is logged and not rethrown, so the caller continues after a module
        // that fails.
        log.log(Level.SEVERE, String.format("Could not parse permissions for <%s>", moduleFile.getName()), e.getException());
      }
    }
  }


  /**
   * Each of the five paths is resolved against user.dir, canonicalised into the policy's
   * code-source form and given its own AllPermissionGroup.
   */
  private static void grantBinExtPermissions() throws IOException
  {
    String home = System.getProperty("user.dir");
    String source;

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser", "jxbrowser-6.23.1.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcprov-jdk15on-1.59.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "nre.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
  }


  /**
   * Grants the same five paths as grantBinExtPermissions, but writes directly into the store's
   * private permissionMap field instead of calling grantPermissionGroup.
   */
  private static void grantBinExtPermissionsLegacy(GrantAllPermissionGroupStore permissionGroupStore) throws Exception
  {
    String home = System.getProperty("user.dir");
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    permissionsMapField.setAccessible(true);
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(permissionGroupStore);
    String source;

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser", "jxbrowser-6.23.1.jar"));
    // computeIfAbsent creates the set on first use, so a code source already in the map keeps its
    // earlier groups.
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcprov-jdk15on-1.59.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "nre.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
  }


  /**
   * Adds two kinds of group under the module's canonical path in the static store's map: one
   * WebLauncherModulePermissionGroup holding the Java permissions from module.xml, plus any
   * Niagara permission groups the parser finds in that manifest.
   */
  private static void grantModulePermissions(File moduleFile) throws Exception
  {
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    permissionsMapField.setAccessible(true);
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(store);
    String codeSource;

    // Set the java permission group (its own class)
    codeSource = NiagaraPolicyUtil.canonicalizeCodeSource(moduleFile.getCanonicalPath());
    WebLauncherModulePermissionGroup permissionGroup = new WebLauncherModulePermissionGroup(moduleFile);
    // parsePermissions throws on any failure, so the lines below never run and this call adds no
    // entry for a module whose manifest cannot be read or whose signature fails validation.
    permissionGroup.parsePermissions();
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).add(permissionGroup);

    // Set the niagara permission groups
    Set<NiagaraPermissionGroup> niagaraPermissionGroups = WebLauncherXmlPolicyParser.parseNiagaraPermissionGroups(new WebLauncherManagedModuleFile(moduleFile));

    // The loop over groups runs only when FINER logging is enabled.
    if (log.isLoggable(Level.FINER))
    {
      for (NiagaraPermissionGroup group : niagaraPermissionGroups)
      {
        log.finer("Found group " + group.getType() + " for module " + moduleFile.getName());
      }
      if (niagaraPermissionGroups.isEmpty())
        log.finer("Did not find permission group for module " + moduleFile.getName());
    }

    // Adds to the same set that holds the Java group, so a module with no Niagara groups still
    // keeps that entry.
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).addAll(niagaraPermissionGroups);
  }

  // Grants all permissions to the associated code source
  private static class AllPermissionGroup extends BasePermissionGroup {
    /**
     * Marked SEVERE because the group implies AllPermission for its code source.
     */
    AllPermissionGroup() {
      super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), "Grants the module all permissions.");
    }


    public List<ParameterInfo> getParameterInfo()
    {
      return null;
    }


    @Override
    public String getType()
    {
      return "ALL";
    }


    protected NiagaraPermissionGroup copy()
    {
      // Every instance returns the same static set, so a plain new instance is a full copy.
      return new AllPermissionGroup();
    }


    public Set<Permission> getImpliedPermissions() {
      return permissionSet;
    }


    /**
     * Shared by all instances and filled once, by the static initialiser, with a single
     * AllPermission.
     */
    private static final Set<Permission> permissionSet = new HashSet<>();

    static { permissionSet.add(new AllPermission()); }
  }

  /**
   * Minimal ManagedModuleFile adapter for the parser: only the two name getters and getManifest
   * use the file, while the other members return false, zero or null.
   */
  private static class WebLauncherManagedModuleFile implements ManagedModuleFile {
    File moduleFile;
    public WebLauncherManagedModuleFile(File moduleFile) { this.moduleFile = moduleFile; }

    public boolean describesFile(File aFile) { return false; }
    public RuntimeProfile getRuntimeProfile() { return null; }
    @Override public String getModulePartName() { return moduleFile.getName(); }
    public Version getBajaVersion() { return null; }
    public String getVendor() { return null; }
    public Version getVendorVersion() { return null; }
    public String getDescription() { return null; }
    public long getBuildTime() { return 0; }
    public boolean isAutoloadModule() { return false; }
    public boolean isReloadableModule() { return false; }

    @Override public XElem getManifest() {
      // Opens the jar again on each call and closes it by try-with-resources; any failure,
      // including a missing module.xml entry, becomes a SecurityException.
      try (ModuleFile jar = new ModuleFile(moduleFile)) {
        ModuleEntry entry = jar.getJarEntry("META-INF/module.xml");
        return XParser.make(new BufferedInputStream(entry.getInputStream())).parse();
      } catch (Exception e) {
        throw new SecurityException("Could not get module manifest");
      }
    }

    public boolean hasJavaPermissions() { return false; }
    public boolean hasNiagaraPermissions() { return false; }
    public String getFileName() { return null; }
    public long getFileLength() { return 0; }
    public long getFileLastModified() { return 0; }
    public File getFile() { return null; }
    @Override public String getModuleName() { return moduleFile.getName(); }
    public String getParentPath() { return null; }
  }


  private static final Logger log = Logger.getLogger("security.niagaraPolicy");
  /**
   * Used only on the legacy path, where grantBinExtPermissionsLegacy and grantModulePermissions
   * write into its map.
   */
  private static GrantAllPermissionGroupStore store = new GrantAllPermissionGroupStore();
  /**
   * Modules waiting for initPolicy; added to only while no security manager is installed.
   */
  private static Set<File> moduleFiles = new HashSet<>();
  /**
   * Set only by initPolicy's fallback, and read by loadModulePermissions to decide whether to
   * grant a module immediately.
   */
  private static boolean legacy = false;
}
