/*
 * Writes one XML schema to a temp file and loads it into a Database for a given database type. The
 * tests then check resolved SQL types and sizes, primary keys, the columns and foreign keys
 * generated from references, the names given to constraints, and conditional columns. The same
 * schema is loaded for mysql and for oracle, which shows types and if= conditions following the
 * database type.
 */
package com.sencha.database.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlReaderTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile throws if schema.xml already exists, so each test can call load only
     * once. markComplete runs after the file is read and before any lookup.
     */
    private Database load(String type, String xml) throws Exception {
        File file = _tmp.newFile("schema.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Database db = new Database(type);
        db.loadXmlFile(file);
        db.markComplete();
        return db;
    }

    /**
     * Holds two entities and one plain table. The table names its own primary key, seq, and
     * declares an index. Its note column is active only when the db.type.mysql condition holds.
     */
    private static final String SCHEMA =
        "<database name='shop'>\n" +
        "  <entity name='Customer'>\n" +
        "    <string name='name' size='80'/>\n" +
        "    <string name='email' indexed='unique' nullable='true'/>\n" +
        "  </entity>\n" +
        "  <entity name='Order'>\n" +
        "    <reference name='customerId' to='Customer'/>\n" +
        "    <datetime name='placed'/>\n" +
        "    <decimal name='total'/>\n" +
        "  </entity>\n" +
        "  <table name='audit' primaryKey='seq'>\n" +
        "    <int name='seq'/>\n" +
        "    <string name='note' if='db.type.mysql'/>\n" +
        "    <index><column name='seq'/></index>\n" +
        "  </table>\n" +
        "</database>\n";

    @Test
    public void readsTablesColumnsReferencesAndNamesConstraints() throws Exception {
        Database db = load("mysql", SCHEMA);

        Entity customer = db.getEntity("Customer");
        Entity order = db.getEntity("Order");
        Table audit = db.getTable("audit");
        assertNotNull(customer);
        assertNotNull(order);
        assertNotNull(audit);

        // Entities get the root entity's "id" key from base.xml, first.
        assertEquals("id", customer.getPrimaryKey());
        // The inherited id column is placed before the declared columns.
        assertEquals("id", customer.getColumns().get(0).getName());
        assertEquals("name", customer.getColumn("name").getName());
        assertEquals("VARCHAR", customer.getColumn("name").getTypeDef().getSqlType());
        // A size of 80 is rendered as "(80)".
        assertEquals("(80)", customer.getColumn("name").getTypeDef().getSizeAndScale());
        assertTrue(customer.getColumn("email").getTypeDef().isNullable());
        // On mysql the boolean type maps to TINYINT.
        assertEquals("TINYINT", db.getTypeDef("boolean").getSqlType());
        // A decimal declared without size or scale gets (18,2).
        assertEquals("(18,2)", order.getColumn("total").getTypeDef().getSizeAndScale());
        assertEquals("DATETIME", order.getColumn("placed").getTypeDef().getSqlType());

        // The reference becomes a column typed like the target key, plus a generated foreign key.
        Column ref = order.getColumn("customerId");
        // customerId takes BIGINT, the type of Customer's id key.
        assertEquals("BIGINT", ref.getTypeDef().getSqlType());
        assertEquals(1, order.getForeignKeys().size());
        ForeignKey fk = order.getForeignKeys().get(0);
        assertEquals("Customer", fk.getTargetTableName());
        // Foreign key names are built from the table name, FK and a 1-based position, as in
        // Order_FK_1.
        assertEquals("Order_FK_1", fk.getName());

        // Indexes are named by kind and position.
        assertEquals("Customer_U_1", customer.getIndexes().get(0).getName());
        // A unique index gets U and a plain index gets I, giving Customer_U_1 and audit_I_1.
        assertEquals("audit_I_1", audit.getIndexes().get(0).getName());
        assertTrue(db.getTable("audit").getColumn("note").isActive());
    }

    @Test
    public void typesAndConditionsFollowTheDatabaseType() throws Exception {
        Database db = load("oracle", SCHEMA);

        Table audit = db.getTable("audit");
        // On oracle, int maps to NUMBER and string maps to VARCHAR2.
        assertEquals("NUMBER", audit.getColumn("seq").getTypeDef().getSqlType());
        assertEquals("VARCHAR2", db.getEntity("Customer").getColumn("name").getTypeDef().getSqlType());
        // "note" is only for mysql.
        assertTrue(!audit.getColumn("note").isActive());
        // Looking up an unknown table returns null rather than throwing.
        assertNull(db.getTable("nothing"));
    }
}
