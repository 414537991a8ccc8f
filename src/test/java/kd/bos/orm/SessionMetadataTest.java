/*
 * Checks what an ORM session offers besides reads and writes: its own hint and optimization
 * settings, lookup of entity types by name or dotted path with a per-thread cache and per-session
 * overrides, plug-in metadata providers and the type tests of ORMConfiguration, new objects, key
 * generation and dirty state. Several tests change shared state (the request language, the
 * registered provider, the thread's type cache), so the order of their steps matters: a session
 * reads that state when it is created or when a type is first looked up. The provider test
 * restores the default provider in finally, so later tests see the usual metadata.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityNotExistsException;

/**
 * Sessions, entity metadata, new objects, keys and dirty flags.
 */
public class SessionMetadataTest extends OrmTestBase {

    /** Each session has its own hint, which takes the language of the request at creation. */
    @Test
    public void createGivesSessionWithOwnHint() {
        // The hint copies the request language at ORM.create time; switching the language
        // afterward leaves the first session on en_US.
        RequestContext.get().setLang(Lang.en_US);
        ORM orm = ORM.create();
        RequestContext.get().setLang(Lang.zh_CN);
        ORM other = ORM.create();
        assertEquals(Lang.en_US, orm.hint().getLang());
        assertEquals(Lang.zh_CN, other.hint().getLang());
        assertNotSame(orm.hint(), other.hint());
        assertNotNull(orm.optimization());
    }

    /** Lookups give clones cached per thread; paths walk into entries and references; per-session overrides; clearing. */
    @Test
    public void entityTypesAreClonedCachedAndOverridable() {
        ORM orm = ORM.create();
        // Upper-case FX_BILL finds the same type as the lower-case paths used below, so names are
        // matched without regard to case.
        IDataEntityType bill = orm.getDataEntityType("FX_BILL");
        assertEquals(BILL, bill.getName());
        // The session gets a copy, not the fixture's billType, so changes made to it stay out of
        // the shared metadata.
        assertNotSame(billType, bill);
        // A second session on the same thread gets the very same instance, from the thread's
        // cache.
        assertSame(bill, ORM.create().getDataEntityType(BILL));
        // Dotted paths walk through entry collections and references to the nested type; a path
        // that ends on a simple property throws IllegalArgumentException instead.
        assertEquals("subentry", orm.getDataEntityType("fx_bill.entry.subentry").getName());
        assertEquals(MATERIAL, orm.getDataEntityType("fx_bill.material").getName());
        try {
            orm.getDataEntityType("fx_bill.billno");
            fail("a simple property is not an entity");
        } catch (IllegalArgumentException expected) {
        }

        // setDataEntityType overrides the type for this session only; a new session still sees the
        // table alias T_FX_BILL.
        DynamicObjectType custom = new DynamicObjectType(BILL);
        custom.setAlias("T_FX_OTHER");
        orm.setDataEntityType(BILL, custom);
        assertEquals("T_FX_OTHER", orm.getDataEntityType(BILL).getAlias());
        assertEquals("T_FX_BILL", ORM.create().getDataEntityType(BILL).getAlias());
        // the thread's cache hides a changed provider answer until it is cleared
        ORMEntityInvokerImpl.register(custom);
        assertEquals("T_FX_BILL", ORM.create().getDataEntityType(BILL).getAlias());
        // After clearing, the next lookup asks the provider again and gets the registered custom
        // type.
        ORM.clearEntityTypeCache();
        assertEquals("T_FX_OTHER", ORM.create().getDataEntityType(BILL).getAlias());
    }

    /** Lookups and every call by name: an entity the metadata service does not know. */
    @Test
    public void unknownEntityNameThrows() {
        try {
            // A call by an unknown entity name throws EntityNotExistsException rather than
            // returning null.
            ORM.create().newDynamicObject("fx_nothing");
            fail("unknown entity");
        } catch (EntityNotExistsException expected) {
        }
    }

