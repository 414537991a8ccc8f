/*
 * Runs a self-contained walk through the ORM: it binds a request context, builds in code the
 * metadata of a material type and of an order type with entry rows, registers both, creates the
 * tables from a SQL script, and then inserts, queries, updates and deletes. The order of the steps
 * matters, because the types are registered before orm.newDynamicObject is given their names, and
 * the tables exist before the first insert. After each change, print runs the same query, so the
 * printed lines show that change's effect.
 */
package kd.bos.orm.example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * A short use of the ORM: sales orders with entry rows that refer to a material (base data with a
 * multi-language name) are inserted, queried, updated and deleted. Run from the project folder:
 * {@code mvn -q compile exec:java -Dexec.mainClass=kd.bos.orm.example.OrderExample}.
 */
public class OrderExample {

    public static void main(String[] args) throws Exception {
        // 1. The request context the host would bind: tenant, account and language.
        RequestContext rc = new RequestContext();
        rc.setTenantId("demo");
        rc.setAccountId("demo");
        rc.setLang(Lang.en_US);
        // Makes rc the current request context before any ORM call below runs.
        RequestContext.set(rc);

        // 2. Entity metadata, registered with the host's metadata service.
        BasedataEntityType material = new BasedataEntityType("ex_material");
        // The alias is the table name, and the route key chooses the database route for the
        // material's rows; orders use the scm route.
        material.setAlias("T_EX_MATERIAL");
        material.setDBRouteKey("basedata");
        // The simple helper registers a property and sets its column alias; marking id as the
        // primary key makes FID the key that insert reports back.
        simple(material, "id", Long.class, "FID").setPrimaryKey(true);
        simple(material, "number", String.class, "FNUMBER");
        // The name is a multi-language text property on the main table's FNAME; its per-locale
        // values go in the collection built next, stored in T_EX_MATERIAL_L with one row per
        // locale id.
        material.registerSimpleProperty(new MuliLangTextProp("name")).setAlias("FNAME");
        DynamicObjectType names = new DynamicObjectType("multilanguagetext");
        names.setAlias("T_EX_MATERIAL_L");
        simple(names, "pkid", String.class, "FPKID").setPrimaryKey(true);
        simple(names, "localeid", String.class, "FLocaleId");
        simple(names, "name", String.class, "FNAME");
        // Registering the locale rows under multilanguagetext is what lets main later call
        // getDynamicObjectCollection("multilanguagetext") to add the en_US row.
        material.registerCollectionProperty(new DynamicLocaleProperty("multilanguagetext", names));

        DynamicObjectType order = new DynamicObjectType("ex_order");
        order.setAlias("T_EX_ORDER");
        order.setDBRouteKey("scm");
        simple(order, "id", Long.class, "FID").setPrimaryKey(true);
        simple(order, "billno", String.class, "FBILLNO");
        simple(order, "customer", String.class, "FCUSTOMER");
        simple(order, "orderdate", Date.class, "FORDERDATE");
        // Entry rows live in their own table, keyed by FENTRYID.
        EntryType entry = new EntryType("entry");
        entry.setAlias("T_EX_ORDERENTRY");
        simple(entry, "id", Long.class, "FENTRYID").setPrimaryKey(true);
        // The material is a reference, so the entry table holds only FMATERIALID; print reaches
        // the material's number and name through the path entry.material.
        entry.registerComplexProperty(new DynamicComplexProperty("material", material)).setAlias("FMATERIALID");
        simple(entry, "qty", BigDecimal.class, "FQTY");
        // The collection name "entry" is the one that newOrder fills and that print's select list
        // navigates.
        order.registerCollectionProperty(new EntryProp("entry", entry));
        // Both types are registered together because the order's entry type refers to ex_material.
        ORMEntityInvokerImpl.register(order, material);

        // 3. The tables, from the schema file beside this class.
        String schema = new String(Files.readAllBytes(Paths.get("example/kd/bos/orm/example/order_example.sql")),
                StandardCharsets.UTF_8);
        // Whole-line "--" comments are removed first ((?m) makes ^ and $ match at every line), so
        // a semicolon inside a comment cannot cut a statement. The text is then split on ';' and
        // blank pieces are skipped. For example, "-- note;\nCREATE TABLE a (x INT);" leaves one
        // statement plus a blank tail.
        for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
            if (!statement.isBlank()) {
                DB.execute(DBRoute.of("scm"), statement, null);
            }
        }

