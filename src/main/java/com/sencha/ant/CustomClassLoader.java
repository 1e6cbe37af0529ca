package com.sencha.ant;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader {@link ClassPathExtender} installs as the thread's context loader: the
 * extra jars on top of a given parent loader.
 */
public class CustomClassLoader extends URLClassLoader {

    /**
     * Classes are looked up in the parent loader first and only then in the given jars.
     */
    public CustomClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
