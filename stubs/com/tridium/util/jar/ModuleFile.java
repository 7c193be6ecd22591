// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.util.jar;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public class ModuleFile implements AutoCloseable
{
  public ModuleFile(File file) throws IOException
  {
    jar = new JarFile(file);
  }

  public ModuleEntry getJarEntry(String name)
  {
    return new ModuleEntry(jar, jar.getJarEntry(name));
  }

  public void close() throws IOException
  {
    jar.close();
  }

  private final JarFile jar;
}
