/* Stand-in for the host platform's entity data model (kd.bos.dataentity.entity): the primary-key snapshots of a data entity. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary-key snapshots of a data entity, one per table (the main table and each entry
 * table). A data entity has a snapshot set once it was loaded from or saved to the database.
 */
public class PkSnapshotSet {

    public List<PkSnapshot> Snapshots;

    public PkSnapshotSet() {
        this.Snapshots = new ArrayList<>();
    }

    @Override
    public String toString() {
        return String.valueOf(Snapshots);
    }
}
