/*
 * Locates resources and install directories relative to where a class was loaded from.
 * getResourceUrl resolves a path against the URL of the class file itself, and getBaseDir reduces
 * that URL to a directory string. The File helpers build on that directory for the parent versions
 * folder, extensions and test folders, and a per-user folder under the home directory.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class Locator
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    public static URL getResourceUrl( Class baseLocation, String path )
    {
        // The class's resource name, e.g. a.b.C becomes a/b/C.class, is looked up through its own
        // class loader.
        String classAbsPath = baseLocation.getName().replace('.', '/') + ".class";
        URL url = baseLocation.getClassLoader().getResource(classAbsPath);
        String urlStr = url.toString();

        try
        {
            String pathPrefix;
            // A leading slash resolves from the classpath root by cutting the whole resource name
            // off the URL, otherwise from the class's package folder by cutting only the file
            // name. For file:/x/classes/a/b/C.class, "/" gives file:/x/classes/ and "r.txt" gives
            // file:/x/classes/a/b/r.txt.
            if (path.startsWith("/"))
            {
                pathPrefix = urlStr.substring(0, urlStr.length()-classAbsPath.length());
                path = path.substring(1);
            }
            else
            {
                String classFileName = classAbsPath.substring(classAbsPath.lastIndexOf('/')+1);
                pathPrefix = urlStr.substring(0, urlStr.length()-classFileName.length());
            }

            url = new URL(pathPrefix + path);
        }
        catch( Exception ex )
        {
            // A malformed result is raised as ExArg naming the path.
            throw new ExArg( ex, "Invalid resource path '{0}'", path).raise();
        }

        return url;
    }

    public static String getBaseDir( Class cls )
    {
        URL url = getResourceUrl( cls, "/" );
        String path = url.getPath();
        if("jar".equals( url.getProtocol() ) )
        {
            // For a jar the path looks like file:/opt/t/lib.jar!/, which becomes file:/opt/t/ and
            // then /opt/t/, the folder holding the jar; extra leading slashes are collapsed to
            // one.
            path = path.substring( 0, path.indexOf("!/") );
            path = path.substring( 0, path.lastIndexOf('/') + 1);
            if( path.startsWith("file:") )
            {
                path = path.substring("file:".length() );
                while( path.startsWith("//") )
                {
                    path = path.substring(1);
                }
            }
        }
        else {
            int index = path.lastIndexOf("test-classes");
            if( index < 0 )
            {
                index = path.lastIndexOf("classes");
            }
        }

        // strip the leading slash from Windows paths such as /C:/...
        if( _windowPathRe.matcher( path ).matches() )
        {
            // E.g. /C:/tools/ becomes C:/tools/.
            path = path.substring(1);
        }

        try
        {
            // Undoes URL percent-encoding, e.g. %20 becomes a space.
            return URLDecoder.decode( path, "UTF-8" );
        }
        catch (Exception e)
        {
            throw new BasicException(e).raise();
        }
    }

    public static File getAllVersionsDir( String... subs)
    {
        // The parent of the base directory, with each sub appended; nothing is created.
        File dir = getBaseFile().getParentFile();

        if( subs != null )
        {
            for( String sub : subs )
            {
                dir = new File( dir, sub );
            }
        }

        return dir;
    }

    public static String getBaseDir()
    {
        return getBaseDir( Locator.class );
    }

    public static File getBaseFile(Class cls )
    {
        return new File( getBaseDir(cls) );
    }

    public static File getBaseFile( String... subs )
    {
        File dir = new File( getBaseDir() );

        if( subs != null )
        {
            for( String sub : subs )
            {
                dir = new File( dir, sub );
            }
        }

        return dir;
    }

    public static File getExtensionsDir( String... subs )
    {
        File dir = new File(getBaseFile(), "extensions");
        // Creates the extensions folder on every call; the sub folders appended after it are not
        // created.
        dir.mkdirs();

        if( subs != null )
        {
            for( String sub : subs )
            {
                dir = new File( dir, sub );
            }
        }

        return dir;
    }

    public static String getTestDir()
    {
        String dir = getBaseDir();
        // Two levels above the base directory; getTestTempDir resolves from the same point.
        File   file = new File( dir, "../../test-files" );
        return PathUtil.getCanonicalPath(file);
    }

    public static String getTestTempDir()
    {
        return getTestTempDir( null );
    }

    public static String getTestTempDir( String sub )
    {
        String dir = getBaseDir();
        File   file = new File( dir, "../../build/test-temp" );
        return PathUtil.getCanonicalPath(sub == null ? file : new File(file, sub) );
    }

    public static File getUserDir( String... subs )
    {
        String home = System.getProperty("user.home");

        if (null == home)
        {
            // Without a user.home property there is no user folder to return.
            return null;
        }

        File dir = new File( new File( home, ".sencha" ), "cmd" );
        if( subs != null )
        {
            for( String sub : subs )
            {
                dir = new File( dir, sub );
            }
        }

        return dir;
    }

    /**
     * Matches a slash, a drive letter and a colon at the start, in any case.
     */
    private static final Pattern _windowPathRe = Pattern.compile("^\\/[a-z]\\:\\/.*$",Pattern.CASE_INSENSITIVE);
}