    /** A plugged-in metadata provider answers the lookups; the type tests classify the fixture types. */
    @Test
    public void metadataProviderAnswersLookupsAndClassifiesTypes() {
        // The anonymous provider maps fx_renamed to the bill and passes every other name through,
        // so the lookup below gets the bill's alias.
        ORMConfiguration.setEntityMetaProvider(new ORMEntityInvokerImpl() {
            @Override
            public DynamicObjectType getDataEntityType(String entityName) {
                return super.getDataEntityType("fx_renamed".equals(entityName) ? BILL : entityName);
            }
        });
        try {
            assertEquals("T_FX_BILL", ORM.create().getDataEntityType("fx_renamed").getAlias());
        } finally {
            // Restored in finally, so a failed assert does not leave the renaming provider in
            // place for the tests that follow.
            ORMConfiguration.setEntityMetaProvider(new ORMEntityInvokerImpl());
        }

        ORM orm = ORM.create();
        IDataEntityType bill = orm.getDataEntityType(BILL);
        IDataEntityType entry = orm.getDataEntityType("fx_bill.entry");
        IDataEntityType sub = orm.getDataEntityType("fx_bill.entry.subentry");
        IDataEntityType material = orm.getDataEntityType(MATERIAL);
        // A sub-entry is also an entry type, while isSubEntityType holds only for the nested level
        // and not for the entry itself.
        assertTrue(ORMConfiguration.isEntryEntityType(entry));
        assertTrue(ORMConfiguration.isEntryEntityType(sub));
        assertTrue(ORMConfiguration.isSubEntityType(sub));
        assertFalse(ORMConfiguration.isSubEntityType(entry));
        assertFalse(ORMConfiguration.isEntryEntityType(bill));
        assertTrue(ORMConfiguration.isBasedata(material));
        assertFalse(ORMConfiguration.isBasedata(bill));
        assertTrue(ORMConfiguration.isBasedataRoute(material));
        // Property tests take the property from the bill's property collection by name: mats is
        // the multi-select reference, and entry the entry collection.
        assertTrue(ORMConfiguration.isMulBasedataProp(bill.getProperties().get("mats")));
        assertFalse(ORMConfiguration.isMulBasedataProp(bill.getProperties().get("entry")));
        assertTrue(ORMConfiguration.isEntryProPropertyType(bill.getProperties().get("entry")));
        assertTrue(ORMConfiguration.isMultiLangPropertyType(bill.getProperties().get("name")));
        assertFalse(ORMConfiguration.isMultiLangPropertyType(bill.getProperties().get("billno")));
        // isGLPropertyType takes the type and a property name rather than a property object.
        assertTrue(ORMConfiguration.isGLPropertyType(bill, "name"));
        assertTrue(ORMConfiguration.isMultiLangDataEntityType(orm.getDataEntityType("fx_bill.multilanguagetext")));
    }

    /** New objects of a named type, with or without a key. */
    @Test
    public void newDynamicObjectIsOfTheNamedType() {
        ORM orm = ORM.create();
        // A new object has no key until one is set or generated.
        DynamicObject bill = orm.newDynamicObject(BILL);
        assertEquals(BILL, bill.getDataEntityType().getName());
        assertNull(bill.getPkValue());
        // Entry collections already exist on a new object, and addNew appends a row to them.
        bill.getDynamicObjectCollection("entry").addNew().set("seq", 1);
        assertEquals(1, bill.getDynamicObjectCollection("entry").size());
        assertEquals(7L, orm.newDynamicObject(MATERIAL, 7L).getPkValue());
    }

    /** Keys come from the sequence of the type's table; setPrimaryKey fills the object and its rows. */
    @Test
    public void keysAreGeneratedAndSet() {
        ORM orm = ORM.create();
        Set<Long> ids = new HashSet<>();
        // Three keys from genLongIds and one from genLongId (given the type object rather than its
        // name) must all differ, so the set holds four values.
        for (long id : orm.genLongIds(BILL, 3)) {
            ids.add(id);
        }
        ids.add(orm.genLongId(billType));
        assertEquals(4, ids.size());
        String[] sids = orm.genStringIds(MATERIAL, 2);
        assertNotEquals(sids[0], sids[1]);
        // parseLong throws if the string key is not numeric text, which would fail the test.
        Long.parseLong(orm.genStringId(MATERIAL));

        DynamicObject bill = newBill("B1", null, 1);
        // setPrimaryKey returns the new key and also gives keys to every entry and sub-entry row.
        Object id = orm.setPrimaryKey(bill);
        assertTrue(id instanceof Long);
        assertEquals(id, bill.getPkValue());
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        assertNotNull(row.getPkValue());
        assertNotNull(row.getDynamicObjectCollection("subentry").get(0).getPkValue());

        DynamicObject keyed = newBill("B2", null, 0);
        keyed.set("id", 42L);
        // An object that already has a key keeps it: 42 comes back unchanged.
        assertEquals(42L, orm.setPrimaryKey(keyed));
        DynamicObject highKey = newBill("B3", null, 0);
        // 4294967296 is 2^32, one past the 32-bit unsigned range, so the insert must keep the key
        // as a full long.
        highKey.set("id", 4294967296L);
        assertEquals(4294967296L, orm.insert(highKey));
    }

    /** Dirty flags are set and cleared through entries and sub-entries; deleted rows are forgotten. */
    @Test
    public void dirtyFlagsAreSetRecursively() {
        DynamicObject bill = newBill("B1", null, 2);
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        DynamicObject subRow = row.getDynamicObjectCollection("subentry").get(0);

        // clearDirty marks the whole tree clean and as loaded from the database, down to the
        // sub-entry rows.
        ORM.create().clearDirty(bill);
        assertFalse(bill.getDataEntityState().getDataEntityDirty());
        assertFalse(subRow.getDataEntityState().getDataEntityDirty());
        assertTrue(subRow.getDataEntityState().getFromDatabase());
        // Removing a row that came from the database records it in getDeleteRows.
        bill.getDynamicObjectCollection("entry").remove(1);
        assertEquals(1, bill.getDynamicObjectCollection("entry").getDeleteRows().size());

        // setDirty(true) marks the whole tree dirty and no longer from the database, and drops the
        // recorded deleted rows.
        ORM.setDirty(bill, true);
        assertTrue(bill.getDataEntityState().getDataEntityDirty());
        assertTrue(subRow.getDataEntityState().getDataEntityDirty());
        assertFalse(row.getDataEntityState().getFromDatabase());
        assertTrue(bill.getDynamicObjectCollection("entry").getDeleteRows().isEmpty());
    }
}
