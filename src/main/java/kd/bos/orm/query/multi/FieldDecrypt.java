/*
 * Supplies per-column value converters: one decrypts through the platform encrypter, and the other
 * passes values through untouched.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.encrypt.EncrypterFactory;

/**
 * Value converters for columns read from an encrypted ("_enp") or privacy ("_pr") column.
 */
public class FieldDecrypt {

	/**
	 * Only the static factories are used; no instances are made.
	 */
	private FieldDecrypt() {
	}

	/**
	 * Decrypts the values of an encrypted property.
	 */
	public static Function<Object, Object> get(ISimpleProperty property) {
		// Null stays null; any other value is decoded from its String.valueOf text, so a
		// non-string value is decoded from its string form.
		return value -> value == null ? null : EncrypterFactory.getEncrypter().decode(String.valueOf(value));
	}

	/**
	 * The converter of a privacy property's "_pr" column: that column already holds the value to
	 * show, so values pass as they are.
	 */
	public static Function<Object, Object> getPrivacyConverter(IPrivacyProperty privacyProperty) {
		return value -> value;
	}
}
