/* Stand-in for the host platform's entity properties (kd.bos.entity.property): a multi-language text field, looked up by name by the ORM. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A multi-language text field of a main type. Its value (a String) is the global-language text,
 * stored in its own column; the translations are rows of the type's locale collection
 * ("multilanguagetext"), whose item type has a property of the same name.
 */
public class MuliLangTextProp extends DynamicSimpleProperty implements ILocaleProperty {

    public MuliLangTextProp(String name) {
        super(name, String.class, null);
    }

    /** Queries read the translation, falling back to the global-language column. */
    @Override
    public boolean useGlangText() {
        return false;
    }
}
