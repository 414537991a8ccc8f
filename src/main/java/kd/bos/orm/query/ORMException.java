/*
 * Carries an ErrorCode with message arguments and, optionally, the OQL text being run. The static
 * codes pair a key with a message template in which "%s" is filled from the arguments given at
 * construction.
 */
package kd.bos.orm.query;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ORMException extends KDException {

	/**
	 * Set only by the four-argument constructor; it stays null when the varargs constructor is
	 * used.
	 */
	String oql;

	/**
	 * 
	 * @param errorCode 错误码
	 * @param arg 错误message的参数
	 */
	public ORMException(ErrorCode errorCode, Object... arg) {
		super(errorCode, arg);
	}

	/**
	 * 
	 * @param errorCode 错误码
	 * @param oql oql语句
	 * @param arg 错误message中参数
	 * @param t 异常
	 */
	public ORMException(ErrorCode errorCode, String oql, String arg, Throwable t) {
		super(errorCode, arg, t);
		this.oql = oql;
	}

	public String getOql() {
		return oql;
	}
	
	public static final ErrorCode excessiveInParameters = new ErrorCode("excessiveInParameters","%s");

	public static final ErrorCode excessiveDataFromEs = new ErrorCode("excessiveDataFromEs", "%s");

	public static final ErrorCode entityNotExists = new ErrorCode("entityNotExists", "%s");

	public static final ErrorCode tableEmpty = new ErrorCode("tableEmpty", "%s");

	public static final ErrorCode fieldNotExists = new ErrorCode("fieldNotExists", "%s");

	public static final ErrorCode crossDBOrDeepth = new ErrorCode("crossDBOrDeepth", "%s");

	public static final ErrorCode exceedToDynamicMaxSize = new ErrorCode("exceedToDynamicMaxSize", "%s");

	/**
	 * This is the only code with a fixed message, so it needs no argument.
	 */
	public static final ErrorCode allNullQFilter = new ErrorCode("allNullQFilter", "All QFilter is null or 1=1.");

	public static final ErrorCode otherException = new ErrorCode("otherException", "%s");
	
	/**
	 * The key differs from the field name; the key is the string carried by the code.
	 */
	public static final ErrorCode valueMaxLength = new ErrorCode("exceedValueMaxLength", "%s");

	public static final ErrorCode selectFieldsEmtpy = new ErrorCode("selectFieldsEmtpy", "%s");
	
	public static final ErrorCode queryRouteKeyNotEmpty = new ErrorCode("queryRouteKeyNotEmpty", "%s");
}
