/*
 * Checks where the locale comes from. The jad's "ru-RU" property sets "ru" and the Russian texts.
 * After a restart, a saved locale wins over a new jad value, and a setting and the profile name
 * come back too. A record overwritten with four bytes reads as no settings, so the unknown jad
 * locale falls back to "en" and the profile name is emptied.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends GameHarness {
    /**
     * Reads the private values array by reflection from the current loader's GameFlow class, so it
     * still works after a restart.
     */
    private static int setting(int n) throws Exception {
        Object settings = get("GameFlow", "settings");
        Field values = settings.getClass().getDeclaredField("values");
        values.setAccessible(true);
        return ((int[]) values.get(settings))[n];
    }

    @Test
    public void localeFromThePropertyThenFromTheSettingsRecordUnlessItIsDamaged() throws Exception {
        String jad = jadWith("MobiLeap-Locale: ru-RU");
        launch(jad);
        waitForScreen("MapScreen");
        assertEquals("ru", Strings.getLocale());
        assertEquals("Уровень", Strings.entries[18]);
        GameFlow.settings.setInt(GameFlow.settings.key(12), 7);
        GameState2.profileName = "Ann";
        // The round trip through the GameFlow page comes before the restart that expects these
        // values back.
        press(SOFT_RIGHT);
        waitForScreen("GameFlow");
        press(SOFT_LEFT);
        waitForScreen("MapScreen");

        // Rewrites the same temporary jad, so the restarted MIDlet sees locale "xx".
        writeJad(jad, "MobiLeap-Locale: xx");
        restart("MapScreen");
        assertEquals("the saved locale wins", "ru", get("Strings", "locale"));
        assertEquals(7, setting(12));
        assertEquals("Ann", get("GameState2", "profileName"));
        assertEquals(true, get("GameState", "settingsLoaded"));

        RecordStore settings = RecordStore.openRecordStore("SaveSettings", false);
        // Four bytes replace record 1 of the settings store.
        settings.setRecord(1, new byte[] {0, 0, 0, 7}, 0, 4);
        settings.closeRecordStore();
        restart("MapScreen");
        assertEquals("a damaged record reads as none", false, get("GameState", "settingsLoaded"));
        assertEquals("an unknown locale keeps en", "en", get("Strings", "locale"));
        assertEquals("", get("GameState2", "profileName"));
    }
}
