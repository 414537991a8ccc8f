/*
 * Keeps a per-thread stack of cache options: create binds a new option whose parent is whatever
 * was bound before, and close rebinds that parent or clears the slot. DataManager reads the
 * innermost option, so nested try-with-resources blocks must close in reverse order of creation.
 */
package kd.bos.orm.impl;

import javax.annotation.Nullable;

import kd.bos.util.ThreadLocals;

/**
 * 用于DataManager.save, DataManager.update, DataManager.delete 的选项，与ThreadLocal关联， 影响当前线程中的保存或者删除行为，不会影响其他线程。
 **/
public class DataManagerCacheOption implements AutoCloseable {
    private final static ThreadLocal<DataManagerCacheOption> cacheOption = ThreadLocals.create(null);

    private final DataManagerCacheOption parent;

    private final boolean isCache;

    private DataManagerCacheOption(DataManagerCacheOption parent, boolean isCache){
        this.parent = parent;
        this.isCache = isCache;
    }

    @Nullable
    public static DataManagerCacheOption get(){
        return cacheOption.get();
    }

    /**
     * 创建
     * @param isCache 是否缓存
     */
    public  static DataManagerCacheOption create(boolean isCache){
        DataManagerCacheOption option = new DataManagerCacheOption(DataManagerCacheOption.get(), isCache);
        cacheOption.set(option);
        return option;
    }

    /**
     * 是否缓存
     */
    public  boolean isEnableCache(){
        return this.isCache;
    }

    @Override
    public void close() {
        // Closing restores this option's parent regardless of what is currently bound.
        cacheOption.remove();
        if(parent != null){
            cacheOption.set(parent);
        }
    }
}
