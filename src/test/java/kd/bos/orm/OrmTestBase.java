/*
 * Provides the shared fixture for the ORM tests: entity types built once in a static block, their
 * tables, and helpers that insert and count rows. The static block wires each type to table and
 * column names. createTables runs the SQL script once per run. Before each test, resetFixture
 * registers the types, drops the ORM's cached types and truncates every table. Helpers then insert
 * rows through ORM.create(), and the context is cleared after the test. Each helper needs a bound
 * request context, so it must be called inside a test or after a @Before or @BeforeClass hook.
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.lang.Lang;

/**
 * Shared fixture of the ORM tests: the entity types below, registered with the metadata service,
 * their tables (src/test/resources/orm_fixture.sql, created once per run), empty tables before each
 * test and a bound request context.
 * <ul>
 * <li>{@code fx_material} (base data, route "basedata"): id, number, name (multi-language).</li>
 * <li>{@code fx_unit} (base data): id, number, name.</li>
 * <li>{@code fx_bill} (route "fx"): id, billno, name (multi-language), qty (Integer), amount
 * (BigDecimal), billdate (Date), audited (Boolean), remark (table group "a"), material (reference),
 * mats (multi-select fx_material), itemtype/item (item class over fx_material and fx_unit), entry
 * (seq, qty, material) with sub-entry subentry (note).</li>
 * </ul>
 */
public abstract class OrmTestBase {

    /**
     * The keys that tests pass to ORM queries; each must match the name given to its type below.
     */
    protected static final String BILL = "fx_bill";
    protected static final String MATERIAL = "fx_material";
    protected static final String UNIT = "fx_unit";
    /**
     * Route of the bill and the route every raw DB call here runs on; the base data types use
     * "basedata", which points at the same database unless a test sets that route apart.
     */
    protected static final DBRoute ROUTE = DBRoute.of("fx");

    protected static final BasedataEntityType materialType = new BasedataEntityType(MATERIAL);
    protected static final BasedataEntityType unitType = new BasedataEntityType(UNIT);
    protected static final DynamicObjectType billType = new DynamicObjectType(BILL);

    /**
     * Every fixture table, truncated together in resetFixture; a table added to the script must be
     * listed here or its rows leak between tests.
     */
    private static final String[] TABLES = { "t_fx_material", "t_fx_material_l", "t_fx_unit", "t_fx_bill",
            "t_fx_bill_a", "t_fx_bill_l", "t_fx_billentry", "t_fx_billsub", "t_fx_bill_mats" };

    private static boolean tablesCreated;

    static {
        // setAlias on a type names its table and on a property names its column; the alias must be
        // set before addMultiLangName, which derives the translation table from it.
        materialType.setAlias("T_FX_MATERIAL");
        // Route key "basedata" keeps both base data types apart from the bill's "fx" route, which
        // the route tests rely on to count them as a second database.
        materialType.setDBRouteKey("basedata");
        simple(materialType, "id", Long.class, "FID").setPrimaryKey(true);
        simple(materialType, "number", String.class, "FNUMBER");
        addMultiLangName(materialType);

        unitType.setAlias("T_FX_UNIT");
        unitType.setDBRouteKey("basedata");
        simple(unitType, "id", Long.class, "FID").setPrimaryKey(true);
        simple(unitType, "number", String.class, "FNUMBER");
        simple(unitType, "name", String.class, "FNAME");

        billType.setAlias("T_FX_BILL");
        billType.setDBRouteKey("fx");
        simple(billType, "id", Long.class, "FID").setPrimaryKey(true);
        simple(billType, "billno", String.class, "FBILLNO");
        addMultiLangName(billType);
        simple(billType, "qty", Integer.class, "FQTY");
        simple(billType, "amount", BigDecimal.class, "FAMOUNT");
        simple(billType, "billdate", Date.class, "FBILLDATE");
        simple(billType, "audited", Boolean.class, "FAUDITED");
        // Table group "a" stores remark in the extension table T_FX_BILL_a rather than the main
        // table.
        simple(billType, "remark", String.class, "FREMARK").setTableGroup("a");
        billType.registerComplexProperty(new DynamicComplexProperty("material", materialType)).setAlias("FMATERIALID");
        // The type column lists the two base data types an item may point to; "item" below
        // defaults to the material type and reads the row's actual type from "itemtype".
        billType.registerSimpleProperty(new ItemClassTypeProp("itemtype", materialType, unitType)).setAlias("FITEMTYPE");
        billType.registerComplexProperty(new ItemClassProp("item", materialType, "itemtype")).setAlias("FITEMID");

        // Multi-select rows live in their own table with a row key and a base data reference per
        // selected material.
        DynamicObjectType mats = new DynamicObjectType("mats");
        mats.setAlias("T_FX_BILL_MATS");
        simple(mats, "pkid", Long.class, "FPKID").setPrimaryKey(true);
        mats.registerComplexProperty(new DynamicComplexProperty("fbasedataid", materialType)).setAlias("FBASEDATAID");
        billType.registerCollectionProperty(
                new DynamicCollectionProperty("mats", mats, MulBasedataDynamicObjectCollection.class));

        EntryType entry = new EntryType("entry");
        entry.setAlias("T_FX_BILLENTRY");
        simple(entry, "id", Long.class, "FENTRYID").setPrimaryKey(true);
        simple(entry, "seq", Integer.class, "FSEQ");
        simple(entry, "qty", BigDecimal.class, "FQTY");
        entry.registerComplexProperty(new DynamicComplexProperty("material", materialType)).setAlias("FMATERIALID");
        // The sub-entry is registered on the entry type, so it hangs off each entry row, not off
        // the bill.
        SubEntryType sub = new SubEntryType("subentry");
        sub.setAlias("T_FX_BILLSUB");
        simple(sub, "id", Long.class, "FSUBENTRYID").setPrimaryKey(true);
        simple(sub, "note", String.class, "FNOTE");
        entry.registerCollectionProperty(new EntryProp("subentry", sub));
        billType.registerCollectionProperty(new EntryProp("entry", entry));
    }

