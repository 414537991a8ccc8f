/*
 * Defers a snapshot-data commit for a set of saved entity objects until the current transaction
 * commits. registerNewCommitListener builds a listener holding weak references to the objects and
 * a soft reference to the manager, then adds it to TX. onCommitted later passes whichever objects
 * are still reachable to commitSnapData.
 */
package kd.bos.orm.dataentity;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

final class DataEntityPkSnapshotCommitListener implements CommitListener  {

    private static final Log log = LogFactory.getLog(DataEntityPkSnapshotCommitListener.class);

    private WeakReference[] refObjects = null;
    private SoftReference<DataManagerImplement> refDataManager = null;
    private IDataEntityType dt;

    /**
     * managerImplement must be non-null, because the constructor reads its entity type
     * immediately.
     */
    public static void registerNewCommitListener(Object[] objects, DataManagerImplement managerImplement){
        DataEntityPkSnapshotCommitListener listener = new DataEntityPkSnapshotCommitListener(objects, managerImplement);
        listener.addToCurrentTX();
    }

    /*
    * 设置为private，外部不能直接new对象，而是注册TX事件
    */
    private DataEntityPkSnapshotCommitListener(Object[] objects, DataManagerImplement managerImplement) {
        //不需要保存对象数组关联，否则WeakReference无意义
        this.dt = managerImplement.getDataEntityType();
        if (objects != null) {
            this.refObjects = new WeakReference[objects.length];
            for (int i = 0; i < objects.length; i++) {
                this.refObjects[i] = new WeakReference<>(objects[i]);
            }
        }
        //软引用保存管理类实例，提交时若仍可用则直接复用
        this.refDataManager = new SoftReference<>(managerImplement);
    }

    private void addToCurrentTX() {
        TX.addCommitListener(this);
    }

    @Override
    public void onCommitted() {
        // Without an entity type, or when built from a null array, there is nothing to commit.
        if (dt == null || this.refObjects == null) {
            return;
        }
        //实体对象可能已被回收，需要过滤掉null实例
        List<Object> objectList = new ArrayList<>(this.refObjects.length);
        boolean containNull = false;
        for (WeakReference it : this.refObjects) {
            Object o = it.get();
            if (o != null) {
                objectList.add(o);
            } else {
                containNull = true;
            }
        }
        if (!objectList.isEmpty()) {
            DataManagerImplement managerInstance = this.refDataManager.get();
            // The cached manager is reused only if it is still reachable and no object was
            // collected. Otherwise a fresh manager for the same entity type does the commit.
            if (managerInstance == null || containNull) {
                managerInstance = new DataManagerImplement(this.dt);
            }
            managerInstance.commitSnapData(objectList.toArray());
        } else {
            log.info("no ref objs need set snapdata");
        }
    }

    @Override
    public void onEnded(boolean rollbacked) {
        CommitListener.super.onEnded(rollbacked);
    }
}
