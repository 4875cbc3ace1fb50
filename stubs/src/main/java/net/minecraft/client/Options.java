// Stand-in for Minecraft's Options: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ParticleStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game settings and key bindings, kept in options.txt in the game directory. The key
 * mappings are the vanilla ones followed by those handed in (the ones mods registered).
 */
public class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger("Options");

    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new ToggleKeyMapping("key.sneak", 225, KeyMapping.Category.MOVEMENT,
        () -> this.toggleCrouch);
    public final KeyMapping keySprint = new ToggleKeyMapping("key.sprint", 224, KeyMapping.Category.MOVEMENT,
        () -> this.toggleSprint);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 8, KeyMapping.Category.INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 9, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 20, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 23, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 43, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyCommand = new KeyMapping("key.command", 56, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 59, KeyMapping.Category.MISC);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 62, KeyMapping.Category.MISC);
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", 68, KeyMapping.Category.MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    /** Every key mapping: vanilla first, then the registered ones. */
    public final List<KeyMapping> keyMappings;

    public boolean skipMultiplayerWarning;
    public boolean smoothCamera;
    public boolean toggleCrouch;
    public boolean toggleSprint;
    public String lastMpIp = "";

    private CameraType cameraType = CameraType.FIRST_PERSON;

    private final OptionInstance<Boolean> improvedTransparency =
        new OptionInstance<>("improvedTransparency", false, Boolean::valueOf);
    private final OptionInstance<CloudStatus> cloudStatus =
        new OptionInstance<>("renderClouds", CloudStatus.FANCY, CloudStatus::valueOf);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("entityShadows", true, Boolean::valueOf);
    private final OptionInstance<ParticleStatus> particles =
        new OptionInstance<>("particles", ParticleStatus.ALL, ParticleStatus::valueOf);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("biomeBlendRadius", 2, Integer::valueOf);
    private final OptionInstance<Integer> weatherRadius = new OptionInstance<>("weatherRadius", 10, Integer::valueOf);
    private final OptionInstance<Double> chunkSectionFadeInTime =
        new OptionInstance<>("chunkSectionFadeInTime", 0.75, Double::valueOf);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("enableVsync", true, Boolean::valueOf);
    private final OptionInstance<Boolean> fullscreen;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12, Integer::valueOf);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120, Integer::valueOf);
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70, Integer::valueOf);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("guiScale", 2, Integer::valueOf);
    private final OptionInstance<Boolean> hideServerAddress = new OptionInstance<>("hideServerAddress", false, Boolean::valueOf);
    private final List<OptionInstance<?>> instances;

    private final Path optionsFile;

    public Options(Minecraft minecraft, Path gameDirectory, List<KeyMapping> registeredKeys) {
        this.optionsFile = gameDirectory == null ? null : gameDirectory.resolve("options.txt");
        this.fullscreen = new OptionInstance<>("fullscreen", false, Boolean::valueOf, value -> {
            if (minecraft != null && minecraft.getWindow() != null) {
                minecraft.getWindow().setFullscreen(value);
            }
        });
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 30 + i, KeyMapping.Category.INVENTORY);
        }
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
            keyShift, keySprint, keyDrop, keyInventory, keyChat, keyPlayerList, keyPickItem, keyCommand, keyScreenshot,
            keyTogglePerspective, keyFullscreen, keySwapOffhand));
        Collections.addAll(all, keyHotbarSlots);
        if (registeredKeys != null) {
            for (KeyMapping key : registeredKeys) {
                if (!all.contains(key)) {
                    all.add(key);
                }
            }
        }
        this.keyMappings = Collections.unmodifiableList(all);
        this.instances = List.of(improvedTransparency, cloudStatus, entityShadows, particles, biomeBlendRadius,
            weatherRadius, chunkSectionFadeInTime, enableVsync, fullscreen, renderDistance, framerateLimit, fov,
            guiScale, hideServerAddress);
        load();
    }

    // ---- settings ------------------------------------------------------------------------------

    public OptionInstance<Boolean> improvedTransparency() {
        return improvedTransparency;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Boolean> entityShadows() {
        return entityShadows;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Integer> biomeBlendRadius() {
        return biomeBlendRadius;
    }

    public OptionInstance<Integer> weatherRadius() {
        return weatherRadius;
    }

    public OptionInstance<Double> chunkSectionFadeInTime() {
        return chunkSectionFadeInTime;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> hideServerAddress() {
        return hideServerAddress;
    }

    /** Whether the network code may use the platform's native transport. */
    public boolean useNativeTransport() {
        // Always false in this stub; Minecraft's Options returns its useNativeTransport setting,
        // which is on by default.
        return false;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    // ---- options.txt ---------------------------------------------------------------------------

    /** Reads options.txt, if there is one; unknown or broken lines are skipped. */
    public void load() {
        if (optionsFile == null || !Files.isRegularFile(optionsFile)) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    values.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to load options", e);
            return;
        }
        // Values are applied as read, with no format-version upgrade, and save writes no version
        // line; Minecraft's Options records a version and upgrades older files when it loads them.
        for (OptionInstance<?> instance : instances) {
            String value = values.get(instance.key());
            if (value != null) {
                instance.deserialize(value);
            }
        }
        skipMultiplayerWarning = Boolean.parseBoolean(values.getOrDefault("skipMultiplayerWarning", "false"));
        toggleCrouch = Boolean.parseBoolean(values.getOrDefault("toggleCrouch", "false"));
        toggleSprint = Boolean.parseBoolean(values.getOrDefault("toggleSprint", "false"));
        lastMpIp = values.getOrDefault("lastServer", "");
        String perspective = values.get("perspective");
        if (perspective != null) {
            try {
                cameraType = CameraType.values()[Integer.parseInt(perspective)];
            } catch (RuntimeException ignored) {
                // keep first person
            }
        }
        for (KeyMapping key : keyMappings) {
            String saved = values.get("key_" + key.getName());
            if (saved != null) {
                try {
                    key.setKey(InputConstants.getKey(saved));
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Unknown key {} for {}", saved, key.getName());
                }
            }
        }
        KeyMapping.resetMapping();
    }

    /** Writes options.txt. */
    public void save() {
        if (optionsFile == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (OptionInstance<?> instance : instances) {
            lines.add(instance.key() + ":" + instance.serialize());
        }
        lines.add("skipMultiplayerWarning:" + skipMultiplayerWarning);
        lines.add("toggleCrouch:" + toggleCrouch);
        lines.add("toggleSprint:" + toggleSprint);
        lines.add("lastServer:" + lastMpIp);
        lines.add("perspective:" + cameraType.ordinal());
        for (KeyMapping key : keyMappings) {
            lines.add("key_" + key.getName() + ":" + key.saveString());
        }
        try {
            Files.createDirectories(optionsFile.getParent());
            Files.write(optionsFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save options", e);
        }
    }
}
