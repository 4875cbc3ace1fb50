// Stand-in for Minecraft's ActiveTextCollector: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;

/** Receives the lines of text a component lays out (used for click/hover hit tests). */
public interface ActiveTextCollector {
    Parameters defaultParameters();

    void defaultParameters(Parameters parameters);

    void accept(TextAlignment alignment, int x, int y, Parameters parameters, FormattedCharSequence text);

    void acceptScrolling(Component text, int centerX, int left, int right, int top, int bottom,
                         Parameters parameters);

    /** The transform the text is laid out under. */
    record Parameters(Matrix3x2f pose) {
    }
}
