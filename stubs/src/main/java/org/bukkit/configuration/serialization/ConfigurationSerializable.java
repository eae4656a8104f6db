// Stand-in for Paper 1.20.4's ConfigurationSerializable: an object saved in YAML as a map with a "==" type marker.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
