/*
 * Builds, captures and generates theme images for an application. BuildCommand has two paths. With
 * a theme name, it runs the application's Ant target "refresh-theme". Without one, it chains
 * CaptureCommand and SliceCommand: the first runs a phantomjs screenshot script that writes an
 * image and a slice manifest, and the second reads both into an output directory. On that second
 * path all file paths are first turned into Unix-style paths relative to the working directory,
 * and temporary image and manifest files are deleted afterwards unless the caller named them.
 * GenerateCommand renders the theme page templates with SDK and CSS paths made relative to the
 * target.
 */
package com.sencha.command.theme;

import com.sencha.ant.AntScript;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseConfigCommands;
import com.sencha.command.filesystem.SliceCommand;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExProcess;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.tools.generator.Generator;
import com.sencha.util.Configuration;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

@Doc("Commands for low-level operations on themes")
public class ThemeCommands extends BaseConfigCommands {
  private static final Logger _logger = SenchaLogManager.getLogger();

  @Doc("Builds a custom theme from a given page")
  public class BuildCommand extends Command {
    private String _page;
    private String _outputPath;
    private String _imageFile;
    /**
     * Stays true until setImageFile is called; a caller-supplied image is kept after the build,
     * while a generated one is deleted.
     */
    private boolean _clearImageFile = true;
    private String _dataFile;
    private boolean _clearDataFile = true;
    private String _themeName;
    private String _environment = "production";
    private String _extension = "gif";

    public BuildCommand() {
    }

    @Doc("The page to slice")
    public void setPage(String path) {
      _page = path;
    }

    @Doc("The destination path for the sliced images")
    public void setOutputPath(String path) {
      _outputPath = path;
    }

    public String getThemeName() {
      return _themeName;
    }

    @Doc("The name of the theme to build")
    public void setThemeName(String name) {
      _themeName = name;
    }

    public void setImageFile(String file) {
      _imageFile = file;
      _clearImageFile = false;
    }

    public void setDataFile(String file) {
      _dataFile = file;
      _clearDataFile = false;
    }

    public String getEnvironment() {
      return _environment;
    }

    @Doc("The build environment (e.g., production or testing)")
    public void setEnvironment(String env) {
      _environment = env;
    }

    public void setExtension(String extension) {
      _extension = extension;
    }

