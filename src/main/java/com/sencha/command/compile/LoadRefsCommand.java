/*
 * Reads a JSON array of external reference specs from a file and appends them to the current class
 * path scope's external references. Each spec without a srcName gets the configured default and
 * its file/directory flag. Every spec gets this command's unmatched-refs setting, replacing any
 * value the JSON gave. The scope is invalidated after the additions, and a missing file is logged
 * and raised as an ExBuild.
 */
package com.sencha.command.compile;

import com.google.gson.reflect.TypeToken;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;

@Private
@Doc("loads external references from a json file into the compiler")
public class LoadRefsCommand extends BaseCompileCommand {
  private final static Logger _logger = SenchaLogManager.getLogger();

  public LoadRefsCommand(CompileCommands commands) {
    super(commands);
  }

  /**
   * holds the name of the file containing the json that is used to populate the class path's external references.
   */
  private String _fileName;

  /**
   * the default value for external reference src name if the reference does not
   * specify it.
   */
  private String _defaultSrcName;

  /**
   * indicates whether the default srcName is a directory path or a file path.
   */
  private boolean _defaultSrcIsFile;

  /**
   * indicates that the refs file allows references with no matching files.
   */
  private boolean _allowUnmatchedRefs;

  @Required
  @Doc("the json file containing the external reference definitions")
  public void setFileName(String fileName) {
    _fileName = fileName;
  }

  public String getFileName() {
    return _fileName;
  }

  @Doc("when unspecified by the reference entry, use this as the srcName value")
  public void setDefaultSrcName(String defaultSrcName) {
    _defaultSrcName = defaultSrcName;
  }

  public String getDefaultSrcName() {
    return _defaultSrcName;
  }

  @Doc("when the default srcName is used, this indicates whether the default srcName is a file path")
  public void setDefaultSrcIsFile(boolean defaultSrcIsFile) {
    _defaultSrcIsFile = defaultSrcIsFile;
  }

  public boolean isDefaultSrcIsFile() {
    return _defaultSrcIsFile;
  }

  @Doc("allows unmatched references")
  public void setAllowUnmatchedRefs(boolean enable) {
    _allowUnmatchedRefs = enable;
  }

  public boolean getAllowUnmatchedRefs() {
    return _allowUnmatchedRefs;
  }


  public void execute() {
    // The anonymous TypeToken subclass captures the generic list type so the JSON parser can build
    // ExternalReferenceSpec elements rather than untyped maps.
    Type type = new TypeToken<List<ClassPathScope.ExternalReferenceSpec>>() {
    }.getType();


    // The name is canonicalized before the existence check, so the logged, checked and read paths
    // are the same.
    String path = PathUtil.getCanonicalPath(getFileName());
    if (new File(path).exists()) {
      _logger.info("Loading external references from file {}", path);
      String jsonData = FileUtil.readFile(path);
      List<ClassPathScope.ExternalReferenceSpec> refs = JsonUtil.fromJson(jsonData, type);

      for (ClassPathScope.ExternalReferenceSpec ref : refs) {
        // srcName and the file flag are replaced together only when srcName is null or empty; an
        // entry naming its own srcName keeps its own file flag.
        if(StringUtil.isNullOrEmpty(ref.getSrcName())) {
          ref.setSrcName(getDefaultSrcName());
          ref.setFile(isDefaultSrcIsFile());
        }

        ref.setAllowNoMatchingFiles(_allowUnmatchedRefs);
      }

      CompilerContext context = getCompileCommands().getContext();

      ClassPathScope current = context.getCurrentScope();
      // Specs are added in file order to the scope's existing list, and invalidate is called once,
      // after all of them are in.
      current.getExternalReferences().addAll(refs);
      current.invalidate();

    } else {
      _logger.error("Specified file does not exist : {}", path);
      throw new ExBuild("Specified file does not exist : {0}", path).raise();
    }
  }
}
