package dev.priderix.addon;

import com.mojang.blaze3d.platform.NativeImage;

import dev.priderix.PrideRix;
import dev.priderix.api.HudImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Bilder für Addons: je {@link HudImage} eine eigene {@link DynamicTexture}.
 *
 * <p>Höchstens {@link #MAX_SIZE} Pixel je Seite und {@link #MAX_PER_ADDON} offene Bilder je Addon.
 * Nicht mehr gebrauchte Bilder gibt das Addon mit {@code close()} frei; beim Entladen des Addons
 * werden alle seine Bilder freigegeben.
 */
public final class AddonImages {

    /** Größte Seite eines Bildes in Pixeln. */
    public static final int MAX_SIZE = 512;

    /** Offene Bilder gleichzeitig je Addon. */
    private static final int MAX_PER_ADDON = 16;

    /** Addon-Id → dessen Bilder, für das Aufräumen beim Entladen. */
    private static final Map<String, List<Image>> BY_ADDON = new HashMap<>();

    /**
     * Shared by all addons and never reset, so each texture id is unique, even after earlier
     * images were released.
     */
    private static int counter;

    private AddonImages() {
    }

    /** Erzeugt ein Bild der angegebenen Größe für ein Addon; nur im Haupt-Thread. */
    static HudImage create(LoadedAddon owner, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        // The counter and BY_ADDON have no locking; creation is limited to the main thread.
        if (!mc.isSameThread()) {
            throw new IllegalStateException("createImage() nur im Haupt-Thread aufrufen");
        }
        // Both sides 1 to 512, so at most 512 × 512 = 262144 pixels and width * height cannot
        // overflow.
        if (width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE) {
            throw new IllegalArgumentException("Bildgröße: 1 bis " + MAX_SIZE + " Pixel je Seite");
        }
        List<Image> own = BY_ADDON.computeIfAbsent(owner.id(), k -> new ArrayList<>());
        // Closed images are pruned first, so only open ones count toward the limit of 16.
        own.removeIf(image -> image.closed);
        if (own.size() >= MAX_PER_ADDON) {
            throw new IllegalStateException("Höchstens " + MAX_PER_ADDON
                + " Bilder je Addon – nicht mehr gebrauchte mit close() freigeben");
        }

        // Die Addon-Id im Pfad hält die Texturen verschiedener Addons auseinander.
        String tag = owner.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        // For example id "My Addon" gives tag "my_addon" and, as the third image created overall,
        // the path "addon_image/my_addon_3".
        Identifier id = PrideRix.id("addon_image/" + tag + "_" + (++counter));
        DynamicTexture texture = new DynamicTexture(() -> id.toString(), width, height, true);
        mc.getTextureManager().register(id, texture);

        Image image = new Image(id, texture, width, height);
        own.add(image);
        return image;
    }

    /** Gibt alle Bilder eines Addons frei, im Haupt-Thread. */
    static void release(LoadedAddon addon) {
        // The entry leaves the map at once; closing the textures may run later on the main thread.
        List<Image> own = BY_ADDON.remove(addon.id());
        if (own == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Runnable run = () -> own.forEach(Image::close);
        if (mc.isSameThread()) {
            run.run();
        } else {
            mc.execute(run);
        }
    }

    /** Wie viele Bilder ein Addon noch offen hält. */
    public static int open(String addonId) {
        List<Image> own = BY_ADDON.get(addonId);
        return own == null ? 0 : (int) own.stream().filter(image -> !image.closed).count();
    }

    /** Ein Bild eines Addons, gestützt auf eine {@link DynamicTexture} der Engine. */
    public static final class Image implements HudImage {

        private final Identifier id;
        private final DynamicTexture texture;
        private final int width;
        private final int height;
        /**
         * Starts dirty so the first prepare() uploads the texture.
         */
        private boolean dirty = true;
        private boolean closed;
        /** Wie oft Pixel hochgeladen wurden. */
        private int uploads;

        private Image(Identifier id, DynamicTexture texture, int width, int height) {
            this.id = id;
            this.texture = texture;
            this.width = width;
            this.height = height;
        }

        @Override
        public int width() {
            return width;
        }

        @Override
        public int height() {
            return height;
        }

        @Override
        public void setPixels(int[] argb) {
            Objects.requireNonNull(argb, "argb");
            // Checked before closed, so a short array throws even on a closed image; longer arrays
            // are allowed and the extra entries ignored.
            if (argb.length < width * height) {
                throw new IllegalArgumentException("argb braucht " + (width * height) + " Einträge");
            }
            if (closed) {
                return;
            }
            NativeImage native_ = texture.getPixels();
            if (native_ == null) {
                return;
            }
            // Row-major: index = y * width + x, e.g. width 4 puts pixel (1, 2) at index 9.
            int i = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    native_.setPixel(x, y, argb[i++]);
                }
            }
            dirty = true;
        }

        @Override
        public void setPixel(int x, int y, int argb) {
            // Out-of-range coordinates and closed images are ignored without an error.
            if (closed || x < 0 || y < 0 || x >= width || y >= height) {
                return;
            }
            NativeImage native_ = texture.getPixels();
            if (native_ == null) {
                return;
            }
            native_.setPixel(x, y, argb);
            dirty = true;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Set before releasing, so a second close() does nothing.
            closed = true;
            Minecraft.getInstance().getTextureManager().release(id);
        }

        /** Zum Zeichnen: lädt veränderte Pixel in die Textur hoch. Gibt die Id zurück oder {@code null}, wenn geschlossen. */
        public Identifier prepare() {
            if (closed) {
                return null;
            }
            // Uploads only when pixels changed since the last prepare(); each upload is counted.
            if (dirty) {
                texture.upload();
                dirty = false;
                uploads++;
            }
            return id;
        }

        /** Wie oft Pixel in die Textur hochgeladen wurden. */
        public int uploads() {
            return uploads;
        }
    }
}
