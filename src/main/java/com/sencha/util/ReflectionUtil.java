/*
 * Reflection and classpath helpers. One group loads classes, picks a public constructor by
 * argument classes, builds instances, reads or writes public fields, and finds and calls methods,
 * wrapping failures in ExReflect or BasicException. The other group works from the URL of this
 * class's own class file. loadedFromJar decides between listing the entries of the jar that
 * getPathToSenchaJar finds and walking files under getLoadPath. extractAllResources then copies
 * the listed resources into a target folder.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExDuplicate;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExReflect;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;

public class ReflectionUtil {

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Resource path of this class's own file, com/sencha/util/ReflectionUtil.class. Looking it up
     * reveals whether the code runs from a jar or a class folder, and where that jar or folder
     * lives.
     */
    private static final String TargetResource = ReflectionUtil.class.getName().replace( ".", "/" ) + ".class";

    /**
     * Compares annotation types exactly and returns the first match, or null when no element of
     * meta has type cls.
     */
    public static <T extends Annotation> T getAnnotation ( Annotation[] meta, Class<T> cls ) {
        for ( Annotation ann : meta ) {
            if ( cls.equals( ann.annotationType() ) ) {
                return (T) ann;
            }
        }
        return null;
    }

    public static Class loadClass ( String name, ClassLoader loader ) {
        try {
            return loader.loadClass( name );
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    public static Class loadClass ( String name ) {
        return loadClass( name, ReflectionUtil.class.getClassLoader() );
    }

    public static <T> T newInstance ( String name, ClassLoader loader ) {
        try {
            return (T) loadClass( name, loader ).newInstance();
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    /**
     * Scans the public constructors of the loaded class. A parameter that has an entry in
     * argClasses must be assignable from it, and a null entry accepts any type. A parameter past
     * the end of argClasses must be an array type, so a trailing varargs parameter may stay empty.
     * Only declared parameters are compared. For example, {String.class} matches (Object) and
     * (String, String[]) but not (Integer). Two matches raise ExDuplicate, wrapped like every
     * failure in ExReflect; no match returns null.
     */
    public static Constructor getConstructor ( String name, ClassLoader loader, Class... argClasses ) {
        try {
            Class cls = loadClass( name, loader );
            Constructor[] ctors = cls.getConstructors();
            Constructor ctorMatch = null;
            for ( Constructor ctor : ctors ) {
                Class[] params = ctor.getParameterTypes();
                boolean match = true;
                for ( int i = 0; i < params.length; i++ ) {
                    Class pc = params[i];
                    if ( i < argClasses.length ) {
                        Class ac = argClasses[i];
                        //allow null params
                        if (ac != null && !pc.isAssignableFrom(ac)) {
                            _logger.trace("cannot assign {} from {}", pc.getName(), ac.getName());
                            match = false;
                            break;
                        }
                    } else {
                        if ( !pc.isArray() ) {
                            match = false;
                            break;
                        }
                    }
                }
                if ( match ) {
                    if ( ctorMatch != null ) {
                        throw new ExDuplicate( "Duplicate matches for constructor" );
                    }
                    _logger.trace("match found");
                    ctorMatch = ctor;
                }
            }
            return ctorMatch;
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    public static <T> T newInstance ( Constructor ctor, Object... args ) {
        try {
            return (T) ctor.newInstance( args );
        } catch ( Exception ex ) {
            throw new ExReflect( ex ).raise();
        }
    }

    /**
     * The ExNotFound thrown when no constructor matches is caught by the same catch and wrapped in
     * ExReflect, so callers see ExReflect for every failure.
     */
    public static <T> T newInstance ( String name, ClassLoader loader, Object[] args, Class[] argClasses ) {
        try {
            Constructor ctorMatch = ReflectionUtil.getConstructor( name, loader, argClasses );
            if ( ctorMatch == null ) {
                throw new ExNotFound( "Failed to find appropriate constructor" );
            }
            return (T) ctorMatch.newInstance( args );
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    public static Object invoke ( Object obj, String method, Object[] args, Class[] types ) {
        try {
            Method m = obj.getClass().getMethod( method, types );
            m.setAccessible( true );
            return m.invoke( obj, args );
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    public static Object invoke ( Object obj, String method, Object[] args ) {
        try {
            Method m = obj.getClass().getMethod( method );
            return m.invoke( obj, args );
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    /**
     * Keeps the classpath URLs of this class's loader whose string form passes the filter. The new
     * loader has a null parent, so lookups fall back only to bootstrap classes, not to the
     * application classpath. When this class's loader is not a URLClassLoader, as with the
     * application loader on Java 9 and later, the result has no URLs at all.
     */
    public static URLClassLoader getFilteredClassLoader ( Filter<String> filters ) {
        try {
            final List<URL> paths = new ArrayList<URL>();
            final ClassLoader loader = ReflectionUtil.class.getClassLoader();
            if ( loader instanceof URLClassLoader ) {
                URL[] parts = ( (URLClassLoader) ReflectionUtil.class.getClassLoader() ).getURLs();
                for ( URL part : parts ) {
                    if ( _logger.isTraceEnabled() ) {
                        _logger.trace("checking classpath entry : {}", part);
                    }
                    if ( filters.isIncluded( part.toString() ) ) {
                        if ( _logger.isTraceEnabled() ) {
                            _logger.trace("found classpath match : {}", part);
                        }
                        paths.add( part );
                    }
                }
                return new URLClassLoader( paths.toArray( new URL[paths.size()] ), null );
            } else {
                return new URLClassLoader( new URL[]{}, null );
            }
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    /**
     * Derives the folder this class was loaded from out of its resource URL. For a jar, the path
     * file:/opt/lib/app.jar!/com/sencha/util/ReflectionUtil.class loses the resource suffix and
     * the jar name is blanked. Joining, trimming the trailing slash and dropping file: then give
     * /opt/lib. For a class folder, /opt/classes/com/sencha/util/ReflectionUtil.class becomes
     * /opt/classes. Percent escapes such as %20 are decoded last.
     */
    public static String getLoadPath () {
        try {
            URL url = getLoadUrl();
            String path[] = null;
            // jar or real location of classfolder?
            if ( url.getPath().contains( "!/" + TargetResource ) ) {
                // from jar
                path = url.getPath().replace( StringUtil.formatString( "!/%s", TargetResource ), "" ).split( "\\/" );
                path[ path.length - 1 ] = ""; 
            } else if ( url.getPath().contains( TargetResource ) ) {
                // from directory
                path = url.getPath().replace( StringUtil.formatString( "%s", TargetResource ), "" ).split( "\\/" );
            }
            String npath = StringUtil.join( path, "/" );
            if ( npath.endsWith( "/" ) ) {
                npath = npath.substring( 0, npath.lastIndexOf( "/" ) );
            }
            if ( npath.startsWith( "file://" ) ) {
                npath = npath.substring( 7 );
            } else if ( npath.startsWith( "file:" ) ){
                npath = npath.substring( 5 );
            }
            // A Windows file URL path looks like /C:/tools, so the slash before the drive letter
            // is dropped to give C:/tools.
            if ( PlatformUtil.isWindows() && npath.contains( ":" ) && npath.startsWith( "/" ) ) {
                npath = npath.substring( 1 );
            }
            try {
                return URLDecoder.decode( npath, "UTF-8" );
            } catch ( Exception e ) {
                throw new BasicException( e ).raise();
            }
        } catch ( Exception e ) {
            throw new ExReflect( e );
        }
    }

    /**
     * Appends path to the folder that holds the class file within its raw URL path. For example,
     * com.acme.Tool under /opt/classes with path tpl/a.txt gives /opt/classes/com/acme/tpl/a.txt.
     * Percent escapes stay encoded, and a class loaded from a jar yields a file:...jar!/... form.
     * Returns null when the class file cannot be found.
     */
    public static String getPath ( String path, Class cls ) {
        try {
            String resource = cls.getName().replace( ".", "/" ) + ".class";
            URL url = cls.getClassLoader().getResource( resource );
            if ( url == null ) {
                return null;
            }
            String ret = url.getPath().replace( cls.getSimpleName() + ".class", "" ) + path;
            if ( PlatformUtil.isWindows() && ret.contains( ":" ) && ret.startsWith( "/" ) ) {
                ret = ret.substring( 1 ); // remove the leading slash
            }
            return ret;
        } catch ( Exception ex ) {
            throw new BasicException( ex ).raise();
        }
    }

    public static String getPath ( String path, String className ) {
        try {
            final Class cls = Class.forName( className );
            return getPath( path, cls );
        } catch ( Exception ex ) {
            throw new BasicException( ex ).raise();
        }
    }

    /**
     * A resource name that exists on disk is copied from the file system; otherwise it is read as
     * a classpath resource of loader. Classpath bytes become a String in the platform default
     * charset before writing, so the content is treated as text.
     */
    public static void extractResource ( String resource, String targetPath, ClassLoader loader ) {
        try {
            if ( _logger.isTraceEnabled() ) {
                _logger.trace( "extracting : {}", resource );
            }
            if ( new File( resource ).exists() ) {
                FileUtil.writeFile( targetPath, FileUtil.readFile( resource ) );
            } else {
				final InputStream is = loader.getResourceAsStream( resource );
				final String data = new String( StreamUtil.readAllData( is ) );
                StreamUtil.close( is );
                FileUtil.writeFile( targetPath, data );
            }
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    /**
     * Each target is targetPath, a separator and the part of the resource after the last
     * occurrence of basePath, then normalized. On Unix, /app/classes/tpl/site/index.html with
     * basePath tpl and targetPath /out joins to /out//site/index.html. Using lastIndexOf works for
     * both forms listAllResources returns: absolute file paths and jar entry names. Reads always
     * go through ReflectionUtil's own class loader.
     */
    public static void extractAllResources ( List<String> resources, String basePath, String targetPath, Class cls ) {
        for ( String resource : resources ) {
            extractResource(
                resource,
                PathUtil.normalizePathCharacters( targetPath + File.separator + resource.substring( resource.lastIndexOf( basePath ) + basePath.length() ) ),
                ReflectionUtil.class.getClassLoader()
            );
        }
    }
    
    public static void extractAllResources ( List<String> resources, String basePath, String targetPath ) {
        extractAllResources( resources, basePath, targetPath, ReflectionUtil.class );
    }

    public static void extractAllResources ( String basePath, String targetPath ) {
        extractAllResources( listAllResources( basePath ), basePath, targetPath );
    }

    public static URL getLoadUrl () {
        return ReflectionUtil.class.getClassLoader().getResource( TargetResource );
    }

    public static boolean loadedFromJar () {
        return getLoadUrl().toString().startsWith( "jar:" );
    }

    /**
     * Returns entry names relative to the jar root, such as com/sencha/util/X.class, and skips
     * directory entries. The finally block closes the jar even when a filter throws, and an
     * IOException becomes ExReflect.
     */
    public static List<String> listAllJarResources ( String jarPath, Filter<String> filters ) {
        try {
            final JarFile jarFile = new JarFile( jarPath );
            final List<String> names = new ArrayList<String>();
            try {
                final Enumeration<JarEntry> em = jarFile.entries();
                while ( em.hasMoreElements() ) {
                    final JarEntry entry = em.nextElement();
                    final String name = entry.getName();
                    if ( name.endsWith( "/" ) ) continue; // just a folder
                    if ( filters.isIncluded( name ) ) {
                        names.add( name );
                    }
                }
            } finally {
                jarFile.close();
            }
            return names;
        } catch ( IOException e ) {
            throw new ExReflect( e, "Failed to read resource list from jar" ).raise();
        }
    }

    /**
     * Cuts the jar: prefix and everything from the last ! to get the jar's own URL. For example,
     * jar:file:/opt/lib/app.jar!/com/... gives file:/opt/lib/app.jar, whose path is
     * /opt/lib/app.jar. Returns null when the class was not loaded from a jar.
     */
    public static String getPathToSenchaJar () {
        URL url = getLoadUrl();
        String urlStr = url.toString();
        if ( !urlStr.startsWith( "jar:" ) ) {
            return null;
        }
        try {
            URL jarUrl = url;
            // from jar?
            if ( urlStr.contains( "!" ) ) {
                jarUrl = new URL( urlStr.substring( 4, urlStr.lastIndexOf( "!" ) ) );
            }
            return jarUrl.getPath();
        } catch ( Exception e ) {
            throw new ExReflect( e ).raise();
        }
    }

    public static List<String> listAllResources ( String path ) {
        return listAllResources( path, null );
    }

    public static List<String> listAllResources ( String path, Filter<String> filters ) {
        return listAllResources( path, filters, true );
    }

    /**
     * The chain starts with an inclusive substring filter on path, adds a .class substring filter
     * when skipClasses is set, then adds the caller's filters. From a jar the results are entry
     * names relative to the jar root. From a class folder they are canonical absolute paths of the
     * files found under getLoadPath.
     */
    public static List<String> listAllResources ( String path, Filter<String> filters, boolean skipClasses ) {
        Filter<String> pathFilter = new SubstringFilter( new String[]{ path } ).setInclusive( true ); //set path filter
        if ( skipClasses ) {
            pathFilter = pathFilter.append( new SubstringFilter( ".class" ) );
        }
        if ( filters != null ) {                    //if we have other filters, add them
            pathFilter = pathFilter.append( filters );
        }
        if ( loadedFromJar() ) {
            final String jarPath = getPathToSenchaJar();
            return listAllJarResources( jarPath, pathFilter );
        } else {
            List<File> fileList = FileUtil.getAllFiles( getLoadPath(), Filter.getFileNameFilter( pathFilter ) );
            List<String> resources = new ArrayList<String>();
            for ( File f : fileList ) {
                try {
                    resources.add( f.getCanonicalPath() );
                } catch ( IOException e ) {
                    throw new ExReflect( e ).raise();
                }
            }
            return resources;
        }
    }

    /**
     * Builds a URL for the jar's root. For example, /opt/lib/a.jar gives
     * jar:file:/opt/lib/a.jar!/. The leading slash is stripped because the prefix already supplies
     * one, so a path without a leading slash, such as a Windows drive path, ends up with the same
     * single slash.
     */
    public static URL getJarUrl ( File jarPath ) {
        String abspath = PathUtil.convertPathCharsToUnix( PathUtil.getCanonicalPath( jarPath ) );
        if ( abspath.startsWith( "/" ) ) {
            abspath = abspath.substring( 1 );
        }
        String url = "jar:file:/" + abspath + "!/";
        URL u = null;
        try {
            u = new URL( url );
        } catch (Exception ex ) {
            throw BasicException.raise( ex );
        }
        return u;
    }

    // slow, but saves a ton of boiler plate
    public static <T> T readField ( final Object obj, final String name, final Class<T> cls ) {
        // getFields returns only public fields, inherited ones included. A missing field returns
        // null, the same as a field holding null. cls only types the unchecked cast, so a wrong
        // class shows up as ClassCastException where the caller uses the result.
        final Field[] fields = obj.getClass().getFields();
        for ( Field f : fields ) {
            if ( f.getName().equals( name ) ) {
                f.setAccessible( true );
                try {
                    return (T) f.get( obj );
                } catch ( Exception e ) {
                    throw BasicException.raise( e );
                }
            }
        }
        return null;
    }

    /**
     * Uses the same public-field lookup as readField; when no field has the name, nothing is
     * written and no error is raised.
     */
    public static void writeField ( final Object obj, final String name, final Object value ) {
        final Field[] fields = obj.getClass().getFields();
        for ( Field f : fields ) {
            if ( f.getName().equals( name ) ) {
                f.setAccessible( true );
                try {
                    f.set( obj, value );
                } catch ( Exception e ) {
                    throw BasicException.raise( e );
                }
            }
        }
    }

    /**
     * Walks declared methods from the runtime class up through its superclasses, so private and
     * protected methods are found and the nearest class with a match wins. Parameters must match
     * by exact class name, not by assignability: a lookup with String.class does not find a method
     * taking Object. Logs a warning and returns null when nothing matches.
     */
    public static Method getMethod ( Object obj, String method, Class<?>... paramTypes ) {
        try {
            Method match = null;
            Class cls = obj.getClass();
            while ( cls != null && match == null ) {
                Method[] methods = cls.getDeclaredMethods();
                for ( Method m : methods ) {
                    if ( method.equals( m.getName() ) ) {
                        Class<?>[] types = m.getParameterTypes();
                        if ( types.length == paramTypes.length ) {
                            boolean paramsMatch = true;
                            for ( int i=0; i<paramTypes.length; i++ ) {
                                if ( !paramTypes[i].getName().equals( types[i].getName() ) ) {
                                    paramsMatch = false;
                                }
                            }
                            if ( paramsMatch ) {
                                match = m;
                                break;
                            }
                        }
                    }
                }
                cls = cls.getSuperclass();
            }
            if ( match == null ) {
                _logger.warn( "no method named {} found", method );
            }
            return match;
        } catch ( Exception e ) {
            throw BasicException.raise( e );
        }
    }

    /**
     * Uses each argument's runtime class, so primitives arrive boxed. An int gives Integer.class,
     * which getMethod will not match to an int parameter. A null element throws
     * NullPointerException.
     */
    public static Class<?>[] getTypes ( Object... params ) {
        final Class<?>[] types = new Class[ params.length ];
        for ( int i=0; i<params.length; i++ ) {
            types[i] = params[i].getClass();
        }
        return types;
    }

    /**
     * Returns null both for a null target and when no method matches, so a null result cannot tell
     * a missing method from one that returned null.
     */
    public static Object call ( final Object obj, final String method, final Object... params ) {
        try {
            if ( obj == null ) {
                return null;
            }
            final Method m = getMethod( obj, method, getTypes( params ) );
            if ( m == null ) {
                return null;
            }
            return call( obj, m, params );
        } catch ( Exception ex ) {
            throw BasicException.raise( ex );
        }
    }

    /**
     * setAccessible lets the private and protected methods that getMethod can return be invoked.
     * An exception thrown by the target method arrives as InvocationTargetException and goes to
     * BasicException.raise.
     */
    public static Object call ( Object obj, Method method, Object... params ) {
        try {
            method.setAccessible( true );
            return method.invoke( obj, params );
        } catch ( Exception ex ) {
            throw BasicException.raise( ex );
        }
    }
}
