/*
 * Locates a bundled per-platform executable under the code's load path and starts it as a child
 * process. getLoadPath picks the platform's bin directory, getExecutablePath adds a folder named
 * after the subclass's command, and the three-argument spawn builds PATH, the command line, the
 * environment and the working directory from it. Every shorter spawn and run overload funnels into
 * that spawn, so a subclass overriding it changes all of them; run then waits for the process to
 * end.
 */
package com.sencha.tools.external;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ExternalProcess;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.ProcessUtil;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public abstract class BaseExternalCommandRunner {

    /**
     * Names both the per-command folder under the platform bin directory and the executable inside
     * that folder.
     */
    protected abstract String getCommandName();

    protected String getLoadPath(){
        String loadPath = ReflectionUtil.getLoadPath();
        // When running from an exploded classes directory, step up one level so bin sits beside it
        // rather than inside it (unless the build put bin inside it, as this build does).
        if( loadPath.endsWith("classes") && !new File(loadPath, "bin").isDirectory()){
            loadPath = new File(loadPath).getParent();
        }
        // Example: on 64-bit Linux with load path /opt/cmd this yields /opt/cmd/bin/linux-x64.
        return PathUtil.join(loadPath, "bin", getPlatformPath());
    }

    protected String getExecutablePath(){
        String loadPath = getLoadPath();
        String name = getCommandName();
        // The result is a directory, not the executable; spawn joins the command name onto it a
        // second time.
        return PathUtil.join(loadPath, name);
    }

    public String getPlatformPath(){
        if( PlatformUtil.isWindows())            return "windows";
        else if( PlatformUtil.isMac())          return "osx";
        else if( PlatformUtil.is64bit())        return "linux-x64";
        else                                    return "linux";
    }

    public ExternalProcess spawn(String[] args, String workingDirectory, Map<String,Object> environs){
        String name = getCommandName();
        String programPath = getExecutablePath();
        // The command's own folder and its bin subfolder go ahead of the inherited PATH, so tools
        // bundled there are found first.
        String sysPath  = PathUtil.joinPaths(programPath, PathUtil.join(programPath, "bin"), System.getenv("PATH"));
        Map<String,Object> env = new HashMap<String,Object>();

        _logger.debug("using path {}", sysPath);
        // The environment map starts with only PATH; caller entries added below replace it on a
        // shared key.
        env.put("PATH", sysPath);

        String executablePath = PathUtil.join(programPath, name);
        // Example: for command node, Windows runs node/node.exe inside the platform folder, other
        // systems run node/node.
        if( PlatformUtil.isWindows()){
            executablePath = PathUtil.join(programPath, name + ".exe");
        }
        else if( PathUtil.exists(executablePath)){
            File exeFile = new File(executablePath);
            // A file unpacked without its execute bit could not be launched, so the flag is set
            // when it is missing.
            if( !exeFile.canExecute()){
                _logger.debug("enabling executable flag on {}", executablePath);
                    exeFile.setExecutable(true);
            }
        }

        List<String> cmd = new java.util.ArrayList<String>();

        _logger.debug("executable located at {}", executablePath);
        cmd.add(executablePath);

        java.util.Collections.addAll(cmd, args);
        if( environs != null ) {
            for(Map.Entry<String,Object> entry : environs.entrySet()){
                env.put(entry.getKey(), entry.getValue());
            }
        }

        // Null or empty falls back to the JVM's current directory.
        if(StringUtil.isNullOrEmpty(workingDirectory) ) {
            workingDirectory = ".";
        }

        _logger.debug("using working directory {}", workingDirectory);

        return ProcessUtil.spawn(cmd.toArray(new String[cmd.size()]), new File(workingDirectory),env,false, getStreamOutput());
    }
    public ExternalProcess spawn(String[] args, String workingDir){
        return spawn(args,workingDir,null);
    }
    public ExternalProcess spawn(String[] args ){ return spawn(args,null); }

    public ExternalProcess run(String[] args, String workingDirectory,Map<String,Object> environs){
        ExternalProcess ep = spawn(args,  workingDirectory, environs);
        ep.waitFor();
        return ep;
    }
    public ExternalProcess run(String[] args, String workingDir){
        return run(args,workingDir,null);
    }
    public ExternalProcess run(String[] args ){ return run(args,null); }

    public boolean getStreamOutput() { return _streamOutput; }
    public void setStreamOutput(boolean streamOutput) { _streamOutput = streamOutput; }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Defaults to whether debug logging was on when the runner was created; setStreamOutput
     * overrides it.
     */
    private boolean _streamOutput = _logger.isDebugEnabled();
}
