package kd.bos.orm.query.multi;

/**
 * Kind of a joined table.
 */
public enum JoinTableTypeEnum {
	/** an entry (or sub-entry) table joined to its parent on the FK column */
	entry,
	/** an extension table of a table group, joined to its main table on the primary key */
	extend,
	/** the language table of an object, joined on the primary key and the locale */
	multi_lang,
	/** a referenced (base data) table joined on the reference column */
	basedata
}