    /**
     * Registers a simple property and maps it to its column; the returned property lets callers
     * chain setPrimaryKey or setTableGroup.
     */
    protected static DynamicSimpleProperty simple(DynamicObjectType type, String name, Class<?> javaType, String column) {
        DynamicSimpleProperty p = type.registerSimpleProperty(new DynamicSimpleProperty(name, javaType, null));
        p.setAlias(column);
        return p;
    }

    /** A multi-language "name": the global text in the main table, translations in {@code <TABLE>_L}. */
    private static void addMultiLangName(DynamicObjectType type) {
        // The main-table column FNAME holds the global text; the locale collection registered
        // below maps each translation row to the _L table, keyed by pkid and localeid.
        type.registerSimpleProperty(new MuliLangTextProp("name")).setAlias("FNAME");
        DynamicObjectType locale = new DynamicObjectType("multilanguagetext");
        locale.setAlias(type.getAlias() + "_L");
        simple(locale, "pkid", String.class, "FPKID").setPrimaryKey(true);
        simple(locale, "localeid", String.class, "FLocaleId");
        simple(locale, "name", String.class, "FNAME");
        type.registerCollectionProperty(new DynamicLocaleProperty("multilanguagetext", locale));
    }

    @BeforeClass
    public static void createTables() throws IOException {
        // Binds a context here as well because @BeforeClass runs before any @Before of the class.
        bindContext();
        if (!tablesCreated) {
            String script;
            try (InputStream in = OrmTestBase.class.getResourceAsStream("/orm_fixture.sql")) {
                script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Whole-line "--" comments are removed before splitting on ';', so a semicolon inside
            // a statement or a trailing comment on a code line would break the script apart.
            for (String statement : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.isBlank()) {
                    DB.execute(ROUTE, statement, null);
                }
            }
            // Set only after every statement ran; if one fails the flag stays false and the next
            // class tries the script again.
            tablesCreated = true;
        }
    }

    @Before
    public void resetFixture() {
        bindContext();
        // Registers the types before each test and then clears the ORM's type cache, so no type
        // cached by an earlier test is reused.
        ORMEntityInvokerImpl.register(billType, materialType, unitType);
        ORM.clearEntityTypeCache();
        // One TRUNCATE over all tables, so each test starts from empty tables whatever order the
        // tests run in.
        DB.execute(ROUTE, "TRUNCATE " + String.join(", ", TABLES), null);
    }

    @After
    public void unbindContext() {
        // Leaves no context bound between tests; createTables and resetFixture bind a fresh one
        // each time.
        RequestContext.set(null);
    }

