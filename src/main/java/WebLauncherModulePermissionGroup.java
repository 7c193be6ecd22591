/*
 * Builds a permission group for one module jar, taking its Java permissions from the permissions
 * element of the jar's META-INF/module.xml. The constructor only records the file, so
 * parsePermissions must run before the group implies anything. The parsed permissions are added
 * only after the certificate chain for the module.xml entry has been validated. Any failure while
 * reading, parsing or validating is logged and turned into a SecurityException.
 */
import com.tridium.crypto.core.cert.TridiumCertValidator;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.nre.security.policy.ParsingException;
import com.tridium.security.BasePermissionGroup;
import com.tridium.sys.Nre;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class WebLauncherModulePermissionGroup extends BasePermissionGroup
{
  /**
   * Leaves the permission set empty, so the group grants nothing until parsePermissions has run.
   */
  WebLauncherModulePermissionGroup(File moduleFile)
  {
    super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class),
      "Standard permissions granted to module.");
    this.moduleFile = moduleFile;
  }


  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }


  @Override
  public String getType()
  {
    return "MODULE_XML";
  }


  public Set<Permission> getImpliedPermissions()
  {
    return impliedPermissions;
  }


  protected NiagaraPermissionGroup copy()
  {
    WebLauncherModulePermissionGroup permissionGroup = new WebLauncherModulePermissionGroup(moduleFile);

    // An empty set means either nothing was parsed or the manifest declared no Java permissions;
    // in both cases the copy stays empty without opening the jar.
    if (!impliedPermissions.isEmpty()) permissionGroup.parsePermissions();
    return permissionGroup;
  }


  void parsePermissions()
  {
    try (JarFile jar = new JarFile(moduleFile))
    {
      JarEntry entry = jar.getJarEntry("META-INF/module.xml");
      // If module.xml is absent the entry is null, getInputStream then throws, and the outer catch
      // turns that into a SecurityException.
      XElem manifest = XParser.make(new BufferedInputStream(jar.getInputStream(entry))).parse();
      XElem permElems = manifest.elem("permissions");

      if (permElems != null)
      {
        try
        {
          // compute code source and parse xml
          String codeSource = NiagaraPolicyUtil.canonicalizeCodeSource(moduleFile.getPath());
          Set<Permission> javaPermissions = WebLauncherXmlPolicyParser.parse(codeSource, permElems, NiagaraPolicy.PolicyType.WORKBENCH);

          // if java permissions defined, validate jar signature and defer to grant permission
          if (!javaPermissions.isEmpty())
          {
            Method getSecInfoMethod = Nre.class.getMethod("getSecurityInfoProvider");
            CoreCryptoManager mgr = CoreCryptoManager.get((ISecurityInfoProvider)getSecInfoMethod.invoke(Nre.class));
            // Both lookup and call go through reflection, so a validation failure arrives as an
            // InvocationTargetException, which the outer catch converts.
            Method validateCertChainMethod = TridiumCertValidator.class.getMethod("validateCertChain",
                    ICoreCryptoManager.class, JarEntry.class, boolean.class);
            validateCertChainMethod.invoke(TridiumCertValidator.class, mgr, entry, true);
            // Reached only when validateCertChain returned normally, so permissions are never
            // added for an entry that failed validation.
            impliedPermissions.addAll(javaPermissions);
          }
        }
        catch (ParsingException | IOException e)
        {
          log.log(Level.SEVERE, "Could not parse module " + moduleFile.getName(), e);
          throw new SecurityException();
        }
      }
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Could not parse module " + moduleFile.getName(), e);
      throw new SecurityException();
    }
  }


  private static final Logger log = Logger.getLogger("security.niagaraPolicy");
  private File moduleFile;

  /**
   * Filled only by parsePermissions and handed out as-is by getImpliedPermissions.
   */
  private Set<Permission> impliedPermissions = new HashSet<>();

}
