/*
 * Checks what getSettings hands back after saved settings, read through HostExample, are given to
 * Start.
 */
package PelnoNo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.HostExample;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class SettingsTest {
    @Test
    void defaultsMergedWithTheSavedSettingsAreWhatTheHostReadsBack() throws Exception {
        Start plugin = new Start();
        Properties settings = HostExample.settings(plugin, "stubs/settings.properties");
        settings.put("version", "1.0");
        plugin.setSettings(settings);
        Properties read = plugin.getSettings();
        // The saved version is replaced by the plug-in's own, while unsaved keys get their
        // defaults.
        assertEquals("4.3.7", read.getProperty("version"));
        assertEquals("20", read.getProperty("cache_minutes"));
        assertEquals("uid", read.getProperty("searchFilter"));
        assertEquals("true", ((Properties) read.get("user_home_config")).getProperty("holder"));
    }
}
