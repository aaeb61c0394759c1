/*
 * Holds the version and the command groups exchanged with the site as JSON through Gson and mapped
 * to and from storage.yml by StorageYmlManager.
 */
package de.oblelia.webpat;

import java.util.ArrayList;
import java.util.List;

// Modello dei dati sincronizzati con il sito.
public class StorageData {

    public static final String DEFAULT_GROUP_NAME = "default";

    public long version;
    public List<GroupData> groups = new ArrayList<>();

    public static class GroupData {
        public String name;
        public boolean isDefault;
        /**
         * Kept at 1 when the no-arg or two-argument constructor is used.
         */
        public int priority = 1;
        public List<String> commands = new ArrayList<>();

        public GroupData() {
        }

        public GroupData(String name, boolean isDefault) {
            this.name = name;
            this.isDefault = isDefault;
        }

        public GroupData(String name, boolean isDefault, int priority) {
            this.name = name;
            this.isDefault = isDefault;
            this.priority = priority;
        }
    }

    /**
     * Matches names ignoring case and returns the first hit or null, so "Default" finds a group
     * named default.
     */
    public GroupData findGroup(String name) {
        for (GroupData g : groups) {
            if (g.name.equalsIgnoreCase(name)) {
                return g;
            }
        }
        return null;
    }
}
