import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.ParsingException;
import com.tridium.security.BasePermissionGroup;
import com.tridium.sys.module.ManagedModuleFile;

import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.baja.xml.XElem;

/**
 * Reads the permissions that a module's META-INF/module.xml declares under its permissions
 * element: the Java permissions for one policy type, and the permission groups.
 */
class WebLauncherXmlPolicyParser
{
  /**
   * The permission children of the child named after the type in lower case; an empty set when
   * there is no such child.
   */
  static Set<Permission> parse(String codeSource, XElem permissions, NiagaraPolicy.PolicyType type)
    throws ParsingException
  {
    XElem typeElem = permissions.elem(type.name().toLowerCase());
    return typeElem == null ? new HashSet<>() : parsePermissions(codeSource, typeElem);
  }


  /**
   * One group for each group element under the manifest's permissions, of its type attribute.
   */
  static Set<NiagaraPermissionGroup> parseNiagaraPermissionGroups(ManagedModuleFile module)
    throws ParsingException
  {
    Set<NiagaraPermissionGroup> groups = new HashSet<>();
    XElem permissions = module.getManifest().elem("permissions");
    if (permissions != null)
    {
      for (XElem group : permissions.elems("group"))
        groups.add(new ModuleXmlPermissionGroup(group.get("type"), parsePermissions(module.getModuleName(), group)));
    }
    return groups;
  }


  /**
   * Each permission is built from its class, name and actions attributes with the constructor
   * that takes those present.
   */
  private static Set<Permission> parsePermissions(String codeSource, XElem parent)
    throws ParsingException
  {
    Set<Permission> permissions = new HashSet<>();
    for (XElem elem : parent.elems("permission"))
    {
      String className = elem.get("class");
      String name = elem.get("name");
      String actions = elem.get("actions");
      if (className == null)
        throw new ParsingException("Permission without class in " + codeSource);
      try
      {
        Class<? extends Permission> permissionClass = Class.forName(className).asSubclass(Permission.class);
        if (actions != null)
          permissions.add(permissionClass.getConstructor(String.class, String.class).newInstance(name, actions));
        else if (name != null)
          permissions.add(permissionClass.getConstructor(String.class).newInstance(name));
        else
          permissions.add(permissionClass.getConstructor().newInstance());
      }
      catch (ReflectiveOperationException | ClassCastException e)
      {
        throw new ParsingException("Could not create permission " + className + " in " + codeSource + ": " + e);
      }
    }
    return permissions;
  }

  // Grants the permissions of one group element
  private static class ModuleXmlPermissionGroup extends BasePermissionGroup {
    ModuleXmlPermissionGroup(String type, Set<Permission> permissions) {
      super(NiagaraPermissionGroup.RiskLevel.MILD, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), "Grants the module's " + type + " group.");
      this.type = type;
      this.permissions = permissions;
    }


    @Override
    public String getType()
    {
      return type;
    }


    protected NiagaraPermissionGroup copy()
    {
      return new ModuleXmlPermissionGroup(type, permissions);
    }


    public Set<Permission> getImpliedPermissions() {
      return permissions;
    }


    private final String type;
    private final Set<Permission> permissions;
  }
}
