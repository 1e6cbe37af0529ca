/*
 * Renders Velocity templates from in-memory text. Each distinct template string is parsed once and
 * cached, then merged into a string buffer with a VelocityContext built from the caller's map.
 */
package com.sencha.tools.generator;

import com.sencha.exceptions.ExTemplate;
import com.sencha.util.StringBuilderWriter;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;

public class VelocityTransformer extends Transformer {
    private VelocityEngine _engine;
    private Map<String, Template> _templates = new HashMap<String,Template>();

    public VelocityTransformer() {
        _engine = new VelocityEngine();
        // The file resource loader is rooted at '/', so absolute paths resolve.
        _engine.setProperty("file.resource.loader.path", "/");
        _engine.init();
    }

    private Template parseTemplate(String data) {
        try {
            StringReader reader = new StringReader(data);

            // Parsing uses the RuntimeSingleton's services rather than _engine, and the resulting
            // Template is bound to those services.
            RuntimeServices runtimeServices = RuntimeSingleton.getRuntimeServices();
            SimpleNode node = runtimeServices.parse(reader,"Template name");

            Template t = new Template();
            t.setRuntimeServices(runtimeServices);
            t.setData(node);
            t.initDocument();

            return t;
        } catch(ParseException e) {
            // Velocity parse errors surface as ExTemplate.
            throw new ExTemplate(e).raise();
        }
    }

    /**
     * The cache is keyed by the full template text, so identical content from different files
     * shares one parsed Template.
     */
    private Template getTemplate(String data) {
        if (!_templates.containsKey(data)) {
            Template t = parseTemplate(data);
            _templates.put(data, t);
            return t;
        }

        return _templates.get(data);
    }

    @Override
    public String transform(String data, Map<String,Object> context) {
        Template t = getTemplate(data);

        StringBuilderWriter writer = new StringBuilderWriter();

        // The VelocityContext wraps the caller's map, so the template sees every context entry by
        // name.
        VelocityContext velocityContext = new VelocityContext(context);

        t.merge(velocityContext, writer);

        return writer.getBuilder().toString();
    }

}
