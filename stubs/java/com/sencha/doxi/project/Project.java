// STAND-IN for the documentation library's project: loads a project file and builds its outputs.
package com.sencha.doxi.project;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sencha.core.diagnostic.MessageManager;
import com.sencha.doxi.Builder;
import com.sencha.doxi.message.Message;
import com.sencha.doxi.model.Location;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN: a documentation project, read from a JSON file
 * {"sources": ["folder", ...], "outputs": {"name": "file.json", ...}} (paths relative to the
 * project file). Each output built gets its own {@link Builder}, which sees every file of the
 * source folders.
 */
public class Project {

    public static Project load(File file) {
        if (!file.isFile()) {
            throw new ExNotFound("Doxi project file not found: {0}", file).raise();
        }
        Project project = new Project();
        File dir = file.getAbsoluteFile().getParentFile();
        try {
            JsonObject root = JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("sources")) {
                for (JsonElement source : root.getAsJsonArray("sources")) {
                    project._sources.add(new File(dir, source.getAsString()));
                }
            }
            if (root.has("outputs")) {
                for (Map.Entry<String, JsonElement> out : root.getAsJsonObject("outputs").entrySet()) {
                    project._outputs.put(out.getKey(), new File(dir, out.getValue().getAsString()));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new ExParse(e, "Cannot read doxi project file {0}: {1}", file, e.getMessage()).raise();
        }
        return project;
    }

    public void register(ProjectHook hook) {
        _hooks.add(hook);
    }

    /**
     * Builds the named outputs, or all of them when none is named.
     */
    public void build(String... outputs) {
        List<String> names = new ArrayList<String>();
        if (outputs == null || outputs.length == 0) {
            names.addAll(_outputs.keySet());
        } else {
            for (String name : outputs) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        for (String name : names) {
            if (!_outputs.containsKey(name)) {
                _messages.report(new Message(true, null, "No output named " + name + " in the project"));
                continue;
            }
            Builder builder = new Builder();
            _managers.add(builder.getMessageManager());
            for (ProjectHook hook : _hooks) {
                hook.builderCreated(builder);
            }
            for (File source : _sources) {
                if (!source.exists()) {
                    builder.getMessageManager().report(new Message(true,
                            new Location(source.getPath(), 0, 0), "Source folder not found"));
                    continue;
                }
                for (File file : listFiles(source)) {
                    builder.processFile(file);
                }
            }
            Output output = new Output(name, _outputs.get(name), builder.getComments());
            _managers.add(output.getMessageManager());
            for (ProjectHook hook : _hooks) {
                hook.beforeOutput(output);
            }
            output.write();
        }
    }

    public int getCountErrors() {
        return _managers.stream().mapToInt(MessageManager::getCountErrors).sum();
    }

    public int getCountWarnings() {
        return _managers.stream().mapToInt(MessageManager::getCountWarnings).sum();
    }

    private static List<File> listFiles(File source) {
        try (Stream<Path> paths = Files.walk(source.toPath())) {
            return paths.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            throw new ExNotFound(e, "Cannot list {0}", source).raise();
        }
    }

    private final List<File> _sources = new ArrayList<File>();
    private final Map<String, File> _outputs = new LinkedHashMap<String, File>();
    private final List<ProjectHook> _hooks = new ArrayList<ProjectHook>();
    private final MessageManager _messages = new MessageManager();
    private final List<MessageManager> _managers = new ArrayList<MessageManager>(List.of(_messages));
}
