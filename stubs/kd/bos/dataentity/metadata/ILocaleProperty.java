/* Stand-in for the host platform's entity metadata (kd.bos.dataentity.metadata): a multi-language property. */
package kd.bos.dataentity.metadata;

/**
 * A main-table multi-language field. Its translations live in the locale collection; its own
 * column holds the global-language text.
 */
public interface ILocaleProperty extends IDataEntityProperty {

    /** Whether queries read the global-language column instead of the translation. */
    boolean useGlangText();
}
