/*
 * Collects configuration properties from option setters, then `execute` either prints the saved
 * cfg file or, optionally after writing the collected properties into that file, copies them into
 * the command's custom configuration and reloads the build environment. The setters build up two
 * pieces of state: `_props`, which holds values to set (null marks a removal), and `_toRemove`,
 * which holds names to drop from the file. List and save exclude each other, and whichever setter
 * runs last wins. Saving merges into an existing file line by line, so comment lines and the
 * existing order of keys are kept.
 */
package com.sencha.command;

import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExFile;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Func;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Load a properties file or sets a configuration property")
public class ConfigCommand extends BaseSenchaCommand {
    
    @Doc("The properties file to load")
    public void setFile(final String fileName) {
        // A missing file only logs a warning. An existing file's properties go into `_props`, so
        // they are saved and applied exactly like values given through `setProp`.
        File file = new File(fileName);
        if (file.exists()) {
            _props.load(new File[] {file});
        }
        else {
            _logger.warn("Config file '{}' not found", fileName);
        }
    }

    @Doc("Save/list properties to/from the global cfg file (applies to all users)")
    public void setGlobal(boolean global) {
        // Passing false leaves `_outFile` unchanged, so `execute` falls back to the per-user file
        // unless something else set it.
        if (global) {
            // real repo is one level above
            _outFile = new File(PathUtil.join(Locator.getBaseDir(), "..", 
                "sencha.cfg"));
        }
    }

    @Doc("List all saved properties")
    public void setList(boolean list) {
        // Turning list on forces save off, but turning list off leaves save as it was; `setSave`
        // mirrors this.
        _list = list;
        _save = (list) ? false : _save;
    }

    @Doc("One or more property names and values to set, omit assigning a value to remove the property")
    public void setProp(String propValue) {
        // The value group needs at least one character, so "a=b" sets a, while "a" or "a=" fail
        // the match and go to the removal branch.
        Matcher match = _assignRe.matcher(propValue);
        if (match.matches()) {
            _props.set(match.group(1), match.group(2));
            // Setting a name after removing it cancels the earlier removal, so the later option
            // wins when the file is saved.
            if (_toRemove.contains(match.group(1))) {
                _toRemove.remove(match.group(1));
            }
        }
        else {
            // Every '=' is stripped, so "a=" and "a" both request removal of "a".
            propValue = propValue.replace("=", "");
            _toRemove.add(propValue);
            
            // A null value in `_props` marks the removal for `execute`, which copies that null
            // into the custom configuration as well.
            if (_props.has(propValue)) {
                _props.set(propValue, null);
            }
        }
    }

    @Doc("Write specified properties to the user's Sencha Cmd personal config. file")
    public void setSave(boolean save) {
        _list = (save) ? false : _list;
        _save = save;
    }
    
    public void execute() {
        // With no global file chosen, the target is sencha.cfg under the user's home, in
        // .sencha/cmd.
        if (_outFile == null) {
            _outFile = new File(PathUtil.join(System.getProperty("user.home"), ".sencha", "cmd",
                "sencha.cfg"));
        }
        
        // Listing returns early: nothing is saved, the custom configuration is left alone, and no
        // reload happens.
        if (_list) {
            listFromFile();
            return;
        }
        
        if (_save) {
            saveToFile();
        }
        
        final Configuration customCfg = getSenchaCommand().getCustomConfiguration();
        // Every collected property, including null removal markers, is copied into the custom
        // configuration before the environment is reloaded.
        _props.each(new Configuration.Each() {
            public boolean each(String key, Object value) {
                customCfg.set(key, value);
                return true;
            }
        });
        
        // Re-parse the environment so we get the updated props merged in
        _logger.info("Configuration property changed. Reloading build environment state.");
        getSenchaCommand().loadBuildEnvironment();
    }

