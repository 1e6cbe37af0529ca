/*
 * Groups the template subcommands and hands each one, through four factory methods, a
 * back-reference to this group so they can share its context map. Each command built on
 * BaseCommand reads and writes that one insertion-ordered map through its owner, so values put
 * there by one command are visible to the others. InstanceCommand adds a required template name
 * and loadTemplate, which turns a name into a package path. That path must be a directory holding
 * a $template.json descriptor before a Generator is built over it with the shared context.
 */
package com.sencha.command.template;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.Generator;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

@Doc("Commands for working with templates")
public class TemplateCommands extends Commands {

  public ApplyCommand createApply() {
    return new ApplyCommand(this);
  }

  public InfoCommand createInfo() {
    return new InfoCommand(this);
  }

  public ListCommand createList() {
    return new ListCommand(this);
  }

  public ReadCommand createRead() {
    return new ReadCommand(this);
  }
  
  public static abstract class BaseCommand extends BaseSenchaCommand {
    private final TemplateCommands _owner;
    
    /**
     * Returns the owner's map itself, so every command made by the same TemplateCommands reads and
     * changes one shared map.
     */
    public Map<String, Object> getContext() {
      return _owner.getContext();
    }
    
    public TemplateCommands getOwner() {
      return _owner;
    }
    
    protected BaseCommand(TemplateCommands owner) {
      _owner = owner;
    }
  }
  
  public static abstract class InstanceCommand extends BaseCommand {
    private String _name;
    
    /** Gets the parsed name of the template. */
    public String getName() {
      return _name;
    }
    
    /** Sets the parsed name of the template. */
    @Required
    @Doc("The name of the template")
    public void setName(String value) {
      _name = value;
    }
    
    protected InstanceCommand(TemplateCommands owner) {
      super(owner);
    }
    
    protected Generator loadTemplate(String name) {
      // An explicit argument takes precedence; otherwise the name parsed from the command line is
      // used.
      name = StringUtil.defaultString(name, getName());
      File src = getBuildEnvironment().resolvePackagePath(name);
      if (!src.exists()) {
        _logger.debug("Path does not exist: \"{}\"", src.getAbsolutePath());
        // Both failure cases raise ExNotFound with the same message; only the debug log tells a
        // missing path apart from a missing descriptor.
        throw new ExNotFound("Path is not a template: \"{0}\"", src.getAbsolutePath());
      }
      File templateJson = new File(src, "$template.json");
      // isFile rejects a directory named $template.json as well as an absent one.
      if (!templateJson.isFile()) {
        _logger.debug("Descriptor {} was not found under: \"{}\"", "$template.json", src.getAbsolutePath());
        throw new ExNotFound("Path is not a template: \"{0}\"", src.getAbsolutePath());
      }
      
      _logger.info("Loading template: {} ({})", name, src);
      // The generator gets the shared context, so values placed in it by other commands are
      // visible during generation.
      Generator generator = new Generator(src, getContext());
      return generator;
    }
  }
  
  private Map<String, Object> getContext() {
    return _context;
  }
  
  private static final Logger _logger = SenchaLogManager.getLogger();
  private final Map<String, Object> _context = new LinkedHashMap<String, Object>();
}
