/*
 * Maps each of nine screen reference points to a column and row from 0 to 2. It turns them into
 * pixel positions for a given screen size. It finds them again by config id, by grid cell, or by
 * nearness to an element's rectangle. The constants are declared row by row, so an anchor's place
 * in the values array is row * 3 + column, which of relies on.
 */
package dev.priderix.hud;

/**
 * Die neun Bezugspunkte des Bildschirms, an denen HUD-Elemente hängen: Ecken, Kantenmitten und
 * die Mitte. Ein Element speichert seinen Anker und den Abstand dazu, so bleibt es bei einer
 * anderen Fenstergröße an seiner Stelle. Reihenfolge zeilenweise von oben links nach unten rechts.
 */
public enum HudAnchor {
    TOP_LEFT("top_left", 0, 0),
    TOP_CENTER("top_center", 1, 0),
    TOP_RIGHT("top_right", 2, 0),
    MIDDLE_LEFT("middle_left", 0, 1),
    CENTER("center", 1, 1),
    MIDDLE_RIGHT("middle_right", 2, 1),
    BOTTOM_LEFT("bottom_left", 0, 2),
    BOTTOM_CENTER("bottom_center", 1, 2),
    BOTTOM_RIGHT("bottom_right", 2, 2);

    /**
     * A cached copy of values(), so lookups don't allocate a new array on each call; it is shared
     * and never written.
     */
    private static final HudAnchor[] VALUES = values();

    /** Stored in the config. */
    public final String id;
    /** 0 left, 1 centre, 2 right. */
    public final int column;
    /** 0 top, 1 middle, 2 bottom. */
    public final int row;

    HudAnchor(String id, int column, int row) {
        this.id = id;
        this.column = column;
        this.row = row;
    }

    /** X of the anchor point on a screen of the given width: 0, the middle or the right edge. */
    public int screenX(int screenWidth) {
        // Integer arithmetic: on a width of 321, column 1 gives 321 * 1 / 2 = 160 and column 2
        // gives 321.
        return screenWidth * column / 2;
    }

    public int screenY(int screenHeight) {
        return screenHeight * row / 2;
    }

    /** Share of a size that a column or row stands for: 0, 0.5 or 1; out-of-range values are clamped. */
    public static float fraction(int columnOrRow) {
        // Example: 1 gives 0.5, while -3 is clamped to 0 and 7 to 2, giving 0 and 1.
        return Math.clamp(columnOrRow, 0, 2) / 2f;
    }

    /** The anchor with this id, or null for null or an unknown id. */
    public static HudAnchor byId(String id) {
        if (id == null) return null;
        for (HudAnchor a : VALUES) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    public static HudAnchor of(int column, int row) {
        // Row-major index matching the declaration order. of(5, -1) clamps to column 2, row 0,
        // which is index 2, TOP_RIGHT.
        return VALUES[Math.clamp(row, 0, 2) * 3 + Math.clamp(column, 0, 2)];
    }

    /**
     * The anchor closest to an element at x/y with size w×h. Each anchor is compared with the
     * element's point at the same fractions, so an element in the top-left corner measures its
     * top-left, one at the bottom centre its bottom middle. Ties keep the earlier anchor.
     */
    public static HudAnchor nearest(int x, int y, int w, int h, int screenWidth, int screenHeight) {
        HudAnchor best = TOP_LEFT;
        double bestDistance = Double.MAX_VALUE;
        for (HudAnchor a : VALUES) {
            // Example on a 320×240 screen, element at x 300, y 10, size 20×10: for TOP_RIGHT dx =
            // 300 + 20 - 320 = 0 and dy = 10 + 0 - 0 = 10, distance 100. TOP_CENTER gives dx = 300
            // + 10 - 160 = 150, so TOP_RIGHT wins.
            double dx = x + fraction(a.column) * w - a.screenX(screenWidth);
            double dy = y + fraction(a.row) * h - a.screenY(screenHeight);
            // Squared distance is enough for comparing, so no square root is taken.
            double distance = dx * dx + dy * dy;
            // Strict less-than keeps the first anchor in declaration order on a tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = a;
            }
        }
        return best;
    }
}
