package dev.priderix.account;

import dev.priderix.loader.api.transform.ClassTransformer;
import dev.priderix.loader.api.transform.PatchException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * Bytecode-Patch für „Konto wechseln": entfernt {@code final} von den nicht-statischen Feldern in
 * {@code Minecraft}, die in {@link #FIELDS} stehen. Nur die Flags der Felder werden geändert, kein
 * Methoden-Bytecode. Fehlt eines der Felder, wirft der Patch gesammelt {@link PatchException}.
 */
public final class AccountPatches implements ClassTransformer, Opcodes {

    /**
     * This is the internal name with slashes, the form ASM class names use.
     */
    static final String MINECRAFT = "net/minecraft/client/Minecraft";
    /** Felder, die der Wechsel überschreibt. */
    static final List<String> FIELDS = List.of(
        "user", "userApiService", "userPropertiesFuture", "profileFuture", "profileKeyPairManager",
        "telemetryManager", "playerSocialManager", "remoteFriendListUpdateHandler", "realmsDataFetcher");

    @Override
    public Set<String> targets() {
        return Set.of(MINECRAFT);
    }

    @Override
    public void transform(String className, ClassNode node) {
        List<FieldNode> found = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String name : FIELDS) {
            // Static fields with a listed name are ignored, and only instance fields match.
            FieldNode field = node.fields.stream().filter(f -> f.name.equals(name) && (f.access & ACC_STATIC) == 0)
                .findFirst().orElse(null);
            if (field == null) {
                missing.add(name);
            } else {
                found.add(field);
            }
        }
        // Every name is checked before any flag changes, so the class is never half patched, and
        // the error lists all missing fields at once.
        if (!missing.isEmpty()) {
            throw new PatchException("Konto-Wechsel: Felder in Minecraft fehlen: " + String.join(", ", missing));
        }
        for (FieldNode field : found) {
            // Only the final bit is cleared. Visibility and other flags stay as they are.
            field.access &= ~ACC_FINAL;
        }
    }
}
