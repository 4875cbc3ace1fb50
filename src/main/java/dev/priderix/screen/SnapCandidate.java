package dev.priderix.screen;

/** Ein möglicher Magnetpunkt: Zielposition, Hilfslinie und Priorität (kleiner gewinnt). */
record SnapCandidate(int value, HudEditorScreen.Guide guide, int priority) {}
