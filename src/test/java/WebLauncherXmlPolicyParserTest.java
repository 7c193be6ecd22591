/*
 * Builds small XML trees with XParser and checks the permission sets and groups that
 * WebLauncherXmlPolicyParser reads from them. It also checks that each kind of bad permission
 * element throws a ParsingException whose message names the code source.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.ParsingException;
import com.tridium.sys.module.ManagedModuleFile;

import java.io.ByteArrayInputStream;
import java.io.FilePermission;
import java.security.AllPermission;
import java.util.PropertyPermission;
import java.util.Set;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

import org.junit.jupiter.api.Test;

class WebLauncherXmlPolicyParserTest
{
  static XElem xml(String text) throws Exception
  {
    return XParser.make(new ByteArrayInputStream(text.getBytes())).parse();
  }

  static Object parse(String permission) throws Exception
  {
    // Wraps one permission in the workbench child and parses it for WORKBENCH with code source
    // demo.jar.
    return WebLauncherXmlPolicyParser.parse("demo.jar", xml("<permissions><workbench>" + permission + "</workbench></permissions>"), NiagaraPolicy.PolicyType.WORKBENCH);
  }

  @Test
  void parsesThePermissionsOfTheTypeChildWithEachConstructor() throws Exception
  {
    // The station child is ignored. The three workbench entries use, in order, the name
    // constructor, the name-and-actions constructor and the no-argument constructor.
    XElem permissions = xml("<permissions><station><permission class='java.security.AllPermission'/></station><workbench>"
      + "<permission class='java.lang.RuntimePermission' name='exitVM'/>"
      + "<permission class='java.util.PropertyPermission' name='user.home' actions='read'/>"
      + "<permission class='java.security.AllPermission'/></workbench></permissions>");
    assertEquals(Set.of(new RuntimePermission("exitVM"), new PropertyPermission("user.home", "read"), new AllPermission()),
      WebLauncherXmlPolicyParser.parse("demo.jar", permissions, NiagaraPolicy.PolicyType.WORKBENCH));
    // No child for the type gives an empty set rather than an error.
    assertEquals(Set.of(), WebLauncherXmlPolicyParser.parse("demo.jar", xml("<permissions/>"), NiagaraPolicy.PolicyType.WORKBENCH));
  }

  @Test
  void badPermissionsThrowParsingExceptionNamingTheCodeSource()
  {
    // In order, these are: a missing class, an unknown class, a FilePermission given only a name
    // (it has no one-String constructor), and a class that is not a Permission.
    for (String permission : new String[] { "<permission name='x'/>", "<permission class='no.Such' name='x'/>",
      "<permission class='java.io.FilePermission' name='/tmp'/>", "<permission class='java.lang.String' name='x'/>" })
      assertTrue(assertThrows(ParsingException.class, () -> parse(permission)).getMessage().contains("demo.jar"), permission);
  }

  @Test
  void eachGroupHasItsTypeAndPermissions() throws Exception
  {
    XElem manifest = xml("<module><permissions><group type='FILE_READ'>"
      + "<permission class='java.io.FilePermission' name='/tmp/-' actions='read'/></group></permissions></module>");
    // Overrides only the members the parser reads; the module name becomes the code source in
    // messages.
    Set<NiagaraPermissionGroup> groups = WebLauncherXmlPolicyParser.parseNiagaraPermissionGroups(new ManagedModuleFile()
    {
      public String getModuleName() { return "demo.jar"; }
      public String getModulePartName() { return "demo.jar"; }
      public XElem getManifest() { return manifest; }
    });
    // One group element gives one group, typed by its type attribute and holding its own
    // permissions.
    assertEquals(1, groups.size());
    NiagaraPermissionGroup group = groups.iterator().next();
    assertEquals("FILE_READ", group.getType());
    assertEquals(Set.of(new FilePermission("/tmp/-", "read")), group.getImpliedPermissions());
  }
}