    private void listFromFile() {
        // The file is loaded fresh, so the listing shows what is stored on disk, not values given
        // in this run.
        Configuration props = new Configuration().load(new File[]{_outFile});
        
        if (props.isEmpty()) {
            _logger.info("There are no properties in the specified file");
            return;
        }
        
        // A one-element array lets the anonymous `Action` update the running maximum key length
        // while the keys are wrapped.
        final int[] max = { 0 };
        List<String> orderedKeys = CollectionUtil.wrap(props.getData().keySet())
            .apply(new Action<String>() {
                       public void process(String input) {
                           if (input.length() > max[0]) {
                               max[0] = input.length();
                           }
                       }
                })
            .doSort(new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            
        try {
            _logger.info("Configuration file: {}",
                _outFile.getCanonicalPath());
            _logger.info("");
        } catch (IOException ignore) {
            throw new ExFile("Can't resolve file {0}", _outFile.getAbsolutePath()).raise();
        }
        
        // With a longest key of 10 characters the format becomes "%-10s : %-70s", so every key is
        // left-aligned in a 10-wide column.
        for (String prop : orderedKeys) {
            _logger.info(StringUtil.formatString("%-" + max[0] + "s : %" 
                + "-" + (80 - max[0]) + "s", prop, props.get(prop)));
        }
    }

    private void saveToFile() {
        final Configuration existing = new Configuration();
        String[] lines = null;
        
        // When the file does not exist, `lines` stays null and the merged configuration is written
        // out whole, with no line merge.
        if (_outFile.isFile()) {
            existing.load(new File[] {_outFile});
            lines = FileUtil.readFileLines(_outFile);
        }
        
        // Removals are applied to the loaded file contents first, then every collected property is
        // set on top of them.
        for (String key : _toRemove) {
            existing.remove(key);
        }
        _props.each(new Configuration.Each() {
            public boolean each(String key, Object value) {
                existing.set(key, value);
                return true;
            }
        });
        
        _logger.info("Writing saved properties to {}",
            PathUtil.getAbsolutePath(_outFile));
        
        if (lines == null) {
            existing.save(_outFile);
        }
        else {
            // The merged configuration is saved to a temporary file and read back as lines, so
            // each key's formatted line can be substituted into the original file's lines.
            File tmpFile = FileUtil.createTmpFile("config-save");
            FileUtil.deleteOnExit(tmpFile);
            
            existing.save(tmpFile);
            
            String[] newLines = FileUtil.readFileLines(tmpFile);
            // The non-greedy group captures the key up to the first '='; for example, "a.b=c=d"
            // yields "a.b".
            final Pattern pat = RegexUtil.getInstance().get("^(.*?)=");

            Func<String, String> mapper = new Func<String, String>() {
                @Override
                public String map(String s) {
                    String prefix = null;
                    
                    Matcher m = pat.matcher(s);
                    if (m != null && m.find())
                        prefix = m.group(1);
                    
                    return prefix;
                }};
            
            // `lineMap` pairs each key prefix with its freshly saved line; the loop below consumes
            // entries as it replaces lines, so whatever remains is new keys.
            final Map<String, String> lineMap = CollectionUtil.wrap(newLines).map(mapper);
            
            // overwrite any existing lines
            for (int x=0; x < lines.length; ++x)  {
                String line = lines[x];
                // Comment lines and lines without an '=' are left untouched. A keyed line is
                // either replaced by its new form or blanked when the key is no longer in the
                // merged set.
                if (!line.trim().startsWith("#")) {
                    String prefix = null;
                    
                    Matcher m = pat.matcher(line);
                    if (m != null && m.find())
                        prefix = m.group(1);
                    
                    if (!StringUtil.isNullOrEmpty(prefix)) {
                        if (lineMap.containsKey(prefix)) {
                            lines[x] = lineMap.get(prefix);
                            lineMap.remove(prefix);
                        }
                        else {
                            // This key was deleted
                            lines[x] = "";
                        }
                    }
                }
            }
            
            // The leftover keys are appended after one blank line, skipping any comment lines that
            // the save wrote.
            List<String> output = CollectionUtil.wrap(lines);
            output.add("");
            for (String setting : lineMap.values())
                if (!setting.startsWith("#"))
                    output.add(setting);
            
            FileUtil.writeFile(_outFile, StringUtil.join(output, "\n"));
            
            FileUtil.delete(tmpFile);
        }
    }
    
    /**
     * Matches "name=value" with optional spaces around the '='; group 1 is everything before the
     * first '='.
     */
    private static final Pattern _assignRe = 
        Pattern.compile("^\\s*([^=]+)\\s*=\\s*(.+)\\s*$");
    
    private static Logger _logger = SenchaLogManager.getLogger();
    private Configuration _props = new Configuration();
    /**
     * Names to delete from the saved file; `saveToFile` consumes this list.
     */
    private List<String> _toRemove = new LinkedList<String>();
    private boolean _list;
    private boolean _save;
    /**
     * Stays null until `setGlobal(true)` sets it or `execute` fills in the per-user default.
     */
    private File _outFile;
}