    /**
     * A non-empty configured theme-name overrides the one set through setThemeName; whichever wins
     * decides between the Ant path and the capture/slice path.
     */
    public void execute(@Configures("theme-name") String themeName, @Configures("environment") String environment) {
      // when the theme is set we use the ant script else we use capture command
      if (StringUtil.isNullOrEmpty(themeName)) {

        themeName = _themeName;
      }
      if (!StringUtil.isNullOrEmpty(themeName)) {
        String appDir = mustGetApplicationPath();
        String buildDir = getConfiguration().get("app.build.dir").toString();
        // For a theme named "blue" the page is <app>/resources/theme/blue/theme.html and the
        // output is <build dir>/resources/images/blue.
        String themeDir = PathUtil.join(appDir, "resources", "theme", themeName);
        _page = PathUtil.join(themeDir, "theme.html");
        _outputPath = PathUtil.join(buildDir, "resources", "images", themeName);

        AntScript runner = new AntScript();
        Configuration config = getConfiguration();
        runner.setConfiguration(config);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("args.themeName", themeName);
        // Both Ant properties take the environment field, which defaults to "production".
        params.put("args.environment", _environment);
        params.put("build.environment", _environment);
        params.put("cmd.dir", getConfiguration().get("cmd.dir").toString());
        runner.load(new File(appDir, "build.xml"));
        runner.apply(params).execute("refresh-theme");

      } else {
        if (StringUtil.isNullOrEmpty(_page)) {
          throw new ExState("the page property is required.").raise();
        }

        if (StringUtil.isNullOrEmpty(_outputPath)) {
          throw new ExState("the output-path property is required").raise();
        }
        
          _logger.info("Building theme");
 
          // Without a supplied name, a random file such as "<uuid>.png" is created in the working
          // directory and removed in the finally block below.
          String imageFile = StringUtil.isNullOrEmpty(_imageFile) ? UUID.randomUUID().toString() + ".png" : _imageFile;
          String dataFile = StringUtil.isNullOrEmpty(_dataFile) ? UUID.randomUUID().toString() + ".json" : _dataFile;
          
          try {
            // The canonical working directory is the base that every path below is made relative
            // to.
            String basePath = new File(".").getCanonicalPath();
            
            // Parent directories must exist before canonicalization; the output path is created as
            // a directory itself, while the other three only get their parents.
            PathUtil.ensurePathExists(new File(_page).getAbsoluteFile().getParentFile());
            PathUtil.ensurePathExists(new File(imageFile).getAbsoluteFile().getParentFile());
            PathUtil.ensurePathExists(new File(dataFile).getAbsoluteFile().getParentFile());
            PathUtil.ensurePathExists(new File(_outputPath).getAbsoluteFile());
            
            // all the paths are relative to the current location
            _page = PathUtil.getRelativePath(basePath, new File(_page).getCanonicalPath());
            imageFile = PathUtil.getRelativePath(basePath, new File(imageFile).getCanonicalPath());
            dataFile = PathUtil.getRelativePath(basePath, new File(dataFile).getCanonicalPath());
            _outputPath = PathUtil.getRelativePath(basePath, new File(_outputPath).getCanonicalPath());
          
            // windows separators are translated
            _page = PathUtil.convertPathCharsToUnix(_page);
            imageFile = PathUtil.convertPathCharsToUnix(imageFile);
            dataFile = PathUtil.convertPathCharsToUnix(dataFile);
            _outputPath = PathUtil.convertPathCharsToUnix(_outputPath);
          
            // remove trailing slash
            if (_page.endsWith("/")) {
              _page = _page.substring(0, _page.length()-1);
            }
            if (imageFile.endsWith("/")) {
              imageFile = imageFile.substring(0, imageFile.length()-1);
            }
            if (dataFile.endsWith("/")) {
              dataFile = dataFile.substring(0, dataFile.length()-1);
            }
            if (_outputPath.endsWith("/")) {
              _outputPath = _outputPath.substring(0, _outputPath.length()-1);
            }
            
          } catch(Exception e) {
            // Any I/O or path error from the steps above is wrapped and raised as a
            // BasicException.
            throw new BasicException(e).raise();
          }
          // Both commands get this command's configuration; capture must run before slice because
          // slice reads the image and manifest that capture writes.
          CaptureCommand capture = createCapture();
          capture.setConfiguration(getConfiguration());
          SliceCommand slice = createSlice();
          slice.setConfiguration(getConfiguration());
          
          capture.setPage(_page);
          capture.setImageFile(imageFile);
          capture.setManifest(dataFile);
          slice.setImage(imageFile);
          slice.setManifest(dataFile);
          slice.setOutDir(_outputPath);
          
          try {
            capture.execute();
            slice.execute();
          } finally {
            // Runs even when capture or slice throws, so generated temporary files are removed
            // either way.
            if (_clearImageFile) {
              FileUtil.delete(imageFile);
            }
            if (_clearDataFile) {
              FileUtil.delete(dataFile);
            }          
          }
        }
        
        _logger.info("Build complete");
      }
  }

  @Doc("Capture an image and slicer manfiest for a theme")
  public class CaptureCommand extends Command {
    private String _page;
    private String _imageFile;
    private String _dataFile;
    private String _base;

    @Doc("The page to load for capturing theme contents")
    public void setPage(String path) {
      _page = path;
    }

    @Doc("The output image (e.g. \"theme-capture.png\")")
    public void setImageFile(String path) {
      _imageFile = path;
    }

    @Doc("The output slice manifest (e.g. \"theme-capture.json\")")
    public void setManifest(String path) {
      
      _dataFile = path;
    }
    
