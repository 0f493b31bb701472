// Stands in for the host's class of this name: settings built from java.util.Properties, where
// a sub-key database and a section are dotted prefixes of the keys
// ("Properties.HardwareConfig.OID_OPCODE_VERSION").
package com.hp.jcore.util;

import java.util.Properties;

public class PropertyDB {
    private final Properties m_props;
    private final String m_prefix;

    public PropertyDB(Properties props) {
        this(props, "");
    }

    private PropertyDB(Properties props, String prefix) {
        m_props = props;
        m_prefix = prefix;
    }

    public PropertyDB getSubkeyDB(String name) {
        return new PropertyDB(m_props, m_prefix + name + ".");
    }

    public String getString(String section, String key, String defaultValue) {
        return m_props.getProperty(m_prefix + section + "." + key, defaultValue);
    }
}
