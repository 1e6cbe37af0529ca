/*
 * Searches for framework copies by walking directories from the current folder and from each
 * framework path listed in the workspace. Each licensed folder is recorded by framework and
 * license type, and the result is printed as a grouped report. execute drives the flow: scan fills
 * the found map recursively, then report and reportFramework render it as markdown. The visited
 * counter and found map are instance state shared by these calls, so one command instance holds
 * the results of one search.
 */
package com.sencha.command.audit;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.command.framework.Model;
import com.sencha.util.Ansi;
import com.sencha.util.LicenseUtil;
import com.sencha.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Doc("Search from the current folder for Sencha frameworks and report their license")
public class AuditCommand extends BaseSenchaCommand
{
    /**
     * Counts scanned directories across all scan calls so that progress dots can be spaced out.
     */
    private int visited = 0;
    /**
     * Maps framework to license type to canonical folder paths. The constructor puts an empty
     * inner map for every framework, so lookups in scan and report never get null for a known
     * framework.
     */
    private Map<LicenseUtil.Framework, Map<LicenseUtil.LicenseType, List<String>>> found;
    private File cwd;

    public AuditCommand()
    {
        found = new HashMap<LicenseUtil.Framework, Map<LicenseUtil.LicenseType, List<String>>>();
        for (LicenseUtil.Framework f : LicenseUtil.Framework.values()) {
            found.put(f, new HashMap<LicenseUtil.LicenseType, List<String>>());
        }
    }

    public void execute() throws IOException
    {
        progress("Searching");
        cwd = getSenchaCommand().resolveFile(".").getCanonicalFile();
        
        // Always Look immediately in cwd
        scan(cwd);
        
        // Look in workspace frameworks, if available
        if (getBuildEnvironment() != null) {
            WorkspaceEnvironment env = getBuildEnvironment().getWorkspaceEnvironment();
            if (env != null) {
                // Any failure while loading workspace.json or resolving a framework path is
                // swallowed, so the report still shows what the cwd scan found; exceptions from
                // the cwd scan itself propagate.
                try {
                    Model.Workspace workspace = Model.Workspace.load(env.getFile("workspace.json"));
                    for (Map.Entry<String, Model.LocalFrameworkDescriptor> fwEntry : workspace.getFrameworks().entrySet())
                    {
                        String path = fwEntry.getValue().getPath();
                        // Relative framework paths are resolved against the workspace base
                        // directory, not the current folder.
                        path = PathUtil.isAbsolute(path) ?
                                PathUtil.getCanonicalPath(path) :
                                PathUtil.getCanonicalPath(new File(env.getBaseDir(), path));
                        scan(new File(path));
                    }
                } catch (Exception ignore) {}
            }
        }
        
        report();
    }

    private void progress(String s)
    {
        System.out.print(s);
    }

    private void scan(File dir) throws IOException
    {
        visited++;
        // Prints one dot for every ten directories, for example on the 10th and the 20th scanned
        // folder.
        if (visited % 10 == 0) {
            progress(".");
        }

        Map<String,String> licenseInfo = LicenseUtil.getLicenseInfo(dir);
        // A folder that has license info is recorded and not descended into, so copies nested
        // inside a found framework are not reported separately.
        if (licenseInfo.containsKey("license")) {
            // Enum valueOf throws IllegalArgumentException if the reported framework or license
            // name matches no constant, which ends the scan.
            List<String> directories =
                found.get(LicenseUtil.Framework.valueOf(licenseInfo.get("framework"))).
                      get(LicenseUtil.LicenseType.valueOf(licenseInfo.get("license")));
            if (directories == null) {
                directories = new LinkedList<String>();
                found.get(LicenseUtil.Framework.valueOf(licenseInfo.get("framework"))).
                      put(LicenseUtil.LicenseType.valueOf(licenseInfo.get("license")), directories);
            }
            // Prevents duplicate entries when the cwd walk and a workspace framework path reach
            // the same folder.
            if (!directories.contains(dir.getCanonicalPath())) {
                directories.add(dir.getCanonicalPath());
            }
        } else {
            File[] files = dir.listFiles();
            // listFiles returns null for folders that can't be listed, and those are skipped.
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scan(file);
                    }
                }
            }
        }
    }

    private void report() throws IOException
    {
        StringBuilder out = new StringBuilder();
        for (LicenseUtil.Framework f : LicenseUtil.Framework.values()) {
            // Sections follow the framework enum order, and only frameworks with at least one
            // license type produce output.
            if (found.get(f).size() > 0) {
                out.append(reportFramework(f));
            }
        }
        if (out.length() == 0) {
            out.append("\nNo copies of Ext JS or Sencha Touch found at: ").append(cwd.getCanonicalPath());
            out.append("\n");
        }
        writeOutput(out.toString());
    }

    private String reportFramework(LicenseUtil.Framework fw)
    {
        StringBuilder out = new StringBuilder();
        Map<LicenseUtil.LicenseType,List<String>> frameworkInfo = found.get(fw);
        // License types come from a HashMap, so their order within one framework is not fixed.
        // Each section is a header such as name [TYPE License] (2), followed by one indented line
        // per path.
        for (Map.Entry<LicenseUtil.LicenseType, List<String>> license : frameworkInfo.entrySet()) {
            out.append("\n")
                    .append(fw.getName())
                    .append(" [")
                    .append(license.getKey())
                    .append(" License]")
                    .append(" (")
                    .append(license.getValue().size())
                    .append("):\n");
            for (String dir : license.getValue()) {
                out.append("\n    - ").append(dir);
            }
            out.append("\n");
        }
        return out.toString();
    }

    private void writeOutput(String output)
    {
        Ansi.echoMarkdown(output);
    }
}
