/*
 * Holds shared colour and spacing constants for the client GUI. The class cannot be instantiated
 * and only exposes static final values.
 */
package net.bravirix.tstar.client.gui;

public final class TSTheme {
    private TSTheme() {}

    /**
     * Colours are packed ARGB with alpha in the top byte. For example, 0xB0 in SIDEBAR_OUTER makes
     * it partly transparent, while 0xFF is opaque.
     */
    public static final int BG_TOP = 0xFF0F1620;
    public static final int BG_BOTTOM = 0xFF080C12;
    public static final int BG_VIGNETTE = 0x55000000;

    public static final int SIDEBAR_OUTER = 0xB00A0D12;
    public static final int SIDEBAR_INNER = 0x900F1520;
    public static final int SIDEBAR_BORDER = 0xFF28303A;

    public static final int FOOTER_TOP = 0xA01B2230;
    public static final int FOOTER_BOTTOM = 0xD00E121A;
    public static final int FOOTER_BORDER = 0xFF29303A;

    public static final int CARD_BG_TOP = 0xEE1A2330;
    public static final int CARD_BG_BOTTOM = 0xEE121922;
    public static final int CARD_BORDER = 0xFF344151;
    public static final int CARD_INNER_HIGHLIGHT = 0x22FFFFFF;

    public static final int ACCENT_PRIMARY = 0xFF00B090;
    public static final int ACCENT_SECONDARY = 0xFF5E35B1;
    public static final int ACCENT_SUCCESS = 0xFF43A047;
    public static final int ACCENT_DANGER = 0xFFE53935;
    public static final int ACCENT_INFO = 0xFF1E88E5;

    public static final int TEXT_PRIMARY = 0xFFE7EEF7;
    public static final int TEXT_SECONDARY = 0xFFAFBDC9;
    public static final int TEXT_MUTED = 0xFF7E8C97;

    /**
     * HOVER_OVERLAY has the same value as CARD_INNER_HIGHLIGHT: a faint white at alpha 0x22.
     */
    public static final int HOVER_OVERLAY = 0x22FFFFFF;

    public static final int SHADOW_SOFT = 0x33000000;
    public static final int SHADOW_MEDIUM = 0x44000000;

    /**
     * Spacing steps are plain integer sizes, increasing from 4 to 28.
     */
    public static final int SPACE_XS = 4;
    public static final int SPACE_SM = 8;
    public static final int SPACE_MD = 12;
    public static final int SPACE_LG = 20;
    public static final int SPACE_XL = 28;
}
