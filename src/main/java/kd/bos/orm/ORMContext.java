/*
 * Holds one per-thread ORM flag that turns off distinct. get() returns the calling thread's
 * instance, which ThreadLocals.create builds through the private constructor. The flag stays set
 * until it is set again or the context is closed.
 */
package kd.bos.orm;

import java.io.Closeable;
import java.io.IOException;

import kd.bos.util.ThreadLocals;

/**
 * 获取ORM上下文
 */
public class ORMContext implements Closeable, AutoCloseable {

	private static ThreadLocal<ORMContext> ormContext = ThreadLocals.create(ORMContext::new);
	/**
	 * 是否关闭distinct
	 */
	private boolean distinctDisable;

	private ORMContext() {

	}

	/**
	 * 获取上下文
	 * 
	 * @return 当前线程的ORM上下文
	 */
	public static ORMContext get() {
		return ormContext.get();
	}

	/**
	 * Closing only clears the flag and keeps the instance bound to the thread, so
	 * try-with-resources brings back the default afterwards.
	 */
	@Override
	public void close() throws IOException {
		distinctDisable = false;
	}

	public boolean isDistinctDisable() {
		return distinctDisable;
	}

	/**
	 * 设置是否关闭distinct，在下一次设置或关闭上下文前保持有效
	 * 
	 * @param distinctDisable 是否关闭distinct
	 */
	public void setDistinctDisable(boolean distinctDisable) {
		this.distinctDisable = distinctDisable;
	}
}