    private static void bindContext() {
        // Tenant "fxtenant" is also the prefix of tenant-scoped configuration keys that some tests
        // set.
        RequestContext rc = new RequestContext();
        rc.setTenantId("fxtenant");
        rc.setAccountId("fxaccount");
        rc.setLang(Lang.zh_CN);
        RequestContext.set(rc);
    }

    /** Inserts a material whose name is {@code name} (zh_CN) and {@code name + " EN"} (en_US). */
    protected static DynamicObject insertMaterial(String number, String name) {
        DynamicObject m = new DynamicObject(materialType);
        m.set("number", number);
        m.set("name", name);
        // Fills both locale rows by hand while "name" also carries the zh_CN text, so queries in
        // either language find a value.
        DynamicObjectCollection locales = m.getDynamicObjectCollection("multilanguagetext");
        DynamicObject zh = locales.addNew();
        zh.set("localeid", "zh_CN");
        zh.set("name", name);
        DynamicObject en = locales.addNew();
        en.set("localeid", "en_US");
        en.set("name", name + " EN");
        // insert is expected to set the generated id on m, which callers then use as a reference
        // value.
        ORM.create().insert(m);
        return m;
    }

    /** Inserts a unit. */
    protected static DynamicObject insertUnit(String number, String name) {
        DynamicObject u = new DynamicObject(unitType);
        u.set("number", number);
        u.set("name", name);
        ORM.create().insert(u);
        return u;
    }

    /**
     * A new, unsaved bill with every kind of field filled: qty 10, amount 12.5, audited, a remark,
     * the material as reference, multi-select value and item, and {@code entries} entry rows (seq i,
     * qty i, the material), each with one sub-entry row ("note i").
     */
    protected static DynamicObject newBill(String billno, DynamicObject material, int entries) {
        DynamicObject bill = new DynamicObject(billType);
        bill.set("billno", billno);
        bill.set("name", "Bill " + billno);
        // Only an en_US translation row is added; the zh_CN text comes from the global "name"
        // value.
        DynamicObject en = bill.getDynamicObjectCollection("multilanguagetext").addNew();
        en.set("localeid", "en_US");
        en.set("name", "Bill " + billno + " EN");
        bill.set("qty", 10);
        bill.set("amount", new BigDecimal("12.5"));
        // A fixed timestamp keeps stored rows identical on every run.
        bill.set("billdate", new Date(1700000000000L));
        bill.set("audited", Boolean.TRUE);
        bill.set("remark", "remark of " + billno);
        bill.set("material", material);
        // Multi-select entries are added as rows whose "fbasedataid" holds the referenced
        // material.
        bill.getDynamicObjectCollection("mats").addNew().set("fbasedataid", material);
        // The item type column holds the entity name, MATERIAL, so the item resolves as a
        // material.
        bill.set("itemtype", MATERIAL);
        bill.set("item", material);
        for (int i = 1; i <= entries; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("seq", i);
            row.set("qty", new BigDecimal(i));
            row.set("material", material);
            row.getDynamicObjectCollection("subentry").addNew().set("note", "note " + i);
        }
        return bill;
    }

    /**
     * Stores materials M1 (Steel) and M2 (Wood) and bills B1 (M1, 2 entry rows, qty 10),
     * B2 (M2, 1 row, qty 20), B3 (M1, 3 rows, qty 30) and B4 (M2, 1 row, qty 40).
     */
    protected static void insertFourBills(ORM orm) {
        DynamicObject m1 = insertMaterial("M1", "Steel");
        DynamicObject m2 = insertMaterial("M2", "Wood");
        List<DynamicObject> bills = new ArrayList<>();
        bills.add(newBill("B1", m1, 2));
        bills.add(newBill("B2", m2, 1));
        bills.add(newBill("B3", m1, 3));
        bills.add(newBill("B4", m2, 1));
        // Starts at index 1, so B1 keeps newBill's qty 10 while B2, B3 and B4 get 10*(i+1) = 20,
        // 30 and 40.
        for (int i = 1; i < 4; i++) {
            bills.get(i).set("qty", 10 * (i + 1));
        }
        // All four bills are saved in one insert call on the caller's session.
        orm.insert(bills);
    }

    /** The number of rows in a table. */
    protected static int rowCount(String table) {
        // The table name is concatenated into the SQL, so only fixture table names belong here;
        // the count query always returns exactly one row.
        return DB.query(ROUTE, "SELECT count(*) FROM " + table, null, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }
}
