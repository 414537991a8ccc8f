/* Stand-in for the host platform's entity serialization (kd.bos.dataentity.serialization): options for deserializing data entities. */
package kd.bos.dataentity.serialization;

/**
 * Options for deserializing data entities.
 */
public class DataEntityDeserializerOption {

    private boolean includeDataEntityState;

    /** Whether the change state (from-database flag, dirty properties, key snapshots) is included. */
    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
