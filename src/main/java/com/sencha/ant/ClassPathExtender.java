/*
 * Ant task that collects jar paths from nested jar elements and, when run, installs a new class
 * loader over them as the thread's context class loader. Each path has project properties expanded
 * and is turned into a jar URL, and URLs already listed by the current context loader, or by the
 * system loader when the context loader is not URL-based, are skipped. If no new URL remains, the
 * context loader is left unchanged.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.functional.Action;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

/**
 * Dynamically updates the classpath with the path to a jar file.
 * 
 */
public class ClassPathExtender extends BaseAntTask
{
  ////////////////////////////////////// Public static properties

  public class Jar
  {
    /**
     * Each nested jar element appends to the enclosing task's shared list; the path is stored raw
     * and expanded only when the task runs.
     */
    public void setPath(String path)
    {
      _jars.add(path);
    }
  }

  ////////////////////////////////////// Public methods

  public Jar createJar()
  {
    return new Jar();
  }

  ////////////////////////////////////// BaseAntTask implementation

  @Override
  protected void doExecute()
  {
    Project proj = getProject();

    ClassLoader currLoader = Thread.currentThread().getContextClassLoader();
    ClassLoader antLoader = proj.getCoreLoader();
    ClassLoader myLoader = getClass().getClassLoader();
    
    // When neither the context loader nor the system loader is a URLClassLoader, the known-URL set
    // stays empty and every jar is added.
    if (!(currLoader instanceof URLClassLoader))
    {
      currLoader = ClassLoader.getSystemClassLoader();
    }
    
    List<URL> urls = new ArrayList<URL>();

    URL[] current = new URL[0];

    if (currLoader instanceof URLClassLoader)
    {
      current = ((URLClassLoader) currLoader).getURLs();
    }

    // Set of URLs already visible, used only for the duplicate check in the loop below.
    final Map<URL, Boolean> map = new HashMap<URL, Boolean>();
    CollectionUtil.wrap(current).apply(new Action<URL>()
    {
      public void process(URL input)
      {
        map.put(input, true);
      }
    });

    // add each configured jar not already on the current classpath
    for (String path : _jars)
    {
      path = proj.replaceProperties(path);

      URL url = ReflectionUtil.getJarUrl(new File(path));

      _logger.debug("adding {} to classpath", url);

      if (!map.containsKey(url))
      {
        urls.add(url);
      }
    }

    if (urls.size() > 0)
    {
      URL[] urlArray = urls.toArray(new URL[urls.size()]);
      
      // The parent is the loader that loaded this task, not the previous context loader.
      _classLoader = new CustomClassLoader(urlArray,
                                           // here's where I set the parent:
                                           getClass().getClassLoader());

      // Only code that consults the context class loader sees the added jars, and nothing here
      // restores the previous loader afterwards.
      Thread.currentThread().setContextClassLoader(_classLoader);
    }
  }

  ////////////////////////////////////// Private member data

  private CustomClassLoader _classLoader;
  private List<String> _jars = new ArrayList<String>();

  private static final Logger _logger = SenchaLogManager.getLogger();
}
