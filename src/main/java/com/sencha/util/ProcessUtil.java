/*
 * Builds and runs operating-system processes and kills process trees. create fills a
 * ProcessBuilder with the command, working directory and extra environment and wraps it in an
 * ExternalProcess without starting it. spawn starts that wrapper and passes on the sync flag, and
 * exec spawns with sync set, then calls waitFor before returning. getProcessId turns a
 * java.lang.Process into a numeric id, which treeKill uses to end the process and its descendants:
 * pgrep and kill on Unix-like systems, taskkill on Windows.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.jna.win.Win32;
import com.sencha.logging.SenchaLogManager;
import com.sun.jna.Pointer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;

public class ProcessUtil {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public static ExternalProcess create ( final Collection<String> cmd, final File workingDir, final Map<String,Object> env ) {
        return create( cmd.toArray( new String[cmd.size()] ), workingDir, env, true );
    }

    public static ExternalProcess create ( final String[] cmd, final File workingDir, final Map<String,Object> env ) {
        return create( cmd, workingDir, env, true );
    }

    /**
     * The environment starts as ProcessBuilder's copy of the current process environment. Each env
     * entry is added on top of it, overriding an inherited variable of the same name, and
     * Converter turns its value into a String. A null env keeps the inherited environment
     * unchanged.
     */
    public static ExternalProcess create ( final String[] cmd, final File workingDir, final Map<String,Object> env, boolean streamOutput ) {
        final ProcessBuilder pb = new ProcessBuilder();
        pb.directory( workingDir );
        pb.command( cmd );
        if ( env != null ) {
            for ( Map.Entry<String,Object> entry : env.entrySet() ) {
                pb.environment().put( entry.getKey(), Converter.convert( entry.getValue(), String.class ) );
            }
        }
        return new ExternalProcess( pb, streamOutput );
    }

    /**
     * Every spawn and exec overload ends up here, so start-time behaviour depends only on create
     * and ExternalProcess.start.
     */
    public static ExternalProcess spawn ( final String[] cmd, final File workingDir, final Map<String,Object> env, final boolean sync, final boolean streamOutput ) {
        return create( cmd, workingDir, env, streamOutput ).start( sync );
    }

    public static ExternalProcess spawn ( final Collection<String> cmd, final File workingDir, final Map<String,Object> env, final boolean sync, final boolean streamOutput ) {
        final String[] args = cmd.toArray( new String[ cmd.size() ] );
        return spawn( args, workingDir, env, sync, streamOutput );
    }

    /**
     * Defaults differ by overload. This one starts with sync false, while the two-argument and
     * one-argument forms pass sync true. All of these shortcuts leave streamOutput false, unlike
     * create's own shortcuts, which pass true.
     */
    public static ExternalProcess spawn ( final String[] cmd, final File workingDir, final Map<String,Object> env ) {
        return spawn( cmd, workingDir, env, false );
    }

    public static ExternalProcess spawn ( final String[] cmd, final File workingDir, final Map<String,Object> env, final boolean sync ) {
        return spawn( cmd, workingDir, env, sync, false );
    }

    public static ExternalProcess spawn ( final Collection<String> cmd, final File workingDir, final Map<String,Object> env, final boolean sync ) {
        return spawn( cmd, workingDir, env, sync, false );
    }

    public static ExternalProcess spawn ( final String[] cmd, final File workingDir ) {
        return spawn( cmd, workingDir, null, true );
    }

    public static ExternalProcess spawn ( final Collection<String> cmd, final File workingDir ) {
        return spawn( cmd, workingDir, null, true );
    }

    public static ExternalProcess spawn ( final String[] cmd ) {
        return spawn( cmd, PathUtil.getCanonicalFile( "." ) );
    }

    public static ExternalProcess spawn ( final Collection<String> cmd ) {
        return spawn( cmd.toArray( new String[cmd.size()] ) );
    }

    /**
     * spawn already receives sync true. waitFor is still called before returning, so callers get
     * the wrapper only after that call completes.
     */
    public static ExternalProcess exec ( final String[] cmd, final File workingDir, final Map<String,Object> env, boolean streamOutput ) {
        final ExternalProcess p = spawn( cmd, workingDir, env, true, streamOutput );
        p.waitFor();
        return p;
    }

    public static ExternalProcess exec ( final Collection<String> cmd, final File workingDir, final Map<String,Object> env, boolean streamOutput ) {
        final ExternalProcess p = spawn( cmd, workingDir, env, true, streamOutput );
        p.waitFor();
        return p;
    }

    public static ExternalProcess exec ( final String[] cmd, final File workingDir, final Map<String,Object> env ) {
        return exec( cmd, workingDir, env, false );
    }

    public static ExternalProcess exec ( final Collection<String> cmd, final File workingDir, final Map<String,Object> env ) {
        return exec( cmd, workingDir, env, false );
    }

    public static ExternalProcess exec ( final String[] cmd, final File workingDir ) {
        return exec( cmd, workingDir, null );
    }

    public static ExternalProcess exec ( final Collection<String> cmd, final File workingDir ) {
        return exec( cmd, workingDir, null );
    }

    public static ExternalProcess exec ( final String... cmd ) {
        return exec ( cmd, new File( "." ), null );
    }

    /**
     * Unlike the other Collection overloads, this one goes through spawn(String[]), so it runs in
     * the canonical current directory with no extra environment. exec(String...) instead passes
     * the relative File(".") as is.
     */
    public static ExternalProcess exec ( final Collection<String> cmd ) {
        final ExternalProcess p = spawn( cmd );
        p.waitFor();
        return p;
    }

    // reads the private "pid" field, or on windows resolves the id from the "handle" field
    public static int getProcessId ( Process proc ) {
        // The cast keeps only the low 32 bits of the long id. A runtime that throws
        // UnsupportedOperationException falls through to the reflective lookup below.
        try {
            // JDK 9+ gives the id directly; the private fields below are closed to reflection on 17
            return (int) proc.pid();
        } catch ( UnsupportedOperationException ex ) {
            _logger.debug( "Process.pid() unsupported, reading the process fields" );
        }
        // Only fields declared directly on the runtime Process subclass are scanned; superclass
        // fields are not.
        try {
            Field pidField = null;
            Field handleField = null;
            for ( Field f : proc.getClass().getDeclaredFields() ) {
                if ( "pid".equals( f.getName() ) ) {
                    pidField = f;
                } else if ( "handle".equals( f.getName() ) ) {
                    handleField = f;
                }
            }
            // On Windows the handle field wins over pid. Its long value is wrapped as a native
            // pointer in a Win32.Handle, and Kernel32 GetProcessId maps that process handle to its
            // numeric id.
            if ( handleField != null && PlatformUtil.isWindows() ) {
                  handleField.setAccessible( true );
                  Win32.Kernel32 kernel32 = Win32.Kernel;
                  long handle = handleField.getLong( proc );
                  Win32.Handle winHd = new Win32.Handle();
                  winHd.setPointer( Pointer.createConstant( handle ) );
                  return kernel32.GetProcessId( winHd );
            }
            if ( pidField == null ) {
                return -1;
            }
            pidField.setAccessible( true );
            return pidField.getInt( proc );
        } catch ( Exception ex ) {
            // Reflection failures, such as a field that refuses setAccessible, are logged in full
            // and rethrown through BasicException.raise.
            _logger.error( BasicException.stringify( ex ) );
            throw BasicException.raise( ex );
        }
    }

    /**
     * Kills depth-first. pgrep -P lists the direct children of pid, one id per line, and recursion
     * handles each child's subtree before the parent gets kill -9. Children must be found while
     * the parent still lives, because once it dies they are reparented and pgrep -P would miss
     * them. For example, if 100 has children 101 and 102, and 101 has child 103, the kill order is
     * 103, 101, 102, 100.
     */
    private static void treeKillUnix ( final int pid ) {
        final ExternalProcess proc = exec( "pgrep", "-P", Integer.toString( pid ) );
        // An empty output means pgrep printed nothing, so there are no children to kill first.
        if ( proc.getOutput() != null && !proc.getOutput().trim().isEmpty() ) {
            final String[] lines = proc.getOutput().split( "\n" );
            for ( String line : lines ) {
                int id = Integer.parseInt( line.trim() );
                treeKillUnix( id );
            }
        }
        _logger.debug( "Terminating unix process with ID : {}", pid );
        exec( "kill", "-9", Integer.toString( pid ) );
    }

    /**
     * taskkill /T ends the process together with all its child processes in one call and /F forces
     * it, so no recursion is needed here.
     */
    private static void treeKillWin ( final int pid ) {
        final Runtime rt = Runtime.getRuntime();
        try {
            _logger.debug(  "Terminating windows processes with parent / ID : {}", pid );
            // Runtime.exec(String) splits the joined command on whitespace. The returned Process
            // is not waited on, so this method can return before taskkill has finished.
            rt.exec( StringUtil.join( // FIXME: this should pass an args array if possible
                new String[]{
                    "taskkill",
                    "/PID", Integer.toString( pid ),
                    "/F",
                    "/T"
                },
                " " 
            ) );
        } catch ( Exception ex ) {
            _logger.error( BasicException.stringify( ex ) );
            throw BasicException.raise( ex );
        }
    }
    
    /**
     * Ids below 1 are ignored rather than passed to kill, where 0 and -1 address whole groups of
     * processes. This includes the -1 that getProcessId returns when it finds no id.
     */
    public static void treeKill ( int pid ) {
        if ( pid < 1 ) {
            return;
        }
        if ( PlatformUtil.isWindows() ) {
            treeKillWin( pid );
        } else { // linux + osx
            treeKillUnix( pid );
        }
    }

    public static void treeKill ( Process proc ) {
        treeKill( getProcessId( proc ) );
    }

    public static void treeKill ( ExternalProcess proc ) {
        treeKill( proc.getProcess() );
    }

}
