/*
 * Four fixed constants with no fields or methods; UNKNOWN covers the undecided case.
 */
package kd.bos.orm.util;

/**
 * Where a filtered property lives: a column of the root, an entry or sub-entry, a multi-select
 * basedata table, or not yet decided.
 */
public enum CosmicDataTypeEnum {
    BASIC,
    ENTRY_OR_SUBENTRY,
    MULTIPLE_BASE_DATA,
    UNKNOWN
}
