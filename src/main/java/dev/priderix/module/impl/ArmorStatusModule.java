/*
 * Draws a HUD panel of the player's held items and worn armor and returns its packed size. draw
 * collects stacks, or demo stacks while previewing with none equipped, reads the layout, text and
 * bars options, then lays out either horizontal cells or vertical rows with a shared text and bar
 * column. label, fraction and color feed both layouts, and details becomes the hover text of each
 * item's hotspot. styleOptions and settings both expose the keys "layout", "text" and "bars", so
 * either view edits the same stored value.
 */
package dev.priderix.module.impl;

import dev.priderix.hud.HudStyles;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Items und Rüstung mit Haltbarkeit: die vier Rüstungsteile und die Items in der Hand als Icon, optional
 * mit Haltbarkeitsbalken (grün → gelb → rot) unter bzw. neben dem Item. Als Lesefläche (Option) zeigt es
 * die Haltbarkeit in absoluten Punkten oder Prozent, bei stapelbaren Items die Anzahl. Hover zeigt Name,
 * Haltbarkeit und Verzauberungen.
 */
public class ArmorStatusModule extends HudModule {
    private static final int ICON = 16;
    /**
     * A row is the 16px icon plus a 2px gap; the vertical height later subtracts 2 so there is no
     * gap after the last row.
     */
    private static final int ROW = 18;

    /** Rüstungsslots in der Reihenfolge von oben nach unten. */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static final List<String> LAYOUTS = List.of("Untereinander", "Nebeneinander");
    private static final List<String> TEXTS = List.of("Zahl", "Prozent", "Aus");

    public ArmorStatusModule() {
        super("armor", "Rüstung", "Rüstung und Items mit Haltbarkeit", false, 9999, 9999);
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        List<ItemStack> stacks = stacks(mc.player);
        // The demo only fills in when nothing is equipped, so real items still show while editing.
        if (stacks.isEmpty() && isPreviewing()) stacks = preview();
        // Returning before background means an empty panel draws nothing at all.
        if (stacks.isEmpty()) return HudModule.size(0, 0);
        HudStyles.Resolved s = HudStyles.current();
        // Layout index 1 is the side-by-side entry of LAYOUTS; text uses the TEXTS order, so 0 is
        // points, 1 percent and 2 off.
        boolean horizontal = (int) option("layout", 0.0) == 1;
        int text = (int) option("text", 0.0);
        boolean bars = option("bars", true);
        int width;
        int height;
        if (horizontal) {
            int cell = 20;
            // Each cell holds a 4px gap; with text on it widens to fit the widest label, e.g. a
            // 22px label gives max(20, 26) = 26.
            if (text != 2) cell = Math.max(cell, widest(stacks, text) + 4);
            // The trailing gap of the last cell is dropped: three cells of 20 give 60 - 4 = 56
            // plus padding.
            width = s.padLeft + stacks.size() * cell - 4 + s.padRight;
            // 3px is reserved for the bar strip and 10px for the label line, only when each is
            // enabled.
            height = s.padY * 2 + ICON + (bars ? 3 : 0) + (text != 2 ? 10 : 0);
            background(g, x, y, width, height);
            int cx = x + s.padLeft;
            for (ItemStack stack : stacks) {
                // Centers the icon in the cell minus its gap: offset 0 for a 20px cell, 3 for a
                // 26px cell.
                int iconX = cx + (cell - 4 - ICON) / 2;
                g.item(stack, iconX, y + s.padY);
                int below = y + s.padY + ICON;
                if (bars && durable(stack)) HudStyles.bar(g, iconX + 1, below + 0.5f, ICON - 2, 1.5f,
                        fraction(stack), color(stack));
                String label = label(stack, text);
                if (label != null) {
                    int lw = HudStyles.width(label, false);
                    // The label drops by 4 when bars are on at all, not only for durable items, so
                    // labels in all cells line up.
                    HudStyles.text(g, label, cx + (cell - 4 - lw) / 2, below + (bars ? 4 : 2), color(stack), false);
                }
                // Hotspot coordinates are relative to the panel origin and cover the whole cell,
                // starting 2px left of it.
                hotspot("item:" + stacks.indexOf(stack), cx - 2 - x, s.padY - 1, cell, height - s.padY * 2 + 2,
                        details(stack));
                cx += cell;
            }
        } else {
            int textW = text != 2 ? widest(stacks, text) : 0;
            // With bars on the column is at least 22px wide, so bars still have length when no
            // text is shown.
            int column = Math.max(textW, bars ? 22 : 0);
            width = s.padLeft + ICON + (column > 0 ? 4 + column : 0) + s.padRight;
            // Six items give 6 * 18 - 2 = 106 plus vertical padding.
            height = s.padY * 2 + stacks.size() * ROW - 2;
            background(g, x, y, width, height);
            // Alignment index 2 mirrors each row: icon at the right edge, column to its left,
            // labels right-aligned in the column.
            boolean mirror = s.alignIndex() == 2;
            int rowY = y + s.padY;
            for (ItemStack stack : stacks) {
                int iconX = mirror ? x + width - s.padRight - ICON : x + s.padLeft;
                int columnX = mirror ? iconX - 4 - column : iconX + ICON + 4;
                g.item(stack, iconX, rowY);
                String label = label(stack, text);
                boolean bar = bars && durable(stack);
                if (label != null) {
                    int lw = HudStyles.width(label, false);
                    int lx = mirror ? columnX + column - lw : columnX;
                    // Labels sit higher when a bar follows below them and lower when they stand
                    // alone.
                    HudStyles.text(g, label, lx, rowY + (bar ? 2 : 4), color(stack), false);
                }
                // The bar goes under the label at 12px, or at 7px when there is no label.
                if (bar) HudStyles.bar(g, columnX, rowY + (label != null ? 12 : 7), column, 2f, fraction(stack),
                        color(stack));
                hotspot("item:" + stacks.indexOf(stack), s.padLeft - 2, rowY - y - 1,
                        width - s.padLeft - s.padRight + 4, ROW, details(stack));
                rowY += ROW;
            }
        }
        return HudModule.size(width, height);
    }

