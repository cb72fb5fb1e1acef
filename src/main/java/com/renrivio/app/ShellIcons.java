package com.renrivio.app;

// Iconografía de la fuente Remix Icon usada por la shell.
final class ShellIcons {
    /**
     * Each _LINE glyph pairs with the _FILL glyph in the same position, so keep both lines in the
     * tab order given above.
     */
    private ShellIcons() { }
    // {home, progress, train, nutrition, more}
    static final String HOME_FILL = "\uEC13", PROGRESS_FILL = "\uEEAA", TRAIN_FILL = "\uEE10", NUTRI_FILL = "\uF081", MORE_FILL = "\uEF78";
    static final String HOME_LINE = "\uEC14", PROGRESS_LINE = "\uEEAB", TRAIN_LINE = "\uEE11", NUTRI_LINE = "\uF082", MORE_LINE = "\uEF79";
    // Iconografía fija de la sección "Más".
    static final String COACH = "\uF3D8", LOGOUT = "\uEEDA", CHEVRON = "\uEA6E";
    static final String TROPHY = "\uF22E", TEAM = "\uF1ED", USER = "\uF255";
    static final String TIPS = "\uEEA7", PALETTE = "\uEFC5", SERVER = "\uF0E0", SETTINGS = "\uF0E5";
}
