package com.sencha.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.junit.Test;

public class SubtractionTest {

    @Test
    public void keepsFirstCollectionMinusTheOthers() throws Exception {
        File dir = Files.createTempDirectory("sub").toFile();
        for (String name : new String[]{"a.js", "b.js", "c.js", "d.txt"}) {
            new File(dir, name).createNewFile();
        }
        Project proj = new Project();
        proj.setBaseDir(dir);

        FileSet all = new FileSet();
        all.setProject(proj);
        all.setDir(dir);
        FileSet js = new FileSet();
        js.setProject(proj);
        js.setDir(dir);
        js.setIncludes("b.js,c.js");
        FileSet other = new FileSet();
        other.setProject(proj);
        other.setDir(dir);
        other.setIncludes("c.js,x.js");

        Subtraction diff = new Subtraction();
        diff.setProject(proj);
        diff.add(all);
        diff.add(js);
        diff.add(other);

        List<String> names = new ArrayList<String>();
        for (Resource r : diff) {
            names.add(r.getName());
        }
        java.util.Collections.sort(names);
        // unlike Ant's difference, nothing only in a later collection shows up
        assertEquals("[a.js, d.txt]", names.toString());
    }
}
