/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): multi-language text. */
package kd.bos.dataentity.entity;

/**
 * Multi-language text: a value type of localized properties.
 */
public interface ILocaleString {
}
