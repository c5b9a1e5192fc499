/* Stand-in for the Bukkit API: one section of a configuration. */
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    /** The keys directly under this section; the stand-in reads no deeper. */
    Set<String> getKeys(boolean deep);
}
