/*
 * Discovers a page's dynamic dependencies by running PhantomJS with a resolver.js script from the
 * tool's base directory against a URI, then reading the JSON that the script writes to an output
 * file. Set the URI, which is required, and optionally the output file, then call getDependencies,
 * which runs the process once and caches the parsed list. Without an output file, a temporary one
 * is created and removed on JVM exit.
 */
package com.sencha.tools.compiler.resolver;

import com.google.gson.reflect.TypeToken;
import com.sencha.exceptions.ExEval;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;

public class DynamicDependencyResolver {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private List<DynamicDependency> _dependencies;
    private String _outputFile;
    private URI _uri;

    public void setUri(String uri) {
        // Parses the string as a URI, which throws IllegalArgumentException on bad syntax, and
        // delegates to the URI setter.
        URI _uri = URI.create(uri);
        setUri(_uri);
    }

    public void setUri(URI uri) {
        _uri = uri;
    }

    public URI getUri() {
        return _uri;
    }

    public void setOutputFile(String outputFile) {
        _outputFile = outputFile;
    }

    public String getOutputFile() {
        // The file is created on the first request, so later runs reuse the same path.
        if (_outputFile == null) {
            File temp = FileUtil.createTmpFile("dynamic-deps");
            FileUtil.deleteOnExit(temp);
            _outputFile = PathUtil.getCanonicalPath(temp);
        }
        return _outputFile;
    }

    private List<DynamicDependency> evaluateDependencies() {
        String outputFile = this.getOutputFile();
        URI uri = this.getUri();
        PhantomJsRunner runner = new PhantomJsRunner();
        String[] args = new String[]{PathUtil.join(Locator.getBaseDir(), "resolver.js"), uri.toString(), outputFile};
        ExternalProcess proc = runner.run(args);
        int exitCode = proc.getExitCode();
        // Only exit codes above zero count as failure; the process output is then logged at error
        // level before the exception is raised, while on success it goes to debug.
        if (exitCode > 0) {
            _logger.error("Failed capturing dependencies.");
            _logger.error("phantomjs dynamic resolver exited with code {}", exitCode);
            _logger.error(proc.getOutput());
            throw new ExEval("Failed capturing dynamic dependencies").raise();
        } else {
            _logger.debug(proc.getOutput());
        }
        String depContent = FileUtil.readFile(outputFile);
        // The anonymous TypeToken subclass keeps the generic List element type, so each JSON
        // object becomes a DynamicDependency.
        List<DynamicDependency> dependencies = JsonUtil.fromJson(depContent, new TypeToken<List<DynamicDependency>>() {
        }.getType());
        return dependencies;
    }

    private List<DynamicDependency> evaluateDependencies(URI uri) {
        this.setUri(uri);
        return evaluateDependencies();
    }

    private List<DynamicDependency> evaluateDependencies(URI uri, String outFile) {
        this.setUri(uri);
        this.setOutputFile(outFile);
        return evaluateDependencies();
    }

    public List<DynamicDependency> getDependencies() {
        // After the first call, later URI or output-file changes do not rerun the process.
        if (_dependencies == null) {
            _dependencies = evaluateDependencies();
        }
        return _dependencies;
    }
}
