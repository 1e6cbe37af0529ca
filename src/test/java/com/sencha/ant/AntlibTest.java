/*
 * Parses the antlib.xml resource and checks that every element in it declares a name starting with
 * "x-". It maps each classname to its name and spot-checks three of those mappings. It then scans
 * the source folder for public classes that extend or implement something but have no entry, and
 * fails with the sorted list of those missing. The scan reads src/main/java relative to the
 * working directory, so the test has to run from the project root.
 */
package com.sencha.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AntlibTest {

    /**
     * Every task, type and condition class of com.sencha.ant has an x- name, and the names the
     * code itself uses are there.
     */
    @Test
    public void registersEveryTaskTypeAndCondition() throws Exception {
        // Keyed by class name, so a later lookup asks which x- name a class has; a class declared
        // twice keeps the name of the later element.
        Map<String, String> defs = new HashMap<String, String>();
        try (InputStream in = getClass().getResourceAsStream("/com/sencha/ant/antlib.xml")) {
            // The "*" tag returns every descendant element of the root in document order, so
            // nested elements are checked as well as direct children.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element el = (Element) nodes.item(i);
                // The name is the assertion message, so a failure shows the offending definition;
                // a missing attribute reads as "" and fails.
                assertTrue(el.getAttribute("name"), el.getAttribute("name").startsWith("x-"));
                defs.put(el.getAttribute("classname"), el.getAttribute("name"));
            }
        }
        assertEquals("x-property-file", defs.get(PropertyFileTask.class.getName()));
        assertEquals("x-subtraction", defs.get(Subtraction.class.getName()));
        assertEquals("x-compress-css", defs.get("com.sencha.ant.CompressCSS"));

        TreeSet<String> missing = new TreeSet<String>();
        for (File src : new File("src/main/java/com/sencha/ant").listFiles()) {
            String name = src.getName().replace(".java", "");
            String text = new String(java.nio.file.Files.readAllBytes(src.toPath()), "UTF-8");
            // concrete top-level classes that extend or implement something
            Matcher m = Pattern.compile("public\\s+class\\s+(" + name + ")\\b[^{]*\\b(extends|implements)\\s").matcher(text);
            // The pattern needs "public class" followed by the file's own name, so "public
            // abstract class", "public final class", interfaces and enums never match; [^{]* keeps
            // the search for extends or implements inside the header, before the first brace.
            if (m.find() && !m.group(1).equals("CustomClassLoader") && !m.group(1).equals("SenchaAntBuildLogger")
                    && !defs.containsKey("com.sencha.ant." + m.group(1))) {
                missing.add(m.group(1));
            }
        }
        // Comparing the printed TreeSet with "[]" makes a failure list every unregistered class in
        // sorted order.
        assertEquals("[]", missing.toString());
    }
}