        ORM orm = ORM.create();

        // 4. Insert a material and two orders; the ORM assigns the keys.
        DynamicObject steel = orm.newDynamicObject("ex_material");
        steel.set("number", "M-01");
        // The name is set directly on the material, and an en_US row is added to its locale
        // collection; the context language set above is en_US.
        steel.set("name", "钢板");
        DynamicObject english = steel.getDynamicObjectCollection("multilanguagetext").addNew();
        english.set("localeid", "en_US");
        english.set("name", "Steel plate");
        // The material is inserted first, so it has its key when the orders' entry rows refer to
        // it.
        System.out.println("material id: " + orm.insert(steel));

        // SO-001 gets two entry rows (qty 5 and 2) and SO-002 gets one (qty 8), all referring to
        // steel.
        DynamicObject first = newOrder(orm, "SO-001", "ACME", steel, "5", "2");
        DynamicObject second = newOrder(orm, "SO-002", "Globex", steel, "8");
        // Both orders go in one call; the code below treats ids.get(0) as SO-001's key and
        // ids.get(1) as SO-002's.
        List<Object> ids = orm.insert(Arrays.asList(first, second));
        System.out.println("order ids: " + ids);
        print(orm, "after insert");

        // 5. Update: only the changed value is written.
        DynamicObject change = orm.newDynamicObject("ex_order", ids.get(1));
        change.set("customer", "Initech");
        System.out.println("updated: " + orm.update(change));
        print(orm, "after update");

        // 6. Delete one order with its entry rows.
        System.out.println("deleted: " + orm.delete("ex_order", ids.get(0)));
        print(orm, "after delete");
    }

    /**
     * Registers a simple property of the given Java type, maps it to a column through setAlias,
     * and returns the property so that callers can chain setPrimaryKey.
     */
    private static DynamicSimpleProperty simple(DynamicObjectType type, String name, Class<?> javaType, String column) {
        DynamicSimpleProperty p = type.registerSimpleProperty(new DynamicSimpleProperty(name, javaType, null));
        p.setAlias(column);
        return p;
    }

    /**
     * Builds an unsaved order dated now, with one entry row per quantity string, each referring to
     * the same material. For example, quantities "5", "2" give two rows; a non-numeric string
     * throws NumberFormatException from new BigDecimal.
     */
    private static DynamicObject newOrder(ORM orm, String billno, String customer, DynamicObject material,
            String... quantities) {
        DynamicObject order = orm.newDynamicObject("ex_order");
        order.set("billno", billno);
        order.set("customer", customer);
        order.set("orderdate", new Date());
        for (String qty : quantities) {
            DynamicObject row = order.getDynamicObjectCollection("entry").addNew();
            row.set("material", material);
            row.set("qty", new BigDecimal(qty));
        }
        return order;
    }

    /** Queries the orders whose number starts with "SO-" and prints one line per entry row. */
    private static void print(ORM orm, String title) {
        System.out.println("-- " + title);
        // like with "SO-%" matches every bill number that starts with SO-, which covers both
        // orders.
        QFilter filter = new QFilter("billno", "like", "SO-%");
        // Ordered by billno, so SO-001's lines print before SO-002's; try-with-resources closes
        // the DataSet even if printing throws.
        try (DataSet rows = orm.queryDataSet("example", "ex_order",
                "billno, customer, entry.qty, entry.material.number, entry.material.name", filter.toArray(),
                "billno")) {
            for (Row row : rows) {
                // stripTrailingZeros followed by toPlainString prints a quantity without trailing
                // zeros and without exponent notation. For example, 5.0000 prints as 5, and 50.00
                // becomes 5E+1 after stripping and prints as 50.
                System.out.println(row.getString("billno") + " " + row.getString("customer") + " "
                        + ((BigDecimal) row.get("entry.qty")).stripTrailingZeros().toPlainString() + " x "
                        + row.getString("entry.material.number") + " " + row.getString("entry.material.name"));
            }
        }
    }
}
