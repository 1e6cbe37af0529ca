/*
 * Drives the install's schema Ant targets by building a fresh Ant project for each call. The test
 * first creates a starter schema in a temporary app folder and appends an entity to it. It then
 * exports that schema twice, once as MySQL DDL and once as JavaScript model classes, and checks
 * fragments of each output's text.
 */
package com.sencha.command.schema;

import static org.junit.Assert.assertTrue;

import com.sencha.util.FileUtil;
import com.sencha.util.Locator;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the install's schema targets (plugins/schema.plugin.xml) the way the schema commands hand
 * off to them: Ant properties app.dir and args.*.
 */
public class SchemaPluginTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The varargs are read as name/value pairs, so an odd count makes props[i + 1] throw
     * ArrayIndexOutOfBoundsException. All values are set as user properties before the build file
     * is parsed, so they take precedence over any property the script defines with the same name.
     */
    private void run(File appDir, String target, String... props) {
        Project project = new Project();
        project.init();
        project.setUserProperty("app.dir", appDir.getAbsolutePath());
        for (int i = 0; i < props.length; i += 2) {
            project.setUserProperty(props[i], props[i + 1]);
        }
        // The build file is parsed only after app.dir and the args are in place, so the targets
        // see them when they run.
        ProjectHelper.configureProject(project, Locator.getBaseFile("plugins", "schema.plugin.xml"));
        project.executeTarget(target);
    }

    @Test
    public void initThenExportSqlAndJs() throws Exception {
        File app = _tmp.newFolder("app");
        run(app, "schema-init", "args.namespace", "Shop.model");
        File schema = new File(app, "schema/schema.xml");
        assertTrue(FileUtil.readFile(schema).contains("value=\"Shop.model\""));

        // Add an entity with a reference to the starter schema.
        FileUtil.writeFile(schema, FileUtil.readFile(schema).replace("</database>",
            "<entity name='Order'><reference name='userId' to='User'/><decimal name='total'/></entity></database>"));

        // The SQL file goes under the temp root rather than the app folder, so args.out is given
        // as a full path.
        File sql = new File(_tmp.getRoot(), "out/schema.sql");
        run(app, "schema-export", "args.format", "sql", "args.dbtype", "mysql", "args.out", sql.getPath());
        String text = FileUtil.readFile(sql);
        assertTrue(text, text.contains("CREATE TABLE User (\n    id BIGINT NOT NULL,\n    name VARCHAR(80) NOT NULL,"));
        assertTrue(text, text.contains("CREATE UNIQUE INDEX User_U_1 ON User (email);"));
        assertTrue(text, text.contains("ALTER TABLE Order ADD CONSTRAINT Order_FK_1 FOREIGN KEY (userId) REFERENCES User (id);"));
        // Guards against the entity element itself being emitted as a table named "entity".
        assertTrue(text, !text.contains("TABLE entity"));

        // For the js format, args.out is a directory that receives one file per entity, named
        // after it, such as Order.js.
        File models = new File(_tmp.getRoot(), "models");
        run(app, "schema-export", "args.format", "js", "args.out", models.getPath());
        String order = FileUtil.readFile(new File(models, "Order.js"));
        assertTrue(order, order.contains("Ext.define('Shop.model.Order', {"));
        // The reference column comes out as an int field that carries the name of its target
        // entity.
        assertTrue(order, order.contains("{ name: 'userId', type: 'int', reference: 'User' }"));
    }
}
