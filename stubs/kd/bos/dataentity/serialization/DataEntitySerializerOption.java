/* Stand-in for the host platform's entity serialization (kd.bos.dataentity.serialization): options for serializing data entities. */
package kd.bos.dataentity.serialization;

/**
 * Options for serializing data entities.
 */
public class DataEntitySerializerOption {

    private boolean includeDataEntityState;

    /** Whether the change state (from-database flag, dirty properties, key snapshots) is included. */
    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
