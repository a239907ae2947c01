/*
 * Checks how ConfigurationUtils reads typed values from a property map: strings with a default or
 * a required flag, longs and booleans that fall back to a default, and string arrays returned as
 * lists. Every test reads the same map, whose numbers and booleans are stored as strings.
 */
package com.sap.wcms.fiji.es.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ConfigurationUtilsTest {

    /**
     * Map.of allows no null values, so "missing" stands for an absent key rather than one mapped
     * to null.
     */
    private final Map<String, Object> props = Map.of("name", "value", "empty", "", "count", "42", "ratio", "1.5",
            "enabled", "yes", "disabled", "no", "paths", new String[] {"/a", "/b"}, "none", new String[0]);

    @Test
    public void resolvesStringProperties() {
        assertEquals("value", ConfigurationUtils.resolveStringProperty(props, "name"));
        assertNull(ConfigurationUtils.resolveStringProperty(props, "missing"));
        assertEquals("default", ConfigurationUtils.resolveStringProperty(props, "missing", "default"));
        // An empty string counts as present, so the default is not used.
        assertEquals("", ConfigurationUtils.resolveStringProperty(props, "empty", "default"));
        assertEquals("value", ConfigurationUtils.resolveStringProperty(props, "name", true));
        // With the required flag an absent key gives NullPointerException, while an empty value
        // gives IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> ConfigurationUtils.resolveStringProperty(props, "missing", true));
        assertThrows(IllegalArgumentException.class, () -> ConfigurationUtils.resolveStringProperty(props, "empty", true));
    }

    @Test
    public void resolvesLongAndBooleanPropertiesOrTheDefault() {
        assertEquals(42L, ConfigurationUtils.resolveLongProperty(props, "count", 7L));
        // "1.5" is not a whole number, so the default of 7 is expected instead.
        assertEquals(7L, ConfigurationUtils.resolveLongProperty(props, "ratio", 7L));
        // "yes" reads as true and "no" as false, which Boolean.parseBoolean alone would not give
        // for "yes".
        assertTrue(ConfigurationUtils.resolveBooleanProperty(props, "enabled", false));
        assertFalse(ConfigurationUtils.resolveBooleanProperty(props, "disabled", true));
        assertTrue(ConfigurationUtils.resolveBooleanProperty(props, "missing", true));
    }

    @Test
    public void resolvesArrayPropertiesAndRejectsOtherValues() {
        assertEquals(Arrays.asList("/a", "/b"), ConfigurationUtils.resolveArrayProperty(props, "paths"));
        assertEquals(Collections.emptyList(), ConfigurationUtils.resolveArrayProperty(props, "none"));
        // A plain string is rejected rather than wrapped in a one-element list.
        assertThrows(IllegalArgumentException.class, () -> ConfigurationUtils.resolveArrayProperty(props, "name"));
    }
}
