// Stand-in for the Java 8 system class loader, a URLClassLoader that the launcher adds module jars to.
// Use: -Djava.system.class.loader=java8.SystemClassLoader --add-opens java.base/java.net=ALL-UNNAMED
package java8;

import java.net.URL;
import java.net.URLClassLoader;

public class SystemClassLoader extends URLClassLoader
{
  public SystemClassLoader(ClassLoader parent) { super(new URL[0], parent); }
}
