/*
 * Checks `LauncherAccount.fromJson` on single entries of the launcher's account list: a
 * well-formed entry parses, and any one field with an unacceptable value makes the result empty.
 */
package dev.priderix.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** How an entry of the launcher's account list is read. */
class LauncherAccountTest {

    @Test
    void readsAnOfflineAccountWhoseUuidHasTheTopBitSet() {
        // The UUID comes as 32 hex digits without dashes and must read as the dashed 8-4-4-4-12
        // form. `userType` legacy becomes false and `active` "yes" becomes true in the expected
        // record.
        Optional<LauncherAccount> account = LauncherAccount.fromJson(JsonParser.parseString(
                "{\"id\":\"offline-1\",\"uuid\":\"f0000000000000008000000000000001\",\"name\":\"Dev\",\"userType\":\"legacy\",\"active\":\"yes\"}"));
        assertEquals(Optional.of(new LauncherAccount("offline-1",
                UUID.fromString("f0000000-0000-0000-8000-000000000001"), "Dev", false, true)), account);
    }

    @Test
    void dropsAnEntryWithAFieldThatDoesNotFit() {
        String good = "{\"id\":\"msa-1\",\"uuid\":\"0123456789abcdef0123456789abcdef\",\"name\":\"Alex\",\"userType\":\"msa\"}";
        assertTrue(LauncherAccount.fromJson(JsonParser.parseString(good)).isPresent());
        for (String[] bad : new String[][] {{"id", "mit leerzeichen"}, {"uuid", "0123456789abcdef-0123456789abcde"},
                {"name", "Name mit Leerzeichen"}, {"userType", "mojang"}}) {
            // Each case parses `good` afresh, so exactly one field differs; `addProperty` replaces
            // that field's value.
            JsonObject entry = JsonParser.parseString(good).getAsJsonObject();
            entry.addProperty(bad[0], bad[1]);
            // `bad[0]` as the message names the field whose case failed.
            assertEquals(Optional.empty(), LauncherAccount.fromJson(entry), bad[0]);
        }
    }
}