    /** Angezeigte Items gemäss Optionen: erst die Hände (Haupt-, Zweithand), dann Helm bis Stiefel. */
    private List<ItemStack> stacks(Player player) {
        List<ItemStack> stacks = new ArrayList<>();
        // No player gives an empty list, which lets draw fall back to the demo.
        if (player == null) return stacks;
        if (option("hands", true)) {
            add(stacks, player.getItemBySlot(EquipmentSlot.MAINHAND));
            add(stacks, player.getItemBySlot(EquipmentSlot.OFFHAND));
        }
        if (option("armor", true)) {
            for (EquipmentSlot slot : ARMOR) add(stacks, player.getItemBySlot(slot));
        }
        return stacks;
    }

    private static void add(List<ItemStack> stacks, ItemStack stack) {
        // Empty slots are skipped so they take no cell or row.
        if (stack != null && !stack.isEmpty()) stacks.add(stack);
    }

    /** Demo fürs HUD-Bearbeiten, ohne Rüstung anziehen zu müssen. */
    private static List<ItemStack> preview() {
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // Damaged demo stacks make the preview show partial bars in different colors.
        sword.setDamageValue(900);
        ItemStack chest = new ItemStack(Items.DIAMOND_CHESTPLATE);
        chest.setDamageValue(420);
        return List.of(sword, new ItemStack(Items.DIAMOND_HELMET), chest,
                new ItemStack(Items.DIAMOND_LEGGINGS), new ItemStack(Items.DIAMOND_BOOTS));
    }

    /** Ein Item mit Haltbarkeit (Waffen, Werkzeug, Rüstung, Shield). */
    private static boolean durable(ItemStack stack) {
        // Requiring a positive maximum keeps the divisions in fraction, label and details away
        // from zero.
        return stack.isDamageableItem() && stack.getMaxDamage() > 0;
    }

