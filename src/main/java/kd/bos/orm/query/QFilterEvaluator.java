package kd.bos.orm.query;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * <p>Title: QFilterEvaluator </p>
 * <p>Description: QFilter判断规则</p>
 */
@FunctionalInterface
@SdkPublic
@ScriptDeprecated
public interface QFilterEvaluator {

	/**
	 * <pre>
	 * 定义一个判断规则
	 * 
	 * @param filter 被检测的过滤器
	 * @return true filter命中，false filter未命中
	 * </pre>
	 */
	boolean eval(QFilter filter);
}