    @Doc("Sets the base directory used to resolve the relative paths.")
    public void setBase(String base) {
      _base = base;
    }

    public void execute() {
      // Only the page is required; image, manifest and base are optional.
      if (StringUtil.isNullOrEmpty(_page)) {
        throw new ExState("the page property is required");
      }
      
      _logger.info("Capturing theme image");
      
      PhantomJsRunner runner = new PhantomJsRunner();
      File script = new File(getCommandConfigPath(), "screenshot-runner.js");
      List<String> cmd = new ArrayList<String>();
      String scriptPath = script.getAbsolutePath();
      _logger.debug("running script at {}", scriptPath);
      cmd.add(scriptPath);
      // Spaces and colons are percent-encoded, so a canonical "C:\my theme\theme.html" is passed
      // as "C%3A\my%20theme\theme.html".
      cmd.add(PathUtil.getCanonicalPath(_page).replace(" ", "%20").replace(":", "%3A"));
      // Arguments are positional, so an omitted image path moves the manifest path into the
      // image's position for the script.
      if (!StringUtil.isNullOrEmpty(_imageFile)) {
        cmd.add(PathUtil.getCanonicalPath(_imageFile));
      }
      if (!StringUtil.isNullOrEmpty(_dataFile)) {
        cmd.add(PathUtil.getCanonicalPath(_dataFile));
      }
      if (!StringUtil.isNullOrEmpty(_base)) {
        cmd.add(PathUtil.getCanonicalPath(_base));
      }

      ExternalProcess proc = runner.run(cmd.toArray(new String[cmd.size()]));
      // Only a positive exit code is treated as failure; the process output is logged, escaped,
      // before ExProcess is thrown.
      if (proc.getExitCode() > 0) {
        _logger.error(StringUtil.escapeForLogging(proc.getOutput()));
        throw new ExProcess("phantomjs process exited with code {0}", proc.getExitCode());
      }
      _logger.info("Capture complete");
    }
  }

  public class GenerateCommand extends Command{
    private String _sdkPath;
    private String _cssPath;
    private String _path;

    public String getPath() {
        return _path;
      }

    public void setPath(String path) {
      _path = path;
    }

    public void setSdkPath(String path) {
      _sdkPath = path;
    }

    public void setCssPath(String path) {
      _cssPath = path;
    }

    public void execute() {
      _logger.info("Generate base theme page");

      // The path is both the generation target and the base against which the SDK and CSS paths
      // are made relative.
      String basePath = getPath();
      File templatePath = new File(getCommandConfigPath(), "templates/theme");
      Generator gen = new Generator(templatePath.getAbsoluteFile());
      gen.setTarget(new File(getPath()));
      
      Map<String, Object> ctx = gen.getContext();
      // Relative, slash-separated paths let the generated page refer to the SDK and CSS from its
      // own location.
      String sdk = PathUtil.convertPathCharsToUnix(PathUtil.getRelativePath(basePath, _sdkPath));
      String css = PathUtil.convertPathCharsToUnix(PathUtil.getRelativePath(basePath, _cssPath));

      if (sdk.endsWith("/")) {
        sdk = sdk.substring(0, sdk.length()-1);
      }

      if (css.endsWith("/")) {
        css = css.substring(0, css.length()-1);
      }
      
      ctx.put("sdkPath", sdk);
      ctx.put("cssPath", css);
      // basePath goes into the context as given, unlike the two normalized paths above.
      ctx.put("basePath", basePath);

      gen.generate();
      
      _logger.info("Base theme page generation complete");
    }
  }

  /**
   * Each factory returns a new instance; the inner classes are non-static, so they can reach this
   * group's logger and factories.
   */
  public BuildCommand createBuild() {
    return new BuildCommand();
  }

  public CaptureCommand createCapture() {
    return new CaptureCommand();
  }

  public SliceCommand createSlice() {
    return new SliceCommand();
  }

  public GenerateCommand createGenerate() {
    return new GenerateCommand();
  }
}