    /** Haltbarkeitsanteil 0..1 (1 = unbeschädigt). */
    private static float fraction(ItemStack stack) {
        // Maximum 100 with damage 25 gives 1 - 0.25 = 0.75.
        return 1f - stack.getDamageValue() / (float) stack.getMaxDamage();
    }

    /** Breiteste Lesefläche über alle Items (gemeinsame Spalte ⇒ bündige Balken/Kästchen). */
    private int widest(List<ItemStack> stacks, int text) {
        int max = 0;
        for (ItemStack stack : stacks) {
            String label = label(stack, text);
            if (label != null) max = Math.max(max, HudStyles.width(label, false));
        }
        return max;
    }

    /** Lesefläche eines Items: Haltbarkeit (Punkte/Prozent), bei stapelbaren Anzahl, sonst nichts. */
    public static String label(ItemStack stack, int text) {
        // Text index 2 turns labels off, which is why callers check for null.
        if (text == 2) return null;
        if (durable(stack)) {
            int left = stack.getMaxDamage() - stack.getDamageValue();
            // Percent is rounded: 390 left of 1561 gives round(24.98) = "25 %".
            return text == 1
                    ? java.lang.Math.round(100f * left / stack.getMaxDamage()) + " %"
                    : Integer.toString(left);
        }
        // Single non-durable items get no label; a stack of 64 shows "64".
        return stack.getCount() > 1 ? Integer.toString(stack.getCount()) : null;
    }

    /** Tooltip beim Hover: Name, Haltbarkeit, Anzahl und die ersten Verzauberungen. */
    private static List<String> details(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        lines.add(stack.getHoverName().getString());
        if (durable(stack)) {
            int left = stack.getMaxDamage() - stack.getDamageValue();
            lines.add("Haltbarkeit " + left + " / " + stack.getMaxDamage() + " ("
                    + java.lang.Math.round(100f * left / stack.getMaxDamage()) + " %)");
        } else if (stack.getCount() > 1) {
            lines.add(stack.getCount() + " Stück");
        }
        int shown = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            // The counter increments before the check, so five enchantments are listed and a sixth
            // is replaced by "…".
            if (shown++ >= 5) {
                lines.add("…");
                break;
            }
            lines.add(Enchantment.getFullname(entry.getKey(), entry.getIntValue()).getString());
        }
        return lines;
    }

    /** Bar-/Kästchenfarbe: grün über halb voll, gelb bis ein Viertel, darunter rot. */
    static int color(ItemStack stack) {
        // Non-durable items use the style's text color, so stack counts read like normal text.
        if (!durable(stack)) return HudStyles.current().textColor();
        float left = fraction(stack);
        // Thresholds are strict: exactly 0.5 is yellow and exactly 0.25 is red.
        if (left > 0.5f) return 0xFF86EFAC;
        if (left > 0.25f) return 0xFFFDE68A;
        return 0xFFFCA5A5;
    }

    @Override
    public List<Setting> styleOptions() {
        List<Setting> options = super.styleOptions();
        options.add(choice("layout", "Anordnung", "", LAYOUTS, 0));
        options.add(choice("text", "Haltbarkeit", "", TEXTS, 0));
        options.add(toggle("bars", "Balken", "", true));
        return options;
    }

    @Override
    public List<Setting> settings() {
        List<Setting> settings = super.settings();
        // Inserted at indices 0 to 4 so these settings come first, in this order, before the
        // inherited ones.
        settings.add(0, toggle("armor", "Rüstung", "Helm, Brustpanzer, Hose und Stiefel", true));
        settings.add(1, toggle("hands", "Items in der Hand", "Haupt- und Zweithand", true));
        settings.add(2, choice("text", "Haltbarkeit", "Als Zahl, in Prozent oder gar nicht", TEXTS, 0));
        settings.add(3, toggle("bars", "Haltbarkeitsbalken", "Balken unter bzw. neben dem Item, grün bis rot", true));
        settings.add(4, choice("layout", "Anordnung", "", LAYOUTS, 0));
        return settings;
    }
}
