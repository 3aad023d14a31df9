// Stand-in for the jsystem web-service resource loader (outside code, not available): lists the
// files directly under class-path folders, whether the folder is a directory or inside a jar.
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.widl.IResource;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceLoader
{
  private static final ResourceLoader _instance = new ResourceLoader();

  public static ResourceLoader getInstance()
  {
    return _instance;
  }

  /** Every file directly under each ';'-separated class-path folder. */
  public List getResourcesInConcatenation(String paths) throws IOException
  {
    List<IResource> result = new ArrayList<>();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
    {
      loader = ResourceLoader.class.getClassLoader();
    }
    for (String path : paths.split(";"))
    {
      String folder = path.trim().replaceAll("/+$", "");
      for (URL url : Collections.list(loader.getResources(folder)))
      {
        if ("jar".equals(url.getProtocol()))
        {
          JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
          for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
          {
            String name = e.nextElement().getName();
            if (name.startsWith(folder + "/") && name.indexOf('/', folder.length() + 1) == -1 && name.length() > folder.length() + 1)
            {
              result.add(new Resource(name.substring(folder.length() + 1), loader.getResource(name)));
            }
          }
        }
        else if ("file".equals(url.getProtocol()))
        {
          File[] files = new File(URI.create(url.toString())).listFiles(File::isFile);
          for (File f : files == null ? new File[0] : files)
          {
            result.add(new Resource(f.getName(), f.toURI().toURL()));
          }
        }
      }
    }
    return result;
  }

  private static class Resource implements IResource
  {
    private final String _name;
    private final URL _url;

    Resource(String name, URL url)
    {
      _name = name;
      _url = url;
    }

    public String getName()
    {
      return _name;
    }

    public URL getURL()
    {
      return _url;
    }
  }
}
