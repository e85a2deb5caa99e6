/*
 * Builds a tabbed in-game control panel for the bot system. A sidebar picks one of eight tabs, and
 * every open, tab switch, filter edit or scroll step runs init, which clears all widgets and
 * layout lists and rebuilds only the current tab from static fields, so values survive rebuilds
 * and reopenings. Buttons, sliders and edit boxes write straight into those statics; effects on
 * the game come from slash commands sent through runCmd, some at once and most in one batch from
 * applyAll. A baseline snapshot compared with fresh snapshots drives the unsaved count, the Apply
 * All button and highlighted labels. Four tabs scroll by shifting their rows at build time, and
 * rendering splits drawing into a fixed layer and a clipped scrolled layer.
 */
package net.bravirix.tstar.client.gui;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import javax.swing.JFileChooser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.bravirix.tstar.TerminatorStarMod;
import net.bravirix.tstar.api.Terminator;
import net.bravirix.tstar.bot.Bot;
import net.bravirix.tstar.bot.BotGroup;
import net.bravirix.tstar.bot.BotManagerImpl;
import net.bravirix.tstar.bot.BotProgression;
import net.bravirix.tstar.bot.BotRole;
import net.bravirix.tstar.client.voice.AudioDeviceInfo;
import net.bravirix.tstar.client.voice.AudioDeviceRegistry;
import net.bravirix.tstar.client.voice.ClientVoiceRecorder;
import net.bravirix.tstar.client.voice.UploadedClipImporter;
import net.bravirix.tstar.client.voice.VoicePreviewPlayer;
import net.bravirix.tstar.voice.VoiceAudioIO;
import net.bravirix.tstar.voice.VoiceSourceMode;
import net.bravirix.tstar.voice.VoiceStoragePaths;
import org.lwjgl.glfw.GLFW;

/**
 * Nearly every setting is a static field, so it outlives this screen object and reappears the next
 * time the panel opens. Instance fields hold only what one build produces: widget references,
 * layout rectangles, label lists, scroll geometry, the dirty-tracking baseline and per-tab filter
 * text. Any method that changes visible layout must end in init or init(width, height), because
 * nothing is repositioned in place; the whole tab is rebuilt from the statics.
 */
public class BotManagerScreen extends Screen {

    // ── Layout ────────────────────────────────────────────────────────────────
    private final int sidebarW = 140;
    /**
     * Both are set at the start of init: contentX is the sidebar width, and contentW is the rest
     * of the window but never under 300, so on a very narrow window the content can reach past the
     * right edge.
     */
    private int contentX, contentW;

    // ── Tabs ──────────────────────────────────────────────────────────────────
    private enum Tab { SPAWNER, MANAGE, SETTINGS, ASTAR, GAMEPLAY, VOCALS, VOICE_MANAGEMENT, ADVANCED }
    /**
     * Static, so closing and reopening the panel lands on the tab that was last open; switchTab is
     * the only place that changes it.
     */
    private static Tab currentTab = Tab.SPAWNER;

    // ── Persisted inputs (survive tab switches) ───────────────────────────────
    private static String spawnerNames  = "Terminator";
    /**
     * These strings mirror edit box text between rebuilds. saveInputStates copies box values into
     * them before widgets are cleared, and the next build seeds the new boxes from them; spawnBots
     * and applyAll read them after saving.
     */
    private static String spawnerAmount = "1";
    private static String manageItem    = "minecraft:diamond_sword";
    private static String minNether     = "30";
    private static String maxNether     = "60";
    private static String astarNodes    = "2500";
    private static String aStarGreediness = "1.2";

    /**
     * Each reference stays null until its row is first built, and addRowInput leaves name and
     * amount null when the filter hides them. After a tab switch the field still points at the
     * last box built, so saveInputStates and currentFieldValue keep reading that box's final text.
     */
    private EditBox nameInput, amountInput, itemInput, minNetherInput, maxNetherInput, astarNodeInput, aStarGreedInput;

    // ── Difficulty & phase ────────────────────────────────────────────────────
    private static int selectedDiff = 0;
    /**
     * Full keys are sent unchanged in spawn commands; the button shows each one with the
     * "difficulty." prefix removed. selectedDiff indexes this array and wraps with modulo its
     * length.
     */
    private static final String[] DIFFS = {
        "difficulty.easy", "difficulty.medium", "difficulty.hard", "difficulty.terminator"
    };
    /**
     * Starting phase for new bots, kept in 1..10 by the phase slider; spawnBots sends it as the
     * second-to-last command argument.
     */
    private static int spawnerPhase = 1;
    private static boolean spawnerPhaseProgression = true;  // If false, spawned bots stay at the starting phase
    private static int spawnerAggression = 0;  // Default 0 (no aggression at spawn)
    // Color gradient for aggression (0=green, 9-10=red)
    private static final int[] AGGRESSION_COLORS = {
        0xFF1B5E20, // 0 - Green (calm)
        0xFF43A047, // 1
        0xFF7CB342, // 2
        0xFFC0CA33, // 3
        0xFFFDD835, // 4 - Yellow
        0xFFFFB300, // 5
        0xFFFB8C00, // 6 - Orange
        0xFFF4511E, // 7
        0xFFE53935, // 8
        0xFFC62828  // 9 - Red
    };

    /**
     * Picks the accent for an aggression level. Zero or less gives entry 0; anything else is
     * clamped into 0..9, so 10 gives entry 9 and 4 gives entry 4.
     */
    private static int getAggressionColor(int value) {
        if (value <= 0) return AGGRESSION_COLORS[0];
        // Values above 9 use the last (red) entry
        int idx = Math.max(0, Math.min(9, value));
        return AGGRESSION_COLORS[idx];
    }

    /**
     * Builds the aggression slider text. For 5 it returns "Bot Aggression: 5/10 [High Pressure]";
     * a value outside 0..10 still prints its raw number but uses the default description.
     */
    private static String getAggressionLabel(int value) {
        // Behavior descriptions for each level
        String desc = switch(value) {
            case 0 -> "Default Behavior";
            case 1 -> "Slightly Aggressive";
            case 2 -> "Aggressive";
            case 3 -> "Pressure";
            case 4 -> "Combat Focused";
            case 5 -> "High Pressure";
            case 6 -> "Very Aggressive";
            case 7 -> "Relentless";
            case 8 -> "Extreme";
            case 9 -> "Insane";
            case 10 -> "Maximum Aggression";
            default -> "Default Behavior";
        };
        return "Bot Aggression: " + value + "/10 [" + desc + "]";
    }
    
    // ── Spawn mode & position ─────────────────────────────────────────────────
    private static int spawnModeIdx = 1;  // 0 = Normal, 1 = Manhunt (default to Manhunt)
    /**
     * spawnModeIdx cycles through these two names; spawnBots upper-cases the chosen one, giving
     * "NORMAL" or "MANHUNT", and sends it as the spawn mode before any bot is created.
     */
    private static final String[] SPAWN_MODES = { "Normal", "Manhunt" };
    /**
     * When true and all three coordinate strings are non-empty, spawnBots switches from the create
     * command to the spawn command that carries X, Y and Z.
     */
    private static boolean useCustomPos = false;
    private EditBox xInput, yInput, zInput;
    /**
     * Coordinates are kept as raw text and passed into the command without parsing; an empty
     * string means the coordinate is not set, which makes spawnBots fall back to spawning at the
     * player.
     */
    private static String spawnX = "";
    private static String spawnY = "";
    private static String spawnZ = "";

    // ── Armor tier ────────────────────────────────────────────────────────────
    private static int selectedArmor = 1;  // Default to Iron armor
    /**
     * selectedArmor cycles through these names; the Equip button lower-cases the current one into
     * the armor command, such as "bot armor diamond".
     */
    private static final String[] ARMORS = { "Leather", "Iron", "Diamond", "Netherite" };

    // ── Pathfinder modes ──────────────────────────────────────────────────────
    private static int pathModeIdx = 0;
    /**
     * PATH_MODES, PATH_MODE_CMDS and PATH_MODE_TOOLTIPS are parallel arrays indexed by
     * pathModeIdx, so they must keep the same length and order; the label shown at index 1 is sent
     * as "DIJKSTRA".
     */
    private static final String[] PATH_MODES = { "A*", "Dijkstra", "Dumb*" };
    private static final String[] PATH_MODE_CMDS = { "ASTAR", "DIJKSTRA", "DUMB" };
    private static final String[] PATH_MODE_TOOLTIPS = {
        "A*: Classic per-bot search. Best for < 10 bots.",
        "Dijkstra: Shared flow field for 50 bots. O(1)/tick per bot.",
        "Dumb*: Straight-line only. Zero CPU cost."
    };

    // ── Gameplay settings ─────────────────────────────────────────────────────
    private static boolean mobTarget      = false;
    private static boolean allowRespawn   = true;
    private static boolean persistentBots = true;
    private static boolean debugAstar     = false;
    private static int smoothnessIdx      = 0;
    /**
     * smoothnessIdx indexes this table, and the chosen number itself is sent as the smoothness
     * setting, so index 2 sends 50.
     */
    private static final int[] SMOOTH_VALS = { 0, 25, 50, 100 };
    private static boolean astarDynamic   = true;
    private static boolean astarFallback  = true;
    private static boolean astarAsync     = true;
    /**
     * Bar count for every spectrum array built or reset in this class; the widget titles show 384
     * / 48, which is 8, as the precision factor.
     */
    private static final int SPECTRUM_PRECISION_BARS = 384;
    private static double voiceMinCropSeconds = 1.0D;
    private static double voiceMaxCropSeconds = 4.0D;
    /**
     * Stored as a percent for the slider but sent as a fraction: pushVocalSettingsToServer divides
     * by 100, so the default 40 goes out as 0.4.
     */
    private static double voiceVolumePercent = 40.0D;
    private static double phaseMultiplier   = 1.0D;
    
    // Weapon and mount toggles
    private static boolean allowTrident     = true;
    private static boolean allowCrossbow    = true;
    private static boolean allowHorse       = true;
    private static boolean allowBoat        = true;

    private static double  botHealth          = 20.0D;
    private static boolean botInvincible      = false;
    private static boolean allowRedistribution = true;
    private static double  redistDistance     = 200.0D;
    private static int targetModeIdx = 1;
    /**
     * TARGET_MODE_LABELS and TARGET_MODE_CMDS are parallel and both indexed by targetModeIdx; the
     * label shown is never sent, only the matching command word.
     */
    private static final String[] TARGET_MODE_LABELS = { "Closest Player", "Equal Split", "Farthest Player" };
    private static final String[] TARGET_MODE_CMDS   = { "closest", "equal", "farthest" };
    private static double projAccuracy        = 1.0D;
    private static boolean allowPearl         = true;
    private static double pearlCooldownMult   = 1.0D;
    private static boolean botUseElytra       = false;
    private static boolean allowTowering      = true;
    private static double targetPriority   = 2.0D;
    private static double humanizeMult     = 0.0D;   // 0.0 = robotic, 1.0 = full
    private static double meleeMissChance  = 0.12D;
    private static double meleeDelayJitter = 4.0D;   // ticks
    private static double meleeRangeJitter = 0.35D;  // blocks
    private static double meleeAimOffset   = 0.25D;  // blocks
    private static boolean autoEat         = true;
    private static boolean voicePersonaEnabled = true;
    private static int voiceSourceModeIdx = 0;
    /**
     * voiceSourceModeIdx indexes this array. The order fixes the segmented control labels in
     * initVocals and the command value sent by pushVocalSettingsToServer, so reordering changes
     * what a stored index means.
     */
    private static final VoiceSourceMode[] VOICE_SOURCE_MODES = new VoiceSourceMode[] {
        VoiceSourceMode.IN_GAME_RECORDING,
        VoiceSourceMode.LOCAL_RECORDING,
        VoiceSourceMode.UPLOAD
    };
    private static boolean voiceFxReverseEnabled = false;
    private static boolean voiceFxRadioEnabled = true;
    private static boolean voiceFxReverbEnabled = true;
    private static boolean voiceFxLowQualityEnabled = true;
    private static boolean voiceFxBassBoostEnabled = true;
    private static String selectedMicrophoneId = "";
    private static String selectedMicrophoneName = "";
    private static String selectedUploadFile = "";
    private static double uploadCropStartSeconds = 0.0D;
    private static double uploadCropEndSeconds = 6.0D;
    /**
     * Longest span normalizeUploadCropWindow allows between crop start and crop end, in seconds;
     * loadUploadFilePreview also caps the first end value to it.
     */
    private static final double MAX_UPLOAD_CROP_WINDOW_SECONDS = 6.0D;
    private static double uploadPreviewDurationSeconds = 0.0D;
    private static int uploadPreviewSampleRate = 48000;
    /**
     * Bars shown for the upload clip; starts all zero at the standard bar count and is replaced
     * whenever the crop or the selected file changes.
     */
    private static float[] uploadPreviewBars = new float[SPECTRUM_PRECISION_BARS];
    /**
     * uploadPreviewSamples is the whole decoded upload file; uploadCroppedPreviewSamples is the
     * slice inside the current crop window, which previews and the subtitle duration use first.
     */
    private static short[] uploadPreviewSamples = new short[0];
    private static short[] uploadCroppedPreviewSamples = new short[0];
    /**
     * One-line status text for the vocal tools, written by nearly every recording, preview,
     * import, scan and delete path and shown, shortened to 50 characters, in the Vocals tab.
     */
    private static String vocalStatusLine = "";
    /**
     * Recorder and preview player are static, so they keep running across rebuilds and screen
     * instances; onClose stops both.
     */
    private static final ClientVoiceRecorder LOCAL_RECORDER = new ClientVoiceRecorder();
    private static final VoicePreviewPlayer PREVIEW_PLAYER = new VoicePreviewPlayer();
    /**
     * Input devices found by refreshMicrophoneDevices; selectedMicIndex is the position of the
     * chosen device in this list, or -1 when the list is empty.
     */
    private static List<AudioDeviceInfo> cachedMicDevices = new ArrayList<>();
    private static int selectedMicIndex = -1;
    private static int voiceMinDelaySeconds = 10;
    private static int voiceMaxDelaySeconds = 30;
    private static boolean autoGapple      = true;   // Phase 5+: auto-use golden apples
    private static boolean fireWaterEscape = true;   // Fire/water escape
    private static boolean dropInventory   = true;   // Drop items on death
    /**
     * Index into the two parallel gear persistence arrays below; the label is shown and the
     * matching command word is sent by applyAll.
     */
    private static int gearPersistenceModeIdx = 0;
    private static final String[] GEAR_PERSISTENCE_LABELS = {
        "Keep on respawn, no drop",
        "Keep and also drop",
        "Drop and lose persistence"
    };
    private static final String[] GEAR_PERSISTENCE_CMDS = {
        "keep_on_respawn_no_drop",
        "keep_and_drop",
        "drop_and_lose"
    };
    private static boolean escapeMode = false;  // If true, new bot spawns default to ESCAPE role
    /**
     * Read by getGroupsFromServer whenever the game is not running a local server; while it is
     * null the Manage tab shows the no-groups message.
     */
    private static Map<String, BotGroup> managementGroupCache = null;  // Group data used outside singleplayer
    /**
     * The four scroll offsets are static and reset by switchTab for every tab except the one being
     * opened. Content heights and scroll start positions are instance fields recomputed by each
     * build.
     */
    private static int manageScrollOffset = 0;  // Scroll offset for manage tab
    private int manageContentHeight = 0;  // Total height of manage tab content
    private int manageScrollStartY = 0;  // Start Y position for scrollable section
    private static int gameplayScrollOffset = 0;  // Scroll offset for gameplay tab
    private int gameplayContentHeight = 0;  // Total height of gameplay tab content
    private int gameplayScrollStartY = 0;  // Start Y position for scrollable section
    private static int vocalsScrollOffset = 0;  // Scroll offset for vocals tab
    private int vocalsContentHeight = 0;  // Total height of vocals tab content
    private int vocalsScrollStartY = 0;  // Start Y position for scrollable section
    private static int voiceManagementScrollOffset = 0;  // Scroll offset for voice management tab
    private int voiceManagementContentHeight = 0;  // Total height of voice management tab content
    private int voiceManagementScrollStartY = 0;  // Start Y position for scrollable section
    /**
     * Pixels moved per wheel notch or arrow key; Page Up and Page Down move six steps, 96 pixels.
     */
    private static final int SCROLL_SPEED = 16;  // Pixels per scroll step
    /**
     * Applied in initVoiceManagement: 1 keeps only local recordings, 2 keeps only uploads, any
     * other value keeps all.
     */
    private static int voiceManagementSourceFilterIdx = 0;  // 0=All, 1=Local Recording, 2=Upload
    /**
     * Absolute path of the clip being previewed from the Voice Mgmt tab, or empty; it lets each
     * row show Stop only for the clip that is actually playing.
     */
    private static String managedPreviewPath = "";
    /**
     * Sent to the server as the raw index, not as the label text.
     */
    private static int pearlDimension = 0;   // 0=Nether Only, 1=Both, 2=Overworld Only
    private static final String[] PEARL_DIMS = { "Nether Only", "Both", "Overworld Only" };

    /**
     * Screen-space rectangle, used for row hover areas, section cards and input backgrounds.
     */
    private record Rect(int x, int y, int w, int h) {}
    /**
     * Text drawn at a fixed spot; its color may be blended by colorRowLabel when the setting it
     * names differs from the baseline.
     */
    private record RowLabel(String text, int x, int y, int color) {}
    private record ChipLabel(String text, int x, int y, int accent) {}
    /**
     * One audio file listed in the Voice Mgmt tab; duration is 0 when the file could not be
     * decoded.
     */
    private record VoiceManagementEntry(Path path, VoiceSourceMode mode, String fileName, long modifiedTime, long sizeBytes, double durationSeconds) {}

    /**
     * These lists are filled during init and drawn in extractRenderState; init clears them before
     * every rebuild so nothing is drawn twice.
     */
    private final List<Rect> rowBounds = new ArrayList<>();
    private final List<Rect> sectionCards = new ArrayList<>();
    private final List<Rect> inputBackgrounds = new ArrayList<>();
    private final List<RowLabel> rowLabels = new ArrayList<>();
    private final List<ChipLabel> groupChipLabels = new ArrayList<>();
    /**
     * Identity-based so that two records with equal values, one fixed and one scrolling, are still
     * told apart; value-based equality of records would let a scrolled row borrow a fixed row's
     * status.
     */
    private final Set<Object> fixedElements = Collections.newSetFromMap(new IdentityHashMap<>());  // Rows and widgets of a scrolling tab that stay in place
    /**
     * Only set when the Vocals tab shows Local Recording or Upload controls; init resets it to
     * null first so tick and file drops never touch a widget from an older build.
     */
    private TSRectangleSpectrum vocalSpectrumWidget;
    private EditBox quickFilterInput;
    private TSButton applyAllButton;
    /**
     * Snapshot that dirty tracking compares against. It is filled once per screen object, on the
     * first init, and again after applyAll; while empty, nothing counts as changed.
     */
    private final Map<String, String> baselineState = new LinkedHashMap<>();
    /**
     * Per-tab filter text for this screen object; a tab without an entry is unfiltered, and a tab
     * with one gets " *" on its sidebar button.
     */
    private final Map<Tab, String> tabQuickFilters = new EnumMap<>(Tab.class);
    /**
     * Refreshed at the start of each frame; isKeyDirty reads it so label coloring does not rebuild
     * a snapshot for every label.
     */
    private Map<String, String> currentSnapshotCache = Collections.emptyMap();
    /**
     * Last mouse position seen by the renderer; file drops and the hover test of the vocals
     * summary panel use it because neither receives a position of its own.
     */
    private int lastMouseX = 0;
    private int lastMouseY = 0;
    /**
     * Typing in the quick filter rebuilds the screen, which creates a new filter box; these two
     * fields carry focus and cursor position over to the new box.
     */
    private boolean restoreQuickFilterFocus = false;
    private int restoreQuickFilterCursor = 0;

    public BotManagerScreen() {
        super(Component.literal("T* Control Panel"));
    }

    /**
     * Rebuilds the screen: saves edit box text, drops every widget and layout record, lays out the
     * sidebar and the current tab, then adds the footer buttons and updates dirty state. Any
     * change to filters, scroll offset or layout-affecting state goes through here.
     */
    @Override
    protected void init() {
        super.init();
        // Must run before clearWidgets, while the old boxes still hold what the user typed;
        // otherwise that text would be lost on rebuild.
        saveInputStates();
        clearWidgets(); rowBounds.clear(); sectionCards.clear(); inputBackgrounds.clear(); rowLabels.clear(); groupChipLabels.clear(); fixedElements.clear();
        contentX = sidebarW;
        contentW = Math.max(300, width - sidebarW);

        // ── Nav buttons ──────────────────────────────────────────────
        Tab[] tabs = Tab.values();
        // Labels are matched to Tab.values() by position, so this array must follow the enum's
        // declaration order and length.
        String[] labels = {"Spawner", "Manage", "Settings", "A* Path", "Gameplay", "Vocals", "Voice Mgmt", "Advanced"};
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            String label = labels[i];
            String q = tabQuickFilters.getOrDefault(t, "");
            if (!q.isBlank()) {
                label += " *";
            }
            
            // Buttons stack 24 pixels apart starting at y 40; the sixth tab, Vocals at i = 5, sits
            // at y 160.
            TSButton btn = new TSButton(0, 40 + i * 24, sidebarW, 24,
                    Component.literal(label),
                    TSButton.Style.SIDEBAR, b -> switchTab(t));
            btn.setActiveTab(t == currentTab);
            addRenderableWidget(btn);
        }

        // ── Tab content ───────────────────────────────────────────────────────
        int cy = 20;
        // Each tab builder receives the starting y and returns the y below its last row; the
        // scrolling tabs also record their content height.
        switch (currentTab) {
            case SPAWNER  -> cy = initSpawner(cy);
            case MANAGE   -> cy = initManage(cy);
            case SETTINGS -> cy = initSettings(cy);
            case ASTAR    -> cy = initAstar(cy);
            case GAMEPLAY -> { 
                // Overwrites the height initGameplay stored with the span measured from the tab's
                // starting y, which includes its 10-pixel top gap; the vocals and voice management
                // branches below do the same.
                int gameplayStartY = cy;
                cy = initGameplay(cy);
                gameplayContentHeight = cy - gameplayStartY;
            }
            case VOCALS   -> { 
                // Runs on every Vocals build so the device list is current and the selected
                // microphone is re-resolved by id before the rows are drawn.
                refreshMicrophoneDevices();
                int vocalsStartY = cy;
                cy = initVocals(cy);
                vocalsContentHeight = cy - vocalsStartY;
            }
            case VOICE_MANAGEMENT -> { 
                int voiceMgmtStartY = cy;
                cy = initVoiceManagement(cy);
                voiceManagementContentHeight = cy - voiceMgmtStartY;
            }
            case ADVANCED -> cy = initAdvanced(cy);
        }

        // ── Done button ───────────────────────────────────────────────────────
        int barY = height - 30;
        // Registered as fixed so the scrolling pass never hides or clips it.
        fixedElements.add(addRenderableWidget(new TSButton(width - 90, barY, 70, 20,
                Component.literal("Done"), TSButton.Style.ACTION, b -> onClose())));

        applyAllButton = new TSButton(width - 170, barY, 90, 20,
            Component.literal("Apply All"), TSButton.Style.ACTION, b -> applyAll())
            .setCustomAccent(0xFF00B090) // Teal
            .withTooltip("Saves and applies ALL settings from every tab at once.");
        addRenderableWidget(applyAllButton);
        fixedElements.add(applyAllButton);
        // Taken after the tab's widgets exist, so edit boxes report their live text; later builds
        // on the same screen object keep the first baseline.
        if (baselineState.isEmpty()) {
            baselineState.putAll(captureCurrentStateSnapshot());
        }
        refreshApplyAllButtonState();

        // Puts focus back into the rebuilt filter box; the cursor is clamped to the new text
        // length in case the text is shorter than the stored position.
        if (restoreQuickFilterFocus && quickFilterInput != null) {
            int pos = Math.max(0, Math.min(restoreQuickFilterCursor, quickFilterInput.getValue().length()));
            quickFilterInput.setCursorPosition(pos);
            this.setFocused(quickFilterInput);
            restoreQuickFilterFocus = false;
        }
    }

    // ── Custom label helper for TSSlider ──────────────────────────────────────

    private String getPriorityLabel(double v) {
        // The slider value is truncated toward zero before choosing the tag, so 2.7 shows "2
        // [Favor Player]" and -0.4 shows "0 [Equal]"; only exactly -5, 0 and 5 get the special
        // tags.
        int iv = (int) v;
        String desc = iv == -5 ? " [Mobs Only]"
            : iv ==  5 ? " [Player Only]"
            : iv ==  0 ? " [Equal]"
            : iv <  0  ? " [Favor Mobs]"
            :            " [Favor Player]";
        return "Target Priority: " + iv + desc;
    }

    // ── Phase tooltip builder ─────────────────────────────────────────────────

    private String buildPhaseTooltip(int phase) {
        // Lists every phase from 1 up to the given one whose description is present, non-empty and
        // not the generic growth text, so phase 3 yields the header plus at most three lines.
        StringBuilder sb = new StringBuilder("Phase " + phase + " details:\n");
        for (int i = 1; i <= phase; i++) {
            String desc = BotProgression.getPhaseDescription(i);
            if (desc != null && !desc.isEmpty() && !desc.equals("Bots have grown stronger.")) {
                sb.append("Phase ").append(i).append(": ").append(desc).append("\n");
            }
        }
        return sb.toString();
    }

    private String getActiveFilterQuery() {
        return tabQuickFilters.getOrDefault(currentTab, "");
    }

    /**
     * Trims the text; an empty result removes the tab's entry, which also drops the " *" marker
     * from its sidebar button on the next build.
     */
    private void setActiveFilterQuery(String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            tabQuickFilters.remove(currentTab);
        } else {
            tabQuickFilters.put(currentTab, v);
        }
    }

    /**
     * Adds the filter row used at the top of every tab. The Clear button sits 20 pixels from the
     * right edge, and the box fills the space from contentX + 186 to 10 pixels before it but is
     * never narrower than 120; with contentW 500 the box is 224 wide. Returns 36 pixels lower, a
     * 24-pixel row plus a 12-pixel gap.
     */
    private int addQuickFilterRow(int cy, String tooltip) {
        rowBounds.add(new Rect(contentX, cy, contentW, 24));
        rowLabels.add(new RowLabel("Quick Filter", contentX + 16, cy + 8, 0xFFE0E0E0));

        String query = getActiveFilterQuery();
        final int clearButtonWidth = 60;
        final int clearButtonX = contentX + contentW - clearButtonWidth - 20;
        final int inputLeft = contentX + 186;
        final int filterInputW = Math.max(120, clearButtonX - 10 - inputLeft);

        quickFilterInput = makeInput(
            inputLeft,
            cy,
            filterInputW,
            query
        );
        quickFilterInput.setTooltip(Tooltip.create(Component.literal(tooltip)));
        // Rebuilds only when the text really differs from the stored query, so a rebuild that sets
        // the same text again does not loop. The rebuild replaces this box, which is why focus and
        // cursor end are queued for init to restore.
        quickFilterInput.setResponder(s -> {
            if (!s.equals(getActiveFilterQuery())) {
                setActiveFilterQuery(s);
                restoreQuickFilterFocus = true;
                restoreQuickFilterCursor = s.length();
                init(width, height);
            }
        });

        TSButton clearFilterBtn = new TSButton(clearButtonX, cy + 2, clearButtonWidth, 20,
            Component.literal("Clear"), TSButton.Style.ACTION, b -> {
                setActiveFilterQuery("");
                restoreQuickFilterFocus = true;
                restoreQuickFilterCursor = 0;
                init(width, height);
            }).setCustomAccent(0xFF455A64)
              .withTooltip("Clear quick filter for this tab.");
        // Nothing to clear while the tab has no query, so the button is disabled.
        clearFilterBtn.active = !query.isBlank();
        addRenderableWidget(clearFilterBtn);

        return cy + 36;
    }

    // ── Tab initializers ──────────────────────────────────────────────────────

    private int initSpawner(int cy) {
        // Builds the Spawner tab: a setup card with names, amount, difficulty, starting phase,
        // progression, spawn mode, escape mode and coordinates, then a deploy card with the spawn
        // button and the aggression slider. Returns the y below the deploy card.
        cy += 10;
        cy = addQuickFilterRow(cy, "Filter controls in this tab by text.");

        final int spawnConfigCardStart = cy;
        cy = addSectionTitle(cy, "Spawn Setup", 0xFF7E57C2);
        cy = addHelperText(cy, "Configure identity, difficulty, and spawn behavior.", 0xFF90A4AE);

        // addRowInput returns null when the filter hides the row, which is why the amount box is
        // checked before digits are enforced and why saveInputStates checks for null.
        nameInput = addRowInput(cy, "Names (comma-separated)", spawnerNames, 200); cy += 24;

        amountInput = addRowInput(cy, "Amount per name", spawnerAmount, 200);
        if (amountInput != null) restrictToDigits(amountInput);
        cy += 24;

        cy = addRowToggle(cy, "Difficulty",
                DIFFS[selectedDiff].replace("difficulty.", ""),
                b -> {
                    // Wraps after the last tier, so Terminator goes back to Easy.
                    selectedDiff = (selectedDiff + 1) % DIFFS.length;
                    b.setMessage(Component.literal(DIFFS[selectedDiff].replace("difficulty.", "")));
                }, "Cycle through bot difficulty tiers: Easy → Medium → Hard → Terminator.", -1);
        // Extra gap after the toggle, which already moved down 24 pixels.
        cy += 16;

        // ── Starting Phase slider ────────────────────────────────────────────
        TSSlider phaseSlider = new TSSlider(contentX, cy, contentW, 24, Component.empty(),
            spawnerPhase, 1, 10, true, "Starting Phase: ", "",
            s -> { spawnerPhase = (int) s.getActualValue(); s.withTooltip(buildPhaseTooltip(spawnerPhase)); });
        phaseSlider.withTooltip(buildPhaseTooltip(spawnerPhase)).setCustomAccent(0xFF8E24AA);
        addRenderableWidget(phaseSlider);
        cy += 30;

        // The accent is chosen from the value at build time and stays until the next rebuild, even
        // though the label text updates on each click.
        cy = addRowToggle(cy, "Phase Progression",
            boolLabel(spawnerPhaseProgression),
            b -> {
                spawnerPhaseProgression = !spawnerPhaseProgression;
                b.setMessage(Component.literal(boolLabel(spawnerPhaseProgression)));
            }, "If OFF, spawned bots stay locked at the starting phase.\nThis also disables player-triggered phase jumps from wooden weapons or diamond resources.",
            spawnerPhaseProgression ? 0xFF43A047 : 0xFFE53935);
        cy += 6;

        // ── Spawn mode: Normal vs Manhunt ────────────────────────────────────
        cy = addRowToggle(cy, "Spawn Mode", SPAWN_MODES[spawnModeIdx],
            b -> {
                spawnModeIdx = (spawnModeIdx + 1) % SPAWN_MODES.length;
                b.setMessage(Component.literal(SPAWN_MODES[spawnModeIdx]));
            }, "Normal = spawn exactly at player/XYZ without circling.\nManhunt = spawn in a circle around player/XYZ with idle behavior.", 0xFF1E88E5);

        // ── Escape Mode Toggle ────────────────────────────────────────────────
        cy = addRowToggle(cy, "Escape Mode",
            boolLabel(escapeMode),
            b -> { escapeMode = !escapeMode; b.setMessage(Component.literal(boolLabel(escapeMode))); },
            "If ON, bots run AWAY from players using A* pathfinding\ninstead of chasing them. The player becomes the hunter.",
            escapeMode ? 0xFFE53935 : 0xFF43A047);
        cy += 14;

        // Enabling or disabling the three coordinate boxes happens in place, so the row stays
        // usable without a rebuild.
        cy = addRowToggle(cy, "Use Custom X Y Z",
            boolLabel(useCustomPos),
            b -> {
                useCustomPos = !useCustomPos;
                b.setMessage(Component.literal(boolLabel(useCustomPos)));
                if (xInput != null) xInput.active = useCustomPos;
                if (yInput != null) yInput.active = useCustomPos;
                if (zInput != null) zInput.active = useCustomPos;
            }, "If enabled, bots spawn at these exact coordinates instead of your location.", -1);
        cy += 10;

        // The coordinate row is built without a filter check, so it is always shown; the three
        // 45-pixel boxes sit 160, 105 and 50 pixels from the right edge.
        rowBounds.add(new Rect(contentX, cy, contentW, 24));
        rowLabels.add(new RowLabel("X  Y  Z", contentX + 16, cy + 8, 0xFFE0E0E0));
        xInput = makeInput(contentX + contentW - 160, cy, 45, spawnX);
        yInput = makeInput(contentX + contentW - 105, cy, 45, spawnY);
        zInput = makeInput(contentX + contentW -  50, cy, 45, spawnZ);
        xInput.active = useCustomPos; yInput.active = useCustomPos; zInput.active = useCustomPos;
        cy += 30;
        addSectionCard(spawnConfigCardStart, cy);

        final int spawnActionCardStart = cy;
        cy = addSectionTitle(cy, "Deploy", 0xFF66BB6A);

        // Centered 200-pixel button; spawnBots sends the commands and closes the panel.
        addRenderableWidget(new TSButton(contentX + contentW / 2 - 100, cy, 200, 24,
                Component.literal("Spawn Bots!"), TSButton.Style.ACTION, b -> spawnBots())
                .setCustomAccent(0xFF2E7D32)
                .withTooltip("Spawn bots with the configured names, amount, difficulty, phase, and aggression."));
        cy += 30;

        // Integer slider from 0 to 10 whose text and accent come from the aggression helpers on
        // every change.
        TSSlider aggressionSlider = new TSSlider(contentX, cy, contentW, 20, Component.empty(),
            spawnerAggression, 0, 10, true, "", "",
            s -> { 
                spawnerAggression = (int) s.getActualValue(); 
                s.setMessage(Component.literal(getAggressionLabel(spawnerAggression)));
                s.setCustomAccent(getAggressionColor(spawnerAggression));
            }) {
            @Override
            protected void updateMessage() {
                // The override replaces the slider's default prefix-value-suffix text with the
                // aggression label.
                setMessage(Component.literal(BotManagerScreen.getAggressionLabel((int) getActualValue())));
            }
        };
        aggressionSlider.withTooltip("Aggression slider is currently disabled in GUI.\n\n0 = current behavior\n1 = slightly aggressive\n5 = combat focused\n10 = extremely aggressive\n\nThis only stores the aggression value on the bot.\nCombat behavior is not changed here.\n");
        aggressionSlider.setCustomAccent(getAggressionColor(spawnerAggression));
        // Inactive, so the user cannot move it; spawnerAggression keeps its stored value, which
        // spawnBots still sends in every spawn command.
        aggressionSlider.active = false;
        addRenderableWidget(aggressionSlider);
        cy += 24;
        addSectionCard(spawnActionCardStart, cy);

        return cy;
    }

    private int initManage(int cy) {
        // Builds the Manage tab: a fixed quick-actions card, then a scrolling list of bot groups
        // with their role, tracking, spawnpoint, enemy and mob targeting controls. Returns y in
        // unscrolled coordinates so init measures the same height whatever the offset.
        cy += 10;
        cy = addQuickFilterRow(cy, "Filter controls in this tab by text.");

        final int quickActionsCardStart = cy;
        cy = addSectionTitle(cy, "Quick Actions", 0xFF7E57C2);
        cy = addHelperText(cy, "Fast commands for all active bots.", 0xFF90A4AE);

        cy = addRowAction(cy, "Teleport All Bots to Me", "Teleport", -1,
                b -> runCmd("bot tpall"),
                "Instantly teleport all active bots to your position.");
        // Sends the delete-all command with its confirm word already attached, so there is no
        // second confirmation step.
        cy = addRowAction(cy, "Delete ALL Bots", "Delete All", 0xFFB71C1C,
                b -> runCmd("bot deleteall confirm"),
                "Permanently remove all bots. Cannot be undone!");
        cy += 10;

        // The filter also matches the current armor name and the button text, so typing "iron" or
        // "equip" keeps this row.
        if (matchesFilter("Armor Tier", ARMORS[selectedArmor], "Equip")) {
            rowBounds.add(new Rect(contentX, cy, contentW, 24));
            rowLabels.add(new RowLabel("Armor Tier", contentX + 16, cy + 8, 0xFFE0E0E0));
            addRenderableWidget(new TSButton(contentX + contentW - 200, cy + 2, 90, 20,
                    Component.literal(ARMORS[selectedArmor]), TSButton.Style.ACTION,
                    b -> { selectedArmor = (selectedArmor + 1) % ARMORS.length;
                        b.setMessage(Component.literal(ARMORS[selectedArmor])); })
                    .withTooltip("Cycle: Leather -> Iron -> Diamond -> Netherite."));
            addRenderableWidget(new TSButton(contentX + contentW - 100, cy + 2, 80, 20,
                    Component.literal("Equip"), TSButton.Style.ACTION,
                    b -> runCmd("bot armor " + ARMORS[selectedArmor].toLowerCase()))
                    .withTooltip("Equip all bots with the selected armor tier."));
            cy += 24;
        }

        if (matchesFilter("Give Item (ID)", "minecraft:diamond_sword", "Give")) {
            rowBounds.add(new Rect(contentX, cy, contentW, 24));
            rowLabels.add(new RowLabel("Give Item (ID)", contentX + 16, cy + 8, 0xFFE0E0E0));
            // Built directly instead of through makeInput, with the box 275 pixels from the right
            // edge and its background rectangle added by hand.
            itemInput = new EditBox(font, contentX + contentW - 275, cy + 3, 160, 18, Component.empty());
            itemInput.setValue(manageItem); itemInput.setBordered(false); addRenderableWidget(itemInput);
            inputBackgrounds.add(new Rect(itemInput.getX()-3, itemInput.getY()-3, itemInput.getWidth()+6, itemInput.getHeight()+6));
            // Reads the box at click time, so the typed item ID is used even if it was never saved
            // into manageItem.
            addRenderableWidget(new TSButton(contentX + contentW - 100, cy + 2, 80, 20,
                    Component.literal("Give"), TSButton.Style.ACTION,
                    b -> runCmd("bot give " + itemInput.getValue()))
                    .withTooltip("Give all bots this item by its registry ID."));
            cy += 30;
        }
        addSectionCard(quickActionsCardStart, cy);

        // ── Bot Groups ────────────────────────────────────────────────────────
        final int groupsListCardStart = cy;
        cy = addSectionTitle(cy, "Bot Groups", 0xFF64B5F6);
        cy = addHelperText(cy, "Manage role, enemies, and mob targeting per group.", 0xFF90A4AE);

        // Start of scrollable section
        fixedElements.addAll(children()); fixedElements.addAll(rowBounds); fixedElements.addAll(inputBackgrounds); fixedElements.addAll(rowLabels);
        // Scrolled rows are laid out shifted up by the offset; with an offset of 48 the first
        // group header lands 48 pixels above the scroll start and is clipped away by the scissor.
        manageScrollStartY = cy;
        final int unshiftedCy = cy;
        cy -= manageScrollOffset;

        String groupFilter = getActiveFilterQuery().toLowerCase();
        boolean hasGroupFilter = !groupFilter.isBlank();

        // Query groups from server
        Map<String, BotGroup> groups = getGroupsFromServer();
        boolean noGroupsAvailable = (groups == null || groups.isEmpty());

        // Sorted names give a stable group order and also drive enemy buttons and enemy counts for
        // every group.
        String[] allGroupNames = noGroupsAvailable ? new String[0] : groups.keySet().toArray(new String[0]);
        if (!noGroupsAvailable) {
            Arrays.sort(allGroupNames);
        }

        int shownGroups = 0;
        for (String groupName : allGroupNames) {
            BotGroup group = groups.get(groupName);
            if (group == null) continue;

            // groupFilter is already lower-cased, as groupMatchesFilter expects.
            if (hasGroupFilter && !groupMatchesFilter(groupName, group, allGroupNames, groupFilter)) {
                continue;
            }

            shownGroups++;
            final int groupCardStart = cy;

            // Always 0 outside singleplayer, so the header then reads "(0 bots)".
            int botCount = countBotsInGroup(groupName);
            
            // Group header: name + delete button
            rowBounds.add(new Rect(contentX, cy, contentW, 24));
            rowLabels.add(new RowLabel(groupName + " (" + botCount + " bots)", contentX + 16, cy + 7, 0xFFFFFFFF));
            addRenderableWidget(new TSButton(contentX + contentW - 60, cy + 2, 50, 20,
                    Component.literal("Delete"), TSButton.Style.ACTION,
                    b -> runCmd("bot group delete " + groupName))
                    .setCustomAccent(0xFFB71C1C).withTooltip("Permanently delete this group and all its bots."));
            cy += 24;

            final String summary = buildGroupSummaryLine(group, allGroupNames);
            rowLabels.add(new RowLabel("  " + summary, contentX + 16, cy + 4, 0xFF9FB0BF));
            cy += 14;

            // Role row
            final String roleVal = group.getRole().name();
            final int roleColor = (group.getRole() == BotRole.ESCAPE)
                    ? 0xFFE53935 : 0xFF43A047;
            final boolean groupTracksPlayers = group.canTrackPlayers();
            final int enemyCount = countGroupEnemies(group, allGroupNames);
            final boolean groupMobOverrideEnabled = group.getAllowedMobTargets() != null;

            // Each chip starts where the previous one ended: text width plus 16 pixels.
            int chipX = contentX + 16;
            final int chipY = cy + 2;
            chipX = addGroupChip(chipX, chipY, "ROLE " + roleVal, roleColor);
            chipX = addGroupChip(chipX, chipY, "TRACK " + (groupTracksPlayers ? "ON" : "OFF"),
                groupTracksPlayers ? 0xFF1E88E5 : 0xFF546E7A);
            chipX = addGroupChip(chipX, chipY, "ENEMIES " + enemyCount,
                enemyCount > 0 ? 0xFFE53935 : 0xFF455A64);
            addGroupChip(chipX, chipY, "OVERRIDE " + (groupMobOverrideEnabled ? "ON" : "OFF"),
                groupMobOverrideEnabled ? 0xFFFFA726 : 0xFF455A64);
            cy += 18;
            // Picks the opposite of the group's current role and sends it as a command; only the
            // button text changes now, and the next rebuild shows whatever role the group reports.
            cy = addRowToggle(cy, "  Role", roleVal,
                    b -> {
                        BotRole newRole =
                            (group.getRole() == BotRole.HUNTER)
                            ? BotRole.ESCAPE
                            : BotRole.HUNTER;
                        runCmd("bot group role " + groupName + " " + newRole.name());
                        b.setMessage(Component.literal(newRole.name()));
                    }, "HUNTER = chase targets.\nESCAPE = flee from targets using A*.", roleColor);

            // Flips the flag on the group object itself rather than through runCmd, and updates
            // only this button's text.
            cy = addRowToggle(cy, "  Track Players",
                boolLabel(group.canTrackPlayers()),
                b -> {
                    boolean newVal = !group.canTrackPlayers();
                    group.setCanTrackPlayers(newVal);
                    b.setMessage(Component.literal(boolLabel(newVal)));
                }, "Whether bots in this group actively track player positions.", 0xFF1E88E5);
            cy = addGroupSpawnpointRow(cy, groupName, group);

            // Enemy toggle row: attack targets
            if (allGroupNames.length > 1) {
                rowBounds.add(new Rect(contentX, cy, contentW, 24));
                rowLabels.add(new RowLabel("  Enemies:", contentX + 16, cy + 7, 0xFFBBBBBB));
                int btnX = contentX + 110;
                for (String otherGroup : allGroupNames) {
                    if (otherGroup.equals(groupName)) continue;
                    boolean isEnemy = group.isEnemy(otherGroup);
                    int btnW = Math.max(50, font.width(otherGroup) + 12);
                    if (btnX + btnW > contentX + contentW - 10) {
                        cy += 24;
                        rowBounds.add(new Rect(contentX, cy, contentW, 24));
                        btnX = contentX + 110;
                    }
                    TSButton enemyBtn = new TSButton(btnX, cy + 2, btnW, 20,
                            Component.literal(otherGroup), TSButton.Style.ACTION,
                            b -> {
                                // Checks enemy status again at click time instead of using isEnemy
                                // from build time, so a button never sends the same change twice
                                // after state moved.
                                if (group.isEnemy(otherGroup)) {
                                    runCmd("bot group enemy remove " + groupName + " " + otherGroup);
                                } else {
                                    runCmd("bot group enemy add " + groupName + " " + otherGroup);
                                }
                                init();
                            });
                    enemyBtn.setCustomAccent(isEnemy ? 0xFFE53935 : 0xFF555555);
                    enemyBtn.withTooltip(isEnemy
                            ? "Click to remove as enemy"
                            : "Click to add as enemy");
                    addRenderableWidget(enemyBtn);
                    btnX += btnW + 4;
                }
                cy += 24;
            }

            // Mob targeting per group
            final boolean isExpanded = groupName.equals(mobTargetingGroup);
            final String mobBtnLabel = isExpanded ? "Close" : "Settings";
            final int mobBtnColor = isExpanded ? 0xFF555555 : 0xFF8E24AA;
            cy = addRowAction(cy, "  Mob Targeting", mobBtnLabel, mobBtnColor,
                    b -> { mobTargetingGroup = isExpanded ? null : groupName; init(); },
                    "Configure which mobs this group can attack.");
            
            if (isExpanded) {
                cy += 2;
                final boolean hasOverride = group.getAllowedMobTargets() != null;
                cy = addRowToggle(cy, "    Override Global",
                        boolLabel(hasOverride),
                        b -> {
                            // Turning the override on starts from a fresh ordered set holding all
                            // 18 names in MOB_TARGET_LIST; turning it off sets null, which sends
                            // the group back to the global setting.
                            if (group.getAllowedMobTargets() == null) {
                                Set<String> defaults = new LinkedHashSet<>();
                                for (String m : MOB_TARGET_LIST) {
                                    defaults.add(m);
                                }
                                group.setAllowedMobTargets(defaults);
                            } else {
                                group.setAllowedMobTargets(null);
                            }
                            init();
                        }, "ON = use per-group mob targeting.\nOFF = follow global setting.",
                        hasOverride ? 0xFFFFA726 : 0xFF555555);

                if (hasOverride) {
                    Set<String> allowed = group.getAllowedMobTargets();
                    for (String mobType : MOB_TARGET_LIST) {
                        boolean enabled = allowed.contains(mobType);
                        // Capitalizes the first letter and turns underscores into spaces, so
                        // "wither_skeleton" shows as "Wither skeleton" indented by four spaces.
                        String mobLabel = "    " + mobType.substring(0, 1).toUpperCase() +
                                          mobType.substring(1).replace("_", " ");
                        cy = addRowToggle(cy, mobLabel,
                                boolLabel(enabled),
                                b -> {
                                    // Changes the set returned by getAllowedMobTargets in place;
                                    // no command is sent and no rebuild happens, so the accent
                                    // keeps its build-time value.
                                    if (allowed.contains(mobType)) {
                                        allowed.remove(mobType);
                                    } else {
                                        allowed.add(mobType);
                                    }
                                    b.setMessage(Component.literal(boolLabel(allowed.contains(mobType))));
                                }, "Toggle targeting " + mobType + " for this group.",
                                enabled ? 0xFF43A047 : 0xFFE53935);
                    }
                }
                cy += 4;
            }
            addSectionCard(groupCardStart, cy);
            cy += 6;
        }
        // The first message covers a null or empty group map; the second covers groups that exist
        // but are all hidden by the filter.
        if (noGroupsAvailable) {
            rowLabels.add(new RowLabel("No bot groups yet. Spawn bots first!", contentX + 16, cy + 4, 0xFF888888));
            cy += 24;
        } else if (shownGroups == 0) {
            rowLabels.add(new RowLabel("No groups match this filter.", contentX + 16, cy + 4, 0xFF888888));
            cy += 24;
        }

        // Both ends are given in unscrolled coordinates, so this outer card stays put while the
        // per-group cards inside it move with the offset.
        addSectionCard(groupsListCardStart, cy + manageScrollOffset);

        // Height in unscrolled terms: with offset 32, a final shifted y of 400 and a scroll start
        // of 150, the height is 432 - 150 = 282.
        manageContentHeight = (cy + manageScrollOffset) - unshiftedCy;
        return cy + manageScrollOffset;
    }

    private String buildGroupSummaryLine(BotGroup group, String[] allGroupNames) {
        // Null-tolerant so filtering can call it with any group; a missing role reads "UNKNOWN"
        // and a missing spawnpoint reads "Spawn none".
        String role = group != null && group.getRole() != null ? group.getRole().name() : "UNKNOWN";
        String track = group != null && group.canTrackPlayers() ? "Track ON" : "Track OFF";
        int enemies = countGroupEnemies(group, allGroupNames);
        boolean mobOverride = group != null && group.getAllowedMobTargets() != null;
        String spawn = group != null && group.getSpawnpoint() != null
            ? "Spawn " + formatVec(group.getSpawnpoint())
            : "Spawn none";
        return "Role " + role + "  |  " + track + "  |  Enemies " + enemies + "  |  " + spawn
            + "  |  Mob Override " + (mobOverride ? "ON" : "OFF");
    }

    /**
     * Adds a spawnpoint row showing the group's respawn point. Set Here sends the command and also
     * stores the player's current position on the group, so the label is right after the rebuild.
     * Clear sends its command and sets null, and is disabled while no spawnpoint exists.
     */
    private int addGroupSpawnpointRow(int cy, String groupName, BotGroup group) {
        String value = group != null && group.getSpawnpoint() != null
                ? formatVec(group.getSpawnpoint())
                : "None";
        String tooltip = "Set this group's respawn point to your current position.\n"
                + "Clear makes bots use normal hidden/manhunt respawns.";
        if (!matchesFilter("  Spawnpoint", value + " Set Here Clear", tooltip)) return cy;
        rowBounds.add(new Rect(contentX, cy, contentW, 24));
        rowLabels.add(new RowLabel("  Spawnpoint: " + value, contentX + 16, cy + 8, 0xFFE0E0E0));
        addRenderableWidget(new TSButton(contentX + contentW - 180, cy + 2, 82, 20,
                Component.literal("Set Here"), TSButton.Style.ACTION, b -> {
                    runCmd("bot group spawnpoint set " + groupName);
                    if (group != null && Minecraft.getInstance().player != null) {
                        group.setSpawnpoint(Minecraft.getInstance().player.position());
                    }
                    init();
                }).setCustomAccent(0xFF2E7D32).withTooltip(tooltip));
        TSButton clear = new TSButton(contentX + contentW - 90, cy + 2, 72, 20,
                Component.literal("Clear"), TSButton.Style.ACTION, b -> {
                    runCmd("bot group spawnpoint clear " + groupName);
                    if (group != null) group.setSpawnpoint(null);
                    init();
                });
        clear.setCustomAccent(0xFF455A64)
             .withTooltip("Remove this group's custom respawn point.");
        clear.active = group != null && group.getSpawnpoint() != null;
        addRenderableWidget(clear);
        return cy + 24;
    }

    private static String formatVec(Vec3 pos) {
        if (pos == null) return "None";
        // Locale.ROOT keeps the decimal point a period in any locale; a position of 1.25, 64,
        // -3.04 prints as "1.3 64.0 -3.0".
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.x, pos.y, pos.z);
    }

    /**
     * Records a chip and returns the x for the next one; blank text adds nothing and leaves x
     * unchanged.
     */
    private int addGroupChip(int x, int y, String text, int accent) {
        if (text == null || text.isBlank()) return x;
        groupChipLabels.add(new ChipLabel(text, x, y, accent));
        return x + font.width(text) + 16;
    }

    /**
     * Counts every listed name the group marks as an enemy, its own name included if isEnemy
     * returns true for it.
     */
    private int countGroupEnemies(BotGroup group, String[] allGroupNames) {
        if (group == null || allGroupNames == null) return 0;
        int count = 0;
        for (String other : allGroupNames) {
            if (other != null && group.isEnemy(other)) count++;
        }
        return count;
    }

    /**
     * Expects q already lower-cased. A group matches through its name, role, tracking flag,
     * summary line, a fixed keyword list, any group name in the list, or an allowed mob name.
     * Because every group name is checked, a query matching one group's name keeps all groups, and
     * a query like "role" keeps every group through the keyword list.
     */
    private boolean groupMatchesFilter(String groupName, BotGroup group, String[] allGroupNames, String q) {
        if (q == null || q.isBlank()) return true;

        if (groupName != null && groupName.toLowerCase().contains(q)) return true;
        if (group != null && group.getRole() != null && group.getRole().name().toLowerCase().contains(q)) return true;
        if (group != null && String.valueOf(group.canTrackPlayers()).toLowerCase().contains(q)) return true;

        String summary = buildGroupSummaryLine(group, allGroupNames).toLowerCase();
        if (summary.contains(q)) return true;
        if ("role track enemy mob targeting override settings delete bots".contains(q)) return true;

        if (allGroupNames != null) {
            for (String other : allGroupNames) {
                if (other != null && other.toLowerCase().contains(q)) return true;
            }
        }

        if (group != null && group.getAllowedMobTargets() != null) {
            for (String mob : group.getAllowedMobTargets()) {
                if (mob != null && mob.toLowerCase().contains(q)) return true;
            }
        }

        return false;
    }

    // ── Mob targeting state (per-group) ───────────────────────────────────────
    private static String mobTargetingGroup = null;  // Which group is being configured
    /**
     * Eighteen mob IDs, used both as the default set when a group override is switched on and as
     * the rows shown while it is on.
     */
    private static final String[] MOB_TARGET_LIST = {
        "zombie", "skeleton", "creeper", "spider", "enderman",
        "witch", "pillager", "vindicator", "blaze", "ghast",
        "wither_skeleton", "piglin_brute", "drowned", "husk", "stray",
        "phantom", "ravager", "warden"
    };

    /**
     * Get groups: direct manager access in singleplayer, the cached map otherwise.
     */
    private Map<String, BotGroup> getGroupsFromServer() {
        // A local server with a singleplayer server instance reads live groups from the mod's
        // manager; every other case uses the cached map, which may be null.
        if (minecraft != null && minecraft.isLocalServer() && minecraft.getSingleplayerServer() != null) {
            // Singleplayer: direct access
            BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
            return mgr.getAllGroups();
        } else {
            // Multiplayer: return the cached group map (may be null)
            return managementGroupCache;
        }
    }

    /**
     * Count how many living bots are in a specific group (singleplayer only).
     */
    private int countBotsInGroup(String groupName) {
        // Counts bots that are alive and whose group name equals the given one; other terminators
        // in the manager are skipped because they are not Bot instances.
        if (minecraft != null && minecraft.isLocalServer() && minecraft.getSingleplayerServer() != null) {
            BotManagerImpl mgr = TerminatorStarMod.getInstance().getManager();
            int count = 0;
            for (Terminator t : mgr.fetch()) {
                if (t instanceof Bot b) {
                    if (b.groupName != null && b.groupName.equals(groupName) && b.isAlive()) {
                        count++;
                    }
                }
            }
            return count;
        }
        return 0;
    }

    private int initSettings(int cy) {
        // Builds the Settings tab: a behavior card of core toggles, a debug toggle that works only
        // on a local server, a smoothing cycle, then a portal timing card with min and max edit
        // boxes. Returns 24 pixels below the last card.
        cy += 10;
        cy = addQuickFilterRow(cy, "Filter controls in this tab by text.");

        final int behaviorCardStart = cy;
        cy = addSectionTitle(cy, "Behavior", 0xFF7E57C2);
        cy = addHelperText(cy, "Core AI toggles and debug behavior.", 0xFF90A4AE);

        cy = addRowToggle(cy, "Mob Targeting", boolLabel(mobTarget),
                b -> { mobTarget = !mobTarget; b.setMessage(Component.literal(boolLabel(mobTarget))); },
                "Whether bots attack nearby hostile mobs.", 0xFFE53935);
        cy = addRowToggle(cy, "Allow Respawn", boolLabel(allowRespawn),
                b -> { allowRespawn = !allowRespawn; b.setMessage(Component.literal(boolLabel(allowRespawn))); },
            "If ON, bots respawn ~5 seconds after death.", 0xFF43A047);
        cy = addRowToggle(cy, "Persistent Bots", boolLabel(persistentBots),
            b -> { persistentBots = !persistentBots; b.setMessage(Component.literal(boolLabel(persistentBots))); },
            "If ON, bots are persisted on disk and restored after reconnect/restart.", 0xFF43A047);
        cy = addRowAction(cy, "Clear Persistent Data", "Clear", 0xFFB71C1C,
            b -> runCmd("bot settings clearpersistent"),
            "Removes saved persistent bot snapshots from disk.");
        cy = addRowToggle(cy, "Allow Towering", boolLabel(allowTowering),
            b -> { allowTowering = !allowTowering; b.setMessage(Component.literal(boolLabel(allowTowering))); },
            "If ON, bots can build towers or horizontal bridges to reach tall targets.", 0xFF43A047);

        // Debug A* Path - only enabled in Singleplayer
        boolean isLocal = (minecraft != null && minecraft.isLocalServer());
        // Forces the static flag off whenever the panel is built away from a local server, so
        // applyAll then sends false.
        if (!isLocal) debugAstar = false;

        if (matchesFilter("Debug A* Path", boolLabel(debugAstar),
            isLocal ? "Renders colored lines in-world showing bot pathfinding nodes."
                : "Disabled: Debug rendering only works in Singleplayer.")) {
            // Built by hand instead of through addRowToggle because it needs active set from
            // isLocal and a tooltip that depends on it.
            TSButton debugBtn = new TSButton(contentX, cy, contentW, 24,
                    Component.literal(boolLabel(debugAstar)), TSButton.Style.ROW_TOGGLE,
                    b -> { debugAstar = !debugAstar; b.setMessage(Component.literal(boolLabel(debugAstar))); });
            debugBtn.setRowLabel("Debug A* Path");
            debugBtn.withTooltip(isLocal
                ? "Renders colored lines in-world showing bot pathfinding nodes."
                : "Disabled: Debug rendering only works in Singleplayer.");
            debugBtn.setCustomAccent(0xFFFBC02D);   // amber/yellow
            debugBtn.active = isLocal;
            addRenderableWidget(debugBtn); cy += 24;
        }

        cy = addRowToggle(cy, "Smooth Aim (ms)", String.valueOf(SMOOTH_VALS[smoothnessIdx]),
                b -> { smoothnessIdx = (smoothnessIdx + 1) % SMOOTH_VALS.length; b.setMessage(Component.literal(String.valueOf(SMOOTH_VALS[smoothnessIdx]))); },
            "Head rotation ease-in time. 0 = instant snap. Values: 0 / 25 / 50 / 100 ms.", 0xFF1E88E5);
        addSectionCard(behaviorCardStart, cy);
        cy += 10;

        final int portalCardStart = cy;
        cy = addSectionTitle(cy, "Portal Timing", 0xFF66BB6A);

        // Filter text is checked against the label and both current numbers, so typing "60" keeps
        // this row.
        if (matchesFilter("Portal Delay (Min / Max s)", minNether, maxNether)) {
            rowBounds.add(new Rect(contentX, cy, contentW, 24));
            rowLabels.add(new RowLabel("Portal Delay (Min / Max s)", contentX + 16, cy + 8, 0xFFE0E0E0));
            minNetherInput = makeInput(contentX + contentW - 150, cy, 50, minNether);
            rowLabels.add(new RowLabel("/",                         contentX + contentW -  90, cy + 8, 0xFF888888));
            maxNetherInput = makeInput(contentX + contentW -  70, cy, 50, maxNether);
            cy += 24;
        }

        addSectionCard(portalCardStart, cy);

        return cy + 24;
    }

    private int initAstar(int cy) {
        // Builds the A* tab: three segmented controls and a fallback toggle in a modes card, then
        // the node cap box with its apply button. Returns the y below the node card.
        cy += 10;
        cy = addQuickFilterRow(cy, "Filter controls in this tab by text.");

        final int modeCardStart = cy;
        cy = addSectionTitle(cy, "Path Modes", 0xFF7E57C2);
        // Unlike most settings, choosing a mode sends its command at once. The index is clamped to
        // the array bounds first, so a bad index from the control cannot go past the command
        // table.
        cy = addSegmentedRow(cy, "Pathfinder Mode", PATH_MODES, pathModeIdx,
            idx -> {
                pathModeIdx = Math.max(0, Math.min(PATH_MODES.length - 1, idx));
                runCmd("bot settings pathmode " + PATH_MODE_CMDS[pathModeIdx]);
                init(width, height);
            }, 0xFF3949AB, "Select the core pathfinder mode.", true);

        // Index 1 means dynamic; the change is kept in the static only and sent by applyAll.
        cy = addSegmentedRow(cy, "Node Mode", new String[]{"Manual", "Dynamic"}, astarDynamic ? 1 : 0,
            idx -> {
                astarDynamic = (idx == 1);
                init(width, height);
            }, 0xFF6A1B9A, "Dynamic mode auto-adjusts node budget from runtime cost.", true);

        cy = addSegmentedRow(cy, "Threading", new String[]{"Sync", "Async"}, astarAsync ? 1 : 0,
            idx -> {
                astarAsync = (idx == 1);
                init(width, height);
            }, 0xFF00ACC1, "Async is recommended for large bot counts.", true);

        cy = addRowToggle(cy, "Fallback Dumb*", boolLabel(astarFallback),
                b -> { astarFallback = !astarFallback; b.setMessage(Component.literal(boolLabel(astarFallback))); },
            "If A* fails to find a path, fall back to Dumb* movement.", 0xFFE53935);

        addSectionCard(modeCardStart, cy);

        final int nodesCardStart = cy;
        cy = addSectionTitle(cy, "Node Budget", 0xFF66BB6A);

        // The filter matches the label, the button text, and the range ends as text, so "25000"
        // keeps this row.
        if (matchesFilter("Node Cap", "Apply Cap", "50", "25000")) {
            rowBounds.add(new Rect(contentX, cy, contentW, 24));
            rowLabels.add(new RowLabel("Node Cap (50 - 25000)", contentX + 16, cy + 8, 0xFFE0E0E0));

            astarNodeInput = new EditBox(font, contentX + contentW - 200, cy + 3, 90, 18, Component.empty());
            astarNodeInput.setValue(astarNodes);
            astarNodeInput.setBordered(false);
            // Strips every non-digit as the user types, so the cap text is empty or a whole
            // number.
            restrictToDigits(astarNodeInput);
            addRenderableWidget(astarNodeInput);
            inputBackgrounds.add(new Rect(astarNodeInput.getX()-3, astarNodeInput.getY()-3,
                    astarNodeInput.getWidth()+6, astarNodeInput.getHeight()+6));

            addRenderableWidget(new TSButton(contentX + contentW - 100, cy + 2, 80, 20,
                    Component.literal("Apply Cap"), TSButton.Style.ACTION, b -> applyAStarNodes())
                    .withTooltip("Apply the A* node cap immediately. Range: 50-25000."));
            cy += 30;
        }

        cy = addHelperText(cy, "Dynamic targets ~250ms/bot and clamps when planning exceeds ~500ms.", 0xFF8FA0AD);
        addSectionCard(nodesCardStart, cy);
        return cy;
    }

    private int initGameplay(int cy) {
        // Builds the Gameplay tab. The whole tab, the filter row included, is laid out after the
        // offset is applied and nothing is marked fixed, so all of it scrolls. Returns y in
        // unscrolled coordinates.
        cy += 10;
        final int unshiftedCy = cy;
        gameplayScrollStartY = cy;
        cy -= gameplayScrollOffset;  // Apply scroll offset
        cy = addQuickFilterRow(cy, "Filter controls in this tab by text.");

        final int combatCardStart = cy;
        cy = addSectionTitle(cy, "Combat & Loadout", 0xFFE53935);
        cy = addHelperText(cy, "Tune aggression, gear usage, and combat traits.", 0xFF90A4AE);

        // Target Priority - slider with a custom label
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(),
            targetPriority, -5, 5, true, "", "", 
            s -> { 
                targetPriority = s.getActualValue(); 
                s.setMessage(Component.literal(getPriorityLabel(targetPriority)));
            }) {
            @Override 
            protected void updateMessage() { 
                setMessage(Component.literal(BotManagerScreen.this.getPriorityLabel(getActualValue()))); 
            }
        }.withTooltip("Who the bot prioritises attacking.\n-5 = Mobs Only  |  0 = Equal  |  5 = Player Only")
         .setCustomAccent(0xFFE53935)
        ); cy += 24;

        // Humanize slider
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(), humanizeMult, 0.0, 1.0, false, "Humanize: ", "x",
            s -> humanizeMult = s.getActualValue())
            .withTooltip("Scales bot personality humanization.\n0.0x = robotic precision. 1.0x = full human-like wobble.\nRange: 0.0 – 1.0x.")
            .setCustomAccent(0xFF00ACC1)
        ); cy += 24;

        // Stored as a fraction from 0 to 0.6 and sent unchanged by applyAll.
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(),
            meleeMissChance, 0.0, 0.6, false, "Melee Miss Chance: ", "",
            s -> meleeMissChance = s.getActualValue())
            .withTooltip("Chance to intentionally miss a melee hit when humanization is active.\nScaled by Humanize.\nRange: 0.0 to 0.6")
            .setCustomAccent(0xFF26A69A)
        ); cy += 24;

        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(),
            meleeDelayJitter, 0.0, 12.0, true, "Melee Delay Jitter: ", " ticks",
            s -> meleeDelayJitter = s.getActualValue())
            .withTooltip("Random extra delay before melee swings.\nScaled by Humanize.\nRange: 0 to 12 ticks")
            .setCustomAccent(0xFF00796B)
        ); cy += 24;

        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(),
            meleeRangeJitter, 0.0, 1.5, false, "Melee Reach Variance: ", " blocks",
            s -> meleeRangeJitter = s.getActualValue())
            .withTooltip("Randomly shrinks effective melee reach to create edge-range whiffs.\nScaled by Humanize.\nRange: 0.0 to 1.5 blocks")
            .setCustomAccent(0xFF00695C)
        ); cy += 24;

        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(),
            meleeAimOffset, 0.0, 1.5, false, "Melee Aim Offset: ", " blocks",
            s -> meleeAimOffset = s.getActualValue())
            .withTooltip("Offsets melee aim target slightly for imperfect close-range tracking.\nScaled by Humanize.\nRange: 0.0 to 1.5 blocks")
            .setCustomAccent(0xFF2E7D32)
        ); cy += 24;

        // Bot Health
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(), botHealth, 1.0, 500.0, true, "Max Health: ", " HP",
            s -> botHealth = s.getActualValue())
            .withTooltip("Maximum HP for all bots.\nRange: 1 – 500 HP.\nApply All to activate.")
            .setCustomAccent(0xFFE53935)
        ); cy += 24;

        // Phase duration multiplier
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(), phaseMultiplier, 0.1, 5.0, false, "Phase Duration: ", "x",
            s -> phaseMultiplier = s.getActualValue())
            .withTooltip("Multiplier for how long each phase lasts.\n0.1x = very fast. 5.0x = very slow.\nRange: 0.1 – 5.0x.")
            .setCustomAccent(0xFF8E24AA)
        ); cy += 24;

        // ── Loadout Settings ──────────────────────────────────────────────────
        // Row A
        int col1 = contentX, col2 = contentX + contentW/2 + 5, halfW = contentW/2 - 5;
        addRowToggleAt(col1, cy, halfW, "Invincible", boolLabel(botInvincible), b -> { botInvincible = !botInvincible; b.setMessage(Component.literal(boolLabel(botInvincible))); }, "Bot takes zero damage from any source when ON.", 0xFFFFB300);
        addRowToggleAt(col2, cy, halfW, "Trident", boolLabel(allowTrident), b -> { allowTrident = !allowTrident; b.setMessage(Component.literal(boolLabel(allowTrident))); }, "Allows bots to throw Loyalty III Tridents (Phase 4+).", 0xFF00ACC1);
        cy += 24;

        // Row B
        addRowToggleAt(col1, cy, halfW, "Crossbow", boolLabel(allowCrossbow), b -> { allowCrossbow = !allowCrossbow; b.setMessage(Component.literal(boolLabel(allowCrossbow))); }, "Allows bots to fire Crossbows at range (Phase 3+).", 0xFF00ACC1);
        addRowToggleAt(col2, cy, halfW, "Enderpearls", boolLabel(allowPearl), b -> { allowPearl = !allowPearl; b.setMessage(Component.literal(boolLabel(allowPearl))); }, "Allows bots to throw Ender Pearls for gap-closing or escaping.", 0xFF00897B);
        cy += 24;

        // Pearl Cooldown - Full width slider
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(), pearlCooldownMult, 0.1, 5.0, false, "Pearl Cooldown: ", "x",
            s -> pearlCooldownMult = s.getActualValue())
            .withTooltip("Multiplier for the ender pearl cooldown.\n0.1x = trigger-happy. 5.0x = rare usage.\nRange: 0.1 – 5.0x.")
            .setCustomAccent(0xFF00897B)
        ); cy += 24;

        // Row C: Pearl Dim (left) + Horse (right)
        addRowToggleAt(col1, cy, halfW, "Pearl Dim",
            PEARL_DIMS[pearlDimension],
            b -> { pearlDimension = (pearlDimension + 1) % PEARL_DIMS.length; b.setMessage(Component.literal(PEARL_DIMS[pearlDimension])); },
            "Controls which dimensions bots are allowed to throw enderpearls in.",
            0xFF8E24AA);
        addRowToggleAt(col2, cy, halfW, "Horse Rider", boolLabel(allowHorse), b -> { allowHorse = !allowHorse; b.setMessage(Component.literal(boolLabel(allowHorse))); }, "If ON, phase 4+ bots can tame/saddle a horse and ride it toward A* waypoints.", 0xFF00ACC1);
        cy += 24;

        // Row D: Elytra (left) + Boat (right)
        addRowToggleAt(col1, cy, halfW, "Use Elytra", boolLabel(botUseElytra), b -> { botUseElytra = !botUseElytra; b.setMessage(Component.literal(boolLabel(botUseElytra))); }, "If ON, bots will use Elytra to close large gaps (requires clear sky).", 0xFF00ACC1);
        addRowToggleAt(col2, cy, halfW, "Boat Rider", boolLabel(allowBoat), b -> { allowBoat = !allowBoat; b.setMessage(Component.literal(boolLabel(allowBoat))); }, "If ON, bots can place/mount boats on water to chase boating players and clean up near shore.", 0xFF00ACC1);
        cy += 24;

        addSectionCard(combatCardStart, cy);

        // ── Mobility & Ranged ───────────────────────────────────────────────
        final int mobilityCardStart = cy;
        cy = addSectionTitle(cy, "Mobility & Ranged", 0xFF1E88E5);
        cy = addHelperText(cy, "Configure movement recovery and projectile behavior.", 0xFF90A4AE);

        // Row E: Redistribution (left) + Target Mode (right)
        addRowToggleAt(col1, cy, halfW, "Redistribute", boolLabel(allowRedistribution), b -> { allowRedistribution = !allowRedistribution; b.setMessage(Component.literal(boolLabel(allowRedistribution))); }, "Auto-teleports bots that fall too far behind the player.", 0xFF3949AB);
        addRowToggleAt(col2, cy, halfW, "Target Mode", TARGET_MODE_LABELS[targetModeIdx], b -> { targetModeIdx = (targetModeIdx + 1) % TARGET_MODE_LABELS.length; b.setMessage(Component.literal(TARGET_MODE_LABELS[targetModeIdx])); }, "Closest = each bot chases nearest player.\nEqual Split = distribute bots across players.\nFarthest = each bot chases farthest player.", 0xFF5E35B1);
        cy += 24;

        // Redistribution Distance - Full width
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(), redistDistance, 20.0, 500.0, true, "Redist. Distance: ", " blocks",
            s -> redistDistance = s.getActualValue())
            .withTooltip("Distance (blocks) that triggers auto-redistribution teleport.\nRange: 20 – 500 blocks.")
            .setCustomAccent(0xFF3949AB)
        ); cy += 24;

        // Projectile Accuracy - Full width
        addRenderableWidget(new TSSlider(contentX, cy, contentW, 20, Component.empty(), projAccuracy, 0.0, 2.0, false, "Projectile Inaccuracy: ", "x",
            s -> projAccuracy = s.getActualValue())
            .withTooltip("Inaccuracy multiplier for Trident & Crossbow shots.\n0.0x = perfect aimbot. 2.0x = very inaccurate.\nRange: 0.0 – 2.0x.")
            .setCustomAccent(0xFFD81B60)
        ); cy += 24;

        addSectionCard(mobilityCardStart, cy);

        // ── Inventory & Survival ────────────────────────────────────────────
        final int inventoryCardStart = cy;
        cy = addSectionTitle(cy, "Inventory & Survival", 0xFF66BB6A);
        cy = addHelperText(cy, "Control food behavior, drops, and persistence.", 0xFF90A4AE);

        // Row F: Auto Eat (left) + Auto Gapple (right)
        addRowToggleAt(col1, cy, halfW, "Auto Eat", boolLabel(autoEat),
            b -> { autoEat = !autoEat; b.setMessage(Component.literal(boolLabel(autoEat))); },
            "If ON, bots auto-eat when hunger drops by 4 bars or more.", 0xFF43A047);
        addRowToggleAt(col2, cy, halfW, "Auto Gapple", boolLabel(autoGapple),
            b -> { autoGapple = !autoGapple; b.setMessage(Component.literal(boolLabel(autoGapple))); },
            "If ON, phase 5+ bots can auto-use normal golden apples in combat.", 0xFFFFA000);
        cy += 24;

        // Row G: Drop Inventory (left) + Fire Water Escape (right)
        addRowToggleAt(col1, cy, halfW, "Drop Inventory", boolLabel(dropInventory),
            b -> { dropInventory = !dropInventory; b.setMessage(Component.literal(boolLabel(dropInventory))); },
            "If ON, bots drop inventory items on death.", 0xFFE53935);
        addRowToggleAt(col2, cy, halfW, "Fire Water Escape", boolLabel(fireWaterEscape),
            b -> { fireWaterEscape = !fireWaterEscape; b.setMessage(Component.literal(boolLabel(fireWaterEscape))); },
            "If ON, phase 3+ bots run away from fire source and place water under themselves. Disabled in Nether.", 0xFF1E88E5);
        cy += 24;

        // Row H: Gear Persistence (left)
        addRowToggleAt(col1, cy, halfW, "Gear Persistence", GEAR_PERSISTENCE_LABELS[gearPersistenceModeIdx],
            b -> {
                gearPersistenceModeIdx = (gearPersistenceModeIdx + 1) % GEAR_PERSISTENCE_LABELS.length;
                b.setMessage(Component.literal(GEAR_PERSISTENCE_LABELS[gearPersistenceModeIdx]));
            },
            "Choose what happens to upgraded sword/pickaxe/armor after death.",
            0xFF3949AB);
        cy += 24;

        addSectionCard(inventoryCardStart, cy);

        // Measured from the unshifted start so the height does not change with the scroll offset.
        gameplayContentHeight = (cy + gameplayScrollOffset) - unshiftedCy;
        return cy + gameplayScrollOffset;
    }

    private int initVocals(int cy) {
        // Builds the Vocals tab. The source card is always shown; if vocals are off, only a note
        // and the status line follow. Otherwise effects, controls for the chosen source and
        // playback shaping sliders are added. The whole tab scrolls, and y is returned in
        // unscrolled coordinates.
        cy += 10;
        // Cleared before any row is made so tick and file drops see null unless this build creates
        // a new spectrum widget.
        vocalSpectrumWidget = null;
        final int unshiftedCy = cy;
        vocalsScrollStartY = cy;
        cy -= vocalsScrollOffset;
        cy = addQuickFilterRow(cy, "Filter vocal settings by name, value, or helper text.");

        final int sourceCardStart = cy;
        cy = addSectionTitle(cy, "Voice Source", 0xFF7E57C2);
        cy = addHelperText(cy, "Enable vocals to unlock FX, recording/upload controls, and playback shaping.", 0xFF90A4AE);

        cy = addSegmentedRow(cy, "Enable Vocals", new String[]{"OFF", "ON"}, voicePersonaEnabled ? 1 : 0,
            idx -> {
                voicePersonaEnabled = (idx == 1);
                init(width, height);
            }, 0xFF8E24AA, "Master toggle for all bot vocal behavior.", true);

        // Labels come from the modes themselves, so the segmented control always follows
        // VOICE_SOURCE_MODES order.
        String[] sourceLabels = new String[VOICE_SOURCE_MODES.length];
        for (int i = 0; i < VOICE_SOURCE_MODES.length; i++) {
            sourceLabels[i] = VOICE_SOURCE_MODES[i].getLabel();
        }
        cy = addSegmentedRow(cy, "Active Source Mode", sourceLabels, voiceSourceModeIdx,
            idx -> {
                // Stores the raw index; currentVoiceSourceMode resets it to 0 if it is out of
                // range when read.
                voiceSourceModeIdx = idx;
                init(width, height);
            }, 0xFF5E35B1, "Pick where bot voice clips come from: in-game packets, local recording, or upload.", true);
        addSectionCard(sourceCardStart, cy);

        // Early return while vocals are off: the height is still recorded so scrolling works on
        // this shorter tab.
        if (!voicePersonaEnabled) {
            final int disabledCardStart = cy;
            cy = addSectionTitle(cy, "Vocals Disabled", 0xFFB0BEC5);
            cy = addHelperText(cy, "Set Enable Vocals to ON to access effects, recording/upload tools, and playback shaping.", 0xFF8FA0AD);
            if (!vocalStatusLine.isBlank()) {
                cy = addRowToggle(cy, "Vocal Status", shortenPath(vocalStatusLine, 50), b -> {}, "Last action result for local recording/upload.", 0xFF455A64);
            }
            addSectionCard(disabledCardStart, cy);
            vocalsContentHeight = (cy + vocalsScrollOffset) - unshiftedCy;
            return cy + vocalsScrollOffset;
        }

        final int fxCardStart = cy;
        cy = addSectionTitle(cy, "Effects", 0xFFFFA726);

        TSButton reverseBtn = new TSButton(contentX, cy, contentW, 24,
            Component.literal(boolLabel(voiceFxReverseEnabled)), TSButton.Style.ROW_TOGGLE,
            b -> { voiceFxReverseEnabled = !voiceFxReverseEnabled; b.setMessage(Component.literal(boolLabel(voiceFxReverseEnabled))); });
        reverseBtn.setRowLabel("FX Reverse");
        reverseBtn.withTooltip("Reverse clip playback before applying other enabled effects.");
        reverseBtn.setCustomAccent(0xFF3949AB);
        reverseBtn.active = voicePersonaEnabled;
        addRenderableWidget(reverseBtn);
        cy += 24;

        // Two columns with a 10-pixel gap; with contentW 500 each half is 245 wide and the second
        // starts at contentX + 255.
        int gap = 10;
        int halfW = (contentW - gap) / 2;
        int col1 = contentX;
        int col2 = contentX + halfW + gap;

        TSButton radioBtn = new TSButton(col1, cy, halfW, 20,
            Component.literal(boolLabel(voiceFxRadioEnabled)), TSButton.Style.ROW_TOGGLE,
            b -> { voiceFxRadioEnabled = !voiceFxRadioEnabled; b.setMessage(Component.literal(boolLabel(voiceFxRadioEnabled))); });
        radioBtn.setRowLabel("FX Radio");
        radioBtn.withTooltip("Enable radio-like bandpass distortion.");
        radioBtn.setCustomAccent(0xFF00897B);
        radioBtn.active = voicePersonaEnabled;
        addRenderableWidget(radioBtn);

        TSButton reverbBtn = new TSButton(col2, cy, halfW, 20,
            Component.literal(boolLabel(voiceFxReverbEnabled)), TSButton.Style.ROW_TOGGLE,
            b -> { voiceFxReverbEnabled = !voiceFxReverbEnabled; b.setMessage(Component.literal(boolLabel(voiceFxReverbEnabled))); });
        reverbBtn.setRowLabel("FX Reverb");
        reverbBtn.withTooltip("Enable echo/reverb space effect.");
        reverbBtn.setCustomAccent(0xFF1E88E5);
        reverbBtn.active = voicePersonaEnabled;
        addRenderableWidget(reverbBtn);
        cy += 24;

        TSButton lowQualityBtn = new TSButton(col1, cy, halfW, 20,
            Component.literal(boolLabel(voiceFxLowQualityEnabled)), TSButton.Style.ROW_TOGGLE,
            b -> { voiceFxLowQualityEnabled = !voiceFxLowQualityEnabled; b.setMessage(Component.literal(boolLabel(voiceFxLowQualityEnabled))); });
        lowQualityBtn.setRowLabel("FX Low Quality");
        lowQualityBtn.withTooltip("Enable crunchy low-bitrate style audio.");
        lowQualityBtn.setCustomAccent(0xFF6D4C41);
        lowQualityBtn.active = voicePersonaEnabled;
        addRenderableWidget(lowQualityBtn);

        TSButton bassBoostBtn = new TSButton(col2, cy, halfW, 20,
            Component.literal(boolLabel(voiceFxBassBoostEnabled)), TSButton.Style.ROW_TOGGLE,
            b -> { voiceFxBassBoostEnabled = !voiceFxBassBoostEnabled; b.setMessage(Component.literal(boolLabel(voiceFxBassBoostEnabled))); });
        bassBoostBtn.setRowLabel("FX Bass Boost");
        bassBoostBtn.withTooltip("Enable low-end enhancement.");
        bassBoostBtn.setCustomAccent(0xFFEF6C00);
        bassBoostBtn.active = voicePersonaEnabled;
        addRenderableWidget(bassBoostBtn);
        cy += 24;

        addSectionCard(fxCardStart, cy);

        final int sourceControlCardStart = cy;
        cy = addSectionTitle(cy, "Source Controls", 0xFF4FC3F7);
        VoiceSourceMode mode = currentVoiceSourceMode();

        // These rows use no-op actions and serve only as labeled read-outs for the live-packet
        // source.
        if (mode == VoiceSourceMode.IN_GAME_RECORDING) {
            cy = addRowToggle(cy, "Capture Source", "Live Packets", b -> {}, "Uses Simple Voice Chat microphone packets from players.", 0xFF3949AB);
            cy = addRowToggle(cy, "Status", voicePersonaEnabled ? "Armed" : "Disabled", b -> {}, "Bots will only capture in-game voice when source mode is In-Game Recording.", 0xFF26A69A);
        } else if (mode == VoiceSourceMode.LOCAL_RECORDING) {
            // Each click moves to the next device and wraps at the end. An empty list is
            // re-scanned first; if it is still empty the click does nothing.
            cy = addRowToggle(cy, "Microphone", selectedMicrophoneName.isBlank() ? "No Device" : selectedMicrophoneName, b -> {
                if (cachedMicDevices.isEmpty()) refreshMicrophoneDevices();
                if (!cachedMicDevices.isEmpty()) {
                    selectedMicIndex = (selectedMicIndex + 1) % cachedMicDevices.size();
                    AudioDeviceInfo info = cachedMicDevices.get(selectedMicIndex);
                    selectedMicrophoneId = info.id();
                    selectedMicrophoneName = info.displayName();
                    b.setMessage(Component.literal(selectedMicrophoneName));
                }
            }, "Choose recording microphone for Local Recording mode.", 0xFF00897B);

            rowBounds.add(new Rect(contentX, cy, contentW, 24));
            rowLabels.add(new RowLabel("Record / Preview Local Clip", contentX + 16, cy + 8, 0xFFE0E0E0));

            // Label reflects playback at build time; each click rebuilds so Preview and Stop
            // switch.
            TSButton localPreviewBtn = new TSButton(contentX + contentW - 128, cy + 2, 80, 20,
                Component.literal(PREVIEW_PLAYER.isPlaying() ? "Stop" : "Preview"), TSButton.Style.ACTION,
                b -> {
                    if (PREVIEW_PLAYER.isPlaying()) {
                        PREVIEW_PLAYER.stop();
                        vocalStatusLine = "Preview stopped";
                    } else {
                        playLocalPreview();
                    }
                    init(width, height);
                }).setCustomAccent(0xFF5E35B1).withTooltip("Play/stop the latest local recording.");
            localPreviewBtn.active = voicePersonaEnabled;
            addRenderableWidget(localPreviewBtn);

            // Stops or starts recording then rebuilds, so the circle state, tooltip and subtitle
            // match the recorder.
            TSCircle recordCircle = new TSCircle(contentX + contentW - 44, cy + 2, 20, Component.empty(), btn -> {
                if (!voicePersonaEnabled) return;
                toggleLocalRecording();
                init(width, height);
            });
            recordCircle.setRecording(LOCAL_RECORDER.isRecording());
            recordCircle.withTooltip(LOCAL_RECORDER.isRecording() ? "Stop Recording" : "Start Recording");
            recordCircle.active = voicePersonaEnabled;
            addRenderableWidget(recordCircle);
            cy += 24;

            String localStatus = localRecordingStatusText();
            cy = addRowToggle(cy, "Last Local Clip", localStatus, b -> {}, "Recorded clips are saved in recording/record/ and auto-used in Local Recording mode.", 0xFF5E35B1);
            cy = addRowAction(cy, "Upload Into Bots", "Sync Now", 0xFF00B090, b -> pushVocalSettingsToServer(true),
                "Push current vocal settings and refresh local/upload clips on the server.");

            // Display only: inactive, 74 pixels tall with a 4-pixel gap below. tick refreshes its
            // bars while this tab is open.
            vocalSpectrumWidget = new TSRectangleSpectrum(contentX, cy, contentW, 74, Component.literal("Mic Spectrum (x" + SPECTRUM_PRECISION_BARS / 48 + " precision)"));
            vocalSpectrumWidget.active = false;
            vocalSpectrumWidget.setBars(LOCAL_RECORDER.getSpectrumSnapshot());
            vocalSpectrumWidget.setCenterHint(LOCAL_RECORDER.isRecording() ? "Recording..." : "Ready");
            vocalSpectrumWidget.setSubtitle(LOCAL_RECORDER.isRecording() ? String.format("%.1fs / 6.0s", LOCAL_RECORDER.getElapsedSeconds()) : "idle");
            addRenderableWidget(vocalSpectrumWidget);
            cy += 78;
        } else {
            // The upload branch: file choice, crop sliders, import and preview, sync, and a drop
            // target spectrum.
            cy = addRowAction(cy, "Upload WAV", "Choose...", 0xFF8E24AA, b -> {
                if (!voicePersonaEnabled) return;
                chooseUploadFile();
                init(width, height);
            }, "Pick a .wav or .mp3 file from disk (clipboard fallback in headless mode).");
            String selectedName = selectedUploadFile.isBlank() ? "None" : shortenPath(selectedUploadFile, 38);
            cy = addRowToggle(cy, "Selected File", selectedName, b -> {}, "Supported formats: WAV and MP3.", 0xFF6D4C41);

            // Normalized before the sliders are built so their starting values fit the range they
            // are given.
            normalizeUploadCropWindow();
            // At least 0.1 seconds so the sliders keep a non-empty range when no file is loaded.
            double maxWindow = Math.max(0.1D, uploadPreviewDurationSeconds);
            // Each move normalizes the window and recomputes the cropped samples and bars. The
            // other slider keeps showing its old value until the next rebuild even if normalizing
            // moved it.
            TSSlider uploadStart = new TSSlider(contentX, cy, contentW, 20, Component.empty(), uploadCropStartSeconds, 0.0D, maxWindow, false, "Upload Crop Start: ", "s", s -> {
                uploadCropStartSeconds = s.getActualValue();
                normalizeUploadCropWindow();
                refreshUploadBarsFromCrop();
            });
            uploadStart.withTooltip("Crop start in source timeline. Window is relative and capped to 6.0s.");
            uploadStart.setCustomAccent(0xFF3949AB);
            // Crop, import and preview controls work only once a file has been chosen.
            uploadStart.active = voicePersonaEnabled && !selectedUploadFile.isBlank();
            addRenderableWidget(uploadStart);
            cy += 24;

            TSSlider uploadEnd = new TSSlider(contentX, cy, contentW, 20, Component.empty(), uploadCropEndSeconds, 0.0D, maxWindow, false, "Upload Crop End: ", "s", s -> {
                uploadCropEndSeconds = s.getActualValue();
                normalizeUploadCropWindow();
                refreshUploadBarsFromCrop();
            });
            uploadEnd.withTooltip("Crop end in source timeline. Window is relative and capped to 6.0s.");
            uploadEnd.setCustomAccent(0xFF1E88E5);
            uploadEnd.active = voicePersonaEnabled && !selectedUploadFile.isBlank();
            addRenderableWidget(uploadEnd);
            cy += 24;

            rowBounds.add(new Rect(contentX, cy, contentW, 24));
            rowLabels.add(new RowLabel("Import / Preview Crop", contentX + 16, cy + 8, 0xFFE0E0E0));

            TSButton importBtn = new TSButton(contentX + contentW - 172, cy + 2, 80, 20,
                Component.literal("Import"), TSButton.Style.ACTION, b -> {
                    if (!voicePersonaEnabled) return;
                    importSelectedUploadCrop();
                    init(width, height);
                }).setCustomAccent(0xFF00ACC1).withTooltip("Save cropped clip in recording/upload/.");
            importBtn.active = voicePersonaEnabled && !selectedUploadFile.isBlank();
            addRenderableWidget(importBtn);

            TSButton uploadPreviewBtn = new TSButton(contentX + contentW - 88, cy + 2, 80, 20,
                Component.literal(PREVIEW_PLAYER.isPlaying() ? "Stop" : "Preview"), TSButton.Style.ACTION,
                b -> {
                    if (PREVIEW_PLAYER.isPlaying()) {
                        PREVIEW_PLAYER.stop();
                        vocalStatusLine = "Preview stopped";
                    } else {
                        playUploadPreview();
                    }
                    init(width, height);
                }).setCustomAccent(0xFF5E35B1).withTooltip("Play/stop current cropped upload preview.");
            uploadPreviewBtn.active = voicePersonaEnabled && !selectedUploadFile.isBlank();
            addRenderableWidget(uploadPreviewBtn);
            cy += 24;

            cy = addRowAction(cy, "Upload Into Bots", "Sync Now", 0xFF00B090, b -> pushVocalSettingsToServer(true),
                "Push current vocal settings and refresh local/upload clips on the server.");
            cy = addRowToggle(cy, "Drop Zone", "Drag-in audio here (.wav/.mp3)", b -> {}, "Drag and drop an audio file directly onto the preview box.", 0xFF455A64);

            // Acts as the drop target: onFilesDrop accepts files only while the mouse is inside
            // this widget's bounds.
            vocalSpectrumWidget = new TSRectangleSpectrum(contentX, cy, contentW, 74, Component.literal("Upload Preview (x" + SPECTRUM_PRECISION_BARS / 48 + " precision)"));
            vocalSpectrumWidget.active = false;
            vocalSpectrumWidget.setBars(uploadPreviewBars);
            vocalSpectrumWidget.setCenterHint("Drag-in audio here (.wav/.mp3)");
            // Crop length is derived from the cropped sample count: 96000 samples at 48000 Hz
            // reads "2.00s crop".
            vocalSpectrumWidget.setSubtitle(uploadPreviewDurationSeconds > 0.0D
                ? String.format("%.2fs total | %.2fs crop", uploadPreviewDurationSeconds, uploadCroppedPreviewSamples.length / (double) Math.max(1, uploadPreviewSampleRate))
                : "Drag-in audio here (.wav/.mp3)");
            addRenderableWidget(vocalSpectrumWidget);
            cy += 78;
        }

        addSectionCard(sourceControlCardStart, cy);

        if (!vocalStatusLine.isBlank()) {
            cy = addRowToggle(cy, "Vocal Status", shortenPath(vocalStatusLine, 50), b -> {}, "Last action result for local recording/upload.", 0xFF455A64);
        }

        final int playbackCardStart = cy;
        cy = addSectionTitle(cy, "Playback Shaping", 0xFF66BB6A);

        // Integer seconds from 0 to 120. Raising the minimum above the maximum pulls the maximum
        // up, so min 50 with max 30 leaves both at 50; the max slider shows it only after a
        // rebuild.
        TSSlider minSlider = new TSSlider(contentX, cy, contentW, 20, Component.empty(), voiceMinDelaySeconds, 0, 120, true, "Min Talk Delay: ", "s",
            s -> {
                voiceMinDelaySeconds = (int) s.getActualValue();
                if (voiceMaxDelaySeconds < voiceMinDelaySeconds) {
                    voiceMaxDelaySeconds = voiceMinDelaySeconds;
                }
            });
        minSlider.withTooltip("Minimum random delay before a bot talks again.");
        minSlider.setCustomAccent(0xFF1E88E5);
        minSlider.active = voicePersonaEnabled;
        addRenderableWidget(minSlider);
        cy += 24;

        // Integer seconds from 1 to 300; lowering it below the minimum pulls the minimum down to
        // match.
        TSSlider maxSlider = new TSSlider(contentX, cy, contentW, 20, Component.empty(), voiceMaxDelaySeconds, 1, 300, true, "Max Talk Delay: ", "s",
            s -> {
                voiceMaxDelaySeconds = (int) s.getActualValue();
                if (voiceMaxDelaySeconds < voiceMinDelaySeconds) {
                    voiceMinDelaySeconds = voiceMaxDelaySeconds;
                }
            });
        maxSlider.withTooltip("Maximum random delay before a bot talks again.");
        maxSlider.setCustomAccent(0xFF00ACC1);
        maxSlider.active = voicePersonaEnabled;
        addRenderableWidget(maxSlider);
        cy += 24;

        // Crop length range from 1 to 4 seconds; the same push rule keeps the minimum no higher
        // than the maximum.
        TSSlider cropMinSlider = new TSSlider(contentX, cy, contentW, 20, Component.empty(), voiceMinCropSeconds, 1.0D, 4.0D, false, "Min Crop Length: ", "s",
            s -> {
                voiceMinCropSeconds = s.getActualValue();
                if (voiceMaxCropSeconds < voiceMinCropSeconds) {
                    voiceMaxCropSeconds = voiceMinCropSeconds;
                }
            });
        cropMinSlider.withTooltip("Minimum random audio crop length used for bot vocal chops.");
        cropMinSlider.setCustomAccent(0xFF8E24AA);
        cropMinSlider.active = voicePersonaEnabled;
        addRenderableWidget(cropMinSlider);
        cy += 24;

        TSSlider cropMaxSlider = new TSSlider(contentX, cy, contentW, 20, Component.empty(), voiceMaxCropSeconds, 1.0D, 4.0D, false, "Max Crop Length: ", "s",
            s -> {
                voiceMaxCropSeconds = s.getActualValue();
                if (voiceMaxCropSeconds < voiceMinCropSeconds) {
                    voiceMinCropSeconds = voiceMaxCropSeconds;
                }
            });
        cropMaxSlider.withTooltip("Maximum random audio crop length used for bot vocal chops.");
        cropMaxSlider.setCustomAccent(0xFFD81B60);
        cropMaxSlider.active = voicePersonaEnabled;
        addRenderableWidget(cropMaxSlider);
        cy += 24;

        // Percent from 0 to 200; pushVocalSettingsToServer sends it divided by 100.
        TSSlider volumeSlider = new TSSlider(contentX, cy, contentW, 20, Component.empty(), voiceVolumePercent, 0.0D, 200.0D, true, "Voice Volume: ", "%",
            s -> voiceVolumePercent = s.getActualValue());
        volumeSlider.withTooltip("Final bot vocal playback volume. 40% = current default loudness.");
        volumeSlider.setCustomAccent(0xFF43A047);
        volumeSlider.active = voicePersonaEnabled;
        addRenderableWidget(volumeSlider);
        cy += 24;
        addSectionCard(playbackCardStart, cy);

        vocalsContentHeight = (cy + vocalsScrollOffset) - unshiftedCy;
        return cy + vocalsScrollOffset;
    }

    private int initVoiceManagement(int cy) {
        // Builds the Voice Mgmt tab: a source filter, a rescan button and one row per saved clip,
        // or a single message when none are shown. The whole tab scrolls and y is returned in
        // unscrolled coordinates.
        cy += 10;
        final int unshiftedCy = cy;
        voiceManagementScrollStartY = cy;
        cy -= voiceManagementScrollOffset;
        cy = addQuickFilterRow(cy, "Filter recorded and uploaded clips by file name, source mode, or path.");

        final int libraryCardStart = cy;
        cy = addSectionTitle(cy, "Voice Management", 0xFF7E57C2);
        cy = addHelperText(cy, "Review local recordings and uploaded clips. Preview or delete any file from disk.", 0xFF90A4AE);

        cy = addSegmentedRow(cy, "Show Source", new String[]{"All", "Local Recording", "Upload"}, voiceManagementSourceFilterIdx,
                idx -> {
                    voiceManagementSourceFilterIdx = idx;
                    init(width, height);
                }, 0xFF5E35B1, "Filter the voice library by source mode.", true);

        // Rescan only rebuilds, because every build lists and decodes the clip folders again.
        cy = addRowAction(cy, "Refresh Library", "Rescan", 0xFF00B090, b -> init(width, height),
                "Reload recording/record and recording/upload from disk.");

        // Runs on every rebuild of this tab, scroll steps included, and decodes each file to get
        // its duration.
        List<VoiceManagementEntry> allEntries = scanVoiceManagementEntries();
        List<VoiceManagementEntry> entries = new ArrayList<>();
        for (VoiceManagementEntry entry : allEntries) {
            // Filter index 1 keeps local recordings and 2 keeps uploads; any other index keeps
            // everything.
            if (voiceManagementSourceFilterIdx == 1 && entry.mode() != VoiceSourceMode.LOCAL_RECORDING) {
                continue;
            }
            if (voiceManagementSourceFilterIdx == 2 && entry.mode() != VoiceSourceMode.UPLOAD) {
                continue;
            }
            entries.add(entry);
        }

        if (entries.isEmpty()) {
            // Tells apart an empty library from a non-empty one where the source filter hides
            // every clip.
            String msg = allEntries.isEmpty() ? "No clips found in recording/record or recording/upload."
                : "No clips match the active source filter.";
            cy = addRowToggle(cy, "Saved Clips", msg, b -> {},
                    "Use Rescan after recording or importing new clips.", 0xFF455A64);
            addSectionCard(libraryCardStart, cy);
            voiceManagementContentHeight = (cy + voiceManagementScrollOffset) - unshiftedCy;
            return cy + voiceManagementScrollOffset;
        }

        for (VoiceManagementEntry entry : entries) {
            cy = addVoiceManagementRow(cy, entry);
        }

        addSectionCard(libraryCardStart, cy);
        voiceManagementContentHeight = (cy + voiceManagementScrollOffset) - unshiftedCy;
        return cy + voiceManagementScrollOffset;
    }

    /**
     * Adds one clip row, 32 pixels high plus a 2-pixel gap, with the file name, a details line,
     * and Preview and Delete buttons. Text filtering happens here, so a hidden clip leaves cy
     * unchanged.
     */
    private int addVoiceManagementRow(int cy, VoiceManagementEntry entry) {
        String modeLabel = entry.mode() == VoiceSourceMode.LOCAL_RECORDING ? "Local Recording" : "Upload";
        // Details read like "Upload | 2.50s | 1.5 KB"; the full path, shortened to 120 characters,
        // is kept for the filter and the delete tooltip.
        String meta = String.format("%s | %.2fs | %s", modeLabel, entry.durationSeconds(), formatBytes(entry.sizeBytes()));
        String tooltip = shortenPath(entry.path().toAbsolutePath().toString(), 120);

        if (!matchesFilter(entry.fileName(), modeLabel, meta, tooltip)) {
            return cy;
        }

        rowBounds.add(new Rect(contentX, cy, contentW, 32));
        rowLabels.add(new RowLabel(entry.fileName(), contentX + 16, cy + 6, 0xFFE0E0E0));
        rowLabels.add(new RowLabel(meta, contentX + 16, cy + 18, 0xFF9FB0BF));

        String absPath = entry.path().toAbsolutePath().toString();
        // Stop is shown only when the player is busy and the path it is playing is this row's
        // file.
        boolean playingThis = PREVIEW_PLAYER.isPlaying() && absPath.equals(managedPreviewPath);

        TSButton previewBtn = new TSButton(contentX + contentW - 182, cy + 6, 80, 20,
                Component.literal(playingThis ? "Stop" : "Preview"), TSButton.Style.ACTION, b -> {
                    toggleManagedClipPreview(entry);
                    init(width, height);
                }).setCustomAccent(0xFF3949AB).withTooltip("Preview this clip.");
        addRenderableWidget(previewBtn);

        TSButton deleteBtn = new TSButton(contentX + contentW - 94, cy + 6, 80, 20,
                Component.literal("Delete"), TSButton.Style.ACTION, b -> {
                    deleteManagedClip(entry);
                    init(width, height);
                }).setCustomAccent(0xFFD81B60).withTooltip(tooltip);
        addRenderableWidget(deleteBtn);

        return cy + 34;
    }

    /**
     * Lists both clip folders under the game directory and sorts newest first. Any failure becomes
     * the status line, and the entries gathered so far are still returned.
     */
    private List<VoiceManagementEntry> scanVoiceManagementEntries() {
        List<VoiceManagementEntry> out = new ArrayList<>();
        try {
            Path gameDir = gameDirectoryPath();
            VoiceStoragePaths.ensureAll(gameDir);
            loadVoiceEntriesFromDir(out, VoiceStoragePaths.recordDir(gameDir), VoiceSourceMode.LOCAL_RECORDING);
            loadVoiceEntriesFromDir(out, VoiceStoragePaths.uploadDir(gameDir), VoiceSourceMode.UPLOAD);
            out.sort((a, b) -> Long.compare(b.modifiedTime(), a.modifiedTime()));
        } catch (Exception e) {
            vocalStatusLine = "Voice Management scan failed: " + e.getMessage();
        }
        return out;
    }

    /**
     * Adds regular files ending in .wav or .mp3, compared case-insensitively, from one folder; a
     * missing folder adds nothing. Each file is decoded to read its duration, which stays 0 when
     * decoding throws.
     */
    private void loadVoiceEntriesFromDir(List<VoiceManagementEntry> out, Path dir, VoiceSourceMode mode) throws Exception {
        if (!Files.isDirectory(dir)) {
            return;
        }

        // Closing the directory stream is required; Files.list holds the directory open until the
        // stream is closed.
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path path : stream.toList()) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                String lower = path.getFileName().toString().toLowerCase();
                if (!lower.endsWith(".wav") && !lower.endsWith(".mp3")) {
                    continue;
                }

                long modified = Files.getLastModifiedTime(path).toMillis();
                long size = Files.size(path);
                double duration = 0.0D;
                try {
                    VoiceAudioIO.PcmClip clip = VoiceAudioIO.readAudio(path);
                    duration = clip.durationSeconds();
                } catch (Exception ignored) {
                    // Keep row visible even if duration cannot be decoded for one file.
                }

                out.add(new VoiceManagementEntry(path, mode, path.getFileName().toString(), modified, size, duration));
            }
        }
    }

    /**
     * Clicking the clip that is playing stops it. Any other click stops whatever is playing and
     * starts this clip; if starting fails, the stored path is cleared so no row shows Stop.
     */
    private void toggleManagedClipPreview(VoiceManagementEntry entry) {
        String target = entry.path().toAbsolutePath().toString();
        if (PREVIEW_PLAYER.isPlaying() && target.equals(managedPreviewPath)) {
            PREVIEW_PLAYER.stop();
            managedPreviewPath = "";
            vocalStatusLine = "Preview stopped";
            return;
        }

        PREVIEW_PLAYER.stop();
        try {
            VoiceAudioIO.PcmClip clip = VoiceAudioIO.readAudio(entry.path());
            boolean ok = PREVIEW_PLAYER.play(clip.samples(), clip.sampleRate());
            if (ok) {
                managedPreviewPath = target;
                vocalStatusLine = "Playing " + entry.fileName();
            } else {
                managedPreviewPath = "";
                vocalStatusLine = "Preview failed: " + PREVIEW_PLAYER.getLastError();
            }
        } catch (Exception e) {
            managedPreviewPath = "";
            vocalStatusLine = "Preview failed: " + e.getMessage();
        }
    }

    /**
     * Stops any preview first so the player is not reading the file while it is deleted. When the
     * deleted file was also the selected upload, all upload preview state is reset so the Vocals
     * tab does not point at a missing file. A successful delete pushes vocal settings with a sync.
     */
    private void deleteManagedClip(VoiceManagementEntry entry) {
        Path deleted = entry.path().toAbsolutePath();
        try {
            PREVIEW_PLAYER.stop();
            if (deleted.toString().equals(managedPreviewPath)) {
                managedPreviewPath = "";
            }

            boolean removed = Files.deleteIfExists(deleted);
            if (!removed) {
                vocalStatusLine = "Clip already missing: " + entry.fileName();
                return;
            }

            if (!selectedUploadFile.isBlank()) {
                try {
                    Path selected = Path.of(selectedUploadFile).toAbsolutePath();
                    if (selected.equals(deleted)) {
                        selectedUploadFile = "";
                        uploadPreviewSamples = new short[0];
                        uploadCroppedPreviewSamples = new short[0];
                        uploadPreviewBars = new float[SPECTRUM_PRECISION_BARS];
                        uploadPreviewDurationSeconds = 0.0D;
                    }
                } catch (Exception ignored) {
                    // Invalid paths in local UI state should not block deletion.
                }
            }

            vocalStatusLine = "Deleted clip: " + entry.fileName();
            pushVocalSettingsToServer(true);
        } catch (Exception e) {
            vocalStatusLine = "Delete failed: " + e.getMessage();
        }
    }

    /**
     * Chooses the unit by size: 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728 gives "3.00
     * MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format("%.1f KB", bytes / 1024.0D);
        }
        return String.format("%.2f MB", bytes / (1024.0D * 1024.0D));
    }

    /**
     * Repairs an out-of-range index to 0 as a side effect, so later reads of voiceSourceModeIdx
     * are in range too.
     */
    private VoiceSourceMode currentVoiceSourceMode() {
        if (voiceSourceModeIdx < 0 || voiceSourceModeIdx >= VOICE_SOURCE_MODES.length) {
            voiceSourceModeIdx = 0;
        }
        return VOICE_SOURCE_MODES[voiceSourceModeIdx];
    }

    /**
     * Lists devices for 48000 Hz. The previously chosen device is kept if its id is still listed,
     * otherwise the first device is chosen; an empty list clears the whole selection.
     */
    private void refreshMicrophoneDevices() {
        cachedMicDevices = AudioDeviceRegistry.listInputDevices(48000.0f);
        if (cachedMicDevices.isEmpty()) {
            selectedMicIndex = -1;
            selectedMicrophoneId = "";
            selectedMicrophoneName = "";
            return;
        }

        int idx = -1;
        for (int i = 0; i < cachedMicDevices.size(); i++) {
            if (cachedMicDevices.get(i).id().equals(selectedMicrophoneId)) {
                idx = i;
                break;
            }
        }

        if (idx < 0) {
            idx = 0;
        }

        selectedMicIndex = idx;
        AudioDeviceInfo info = cachedMicDevices.get(idx);
        selectedMicrophoneId = info.id();
        selectedMicrophoneName = info.displayName();
    }

    /**
     * While recording, shows the elapsed time such as "Recording 2.4s"; otherwise the last file's
     * name, or "None".
     */
    private String localRecordingStatusText() {
        Path last = LOCAL_RECORDER.getLastRecordedFile();
        if (LOCAL_RECORDER.isRecording()) {
            return "Recording " + String.format("%.1fs", LOCAL_RECORDER.getElapsedSeconds());
        }
        if (last != null) {
            return last.getFileName().toString();
        }
        return "None";
    }

    /**
     * Stops an active recording; otherwise starts one with the selected device, which may be null
     * when no valid index exists. The save callback writes the saved file name into the status
     * line.
     */
    private void toggleLocalRecording() {
        if (LOCAL_RECORDER.isRecording()) {
            LOCAL_RECORDER.stopRecording();
            vocalStatusLine = "Recording stopped";
            return;
        }

        if (cachedMicDevices.isEmpty()) {
            refreshMicrophoneDevices();
        }

        AudioDeviceInfo selected = null;
        if (!cachedMicDevices.isEmpty() && selectedMicIndex >= 0 && selectedMicIndex < cachedMicDevices.size()) {
            selected = cachedMicDevices.get(selectedMicIndex);
        }

        boolean started = LOCAL_RECORDER.startRecording(gameDirectoryPath(), selected,
            saved -> vocalStatusLine = "Saved local clip: " + saved.getFileName());
        if (!started) {
            vocalStatusLine = "Could not start recorder";
        } else {
            vocalStatusLine = "Recording started";
        }
    }

    /**
     * Opens a Swing file dialog when a display is available. If the dialog is cancelled or cannot
     * be shown, the clipboard text is taken as a file path; a path that cannot be parsed, or an
     * empty clipboard, ends with a hint in the status line.
     */
    private void chooseUploadFile() {
        Path file = null;

        if (!GraphicsEnvironment.isHeadless()) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Select WAV/MP3 file");
            int result = chooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
                file = chooser.getSelectedFile().toPath();
            }
        }

        if (file == null) {
            String clipPath = Minecraft.getInstance().keyboardHandler.getClipboard();
            if (clipPath != null && !clipPath.isBlank()) {
                try {
                    file = Path.of(clipPath.trim());
                } catch (Exception ignored) {
                    file = null;
                }
            }

            if (file == null) {
                vocalStatusLine = "No file chosen. In headless mode: copy a full .wav/.mp3 path then press Choose.";
                return;
            }
        }

        loadUploadFilePreview(file);
    }

    /**
     * Loads a file and resets the crop to start at 0 and end at the shorter of the clip length and
     * 6 seconds, then recomputes bars. On failure, the earlier selection and samples are left as
     * they were.
     */
    private void loadUploadFilePreview(Path file) {
        if (!Files.isRegularFile(file)) {
            vocalStatusLine = "Invalid file path";
            return;
        }

        try {
            VoiceAudioIO.PcmClip clip = UploadedClipImporter.previewWav(file);
            selectedUploadFile = file.toAbsolutePath().toString();
            uploadPreviewDurationSeconds = clip.durationSeconds();
            uploadPreviewSampleRate = clip.sampleRate();
            uploadPreviewSamples = clip.samples();
            uploadCropStartSeconds = 0.0D;
            uploadCropEndSeconds = Math.min(uploadPreviewDurationSeconds, MAX_UPLOAD_CROP_WINDOW_SECONDS);
            normalizeUploadCropWindow();
            refreshUploadBarsFromCrop();
            vocalStatusLine = "Loaded upload file: " + file.getFileName();
        } catch (Exception e) {
            vocalStatusLine = "Upload preview failed: " + e.getMessage();
        }
    }

    /**
     * Normalizes the crop, then asks the importer to save the cropped clip. The preview samples it
     * returns replace the cropped samples and bars, so the spectrum shows what was saved.
     */
    private void importSelectedUploadCrop() {
        if (selectedUploadFile.isBlank()) {
            vocalStatusLine = "No file selected";
            return;
        }

        try {
            normalizeUploadCropWindow();
            UploadedClipImporter.ImportedClip imported =
                UploadedClipImporter.importWav(
                    gameDirectoryPath(),
                    Path.of(selectedUploadFile),
                    uploadCropStartSeconds,
                    uploadCropEndSeconds
                );

            uploadCroppedPreviewSamples = imported.previewSamples();
            uploadPreviewBars = buildSpectrumBars(uploadCroppedPreviewSamples, SPECTRUM_PRECISION_BARS);
            vocalStatusLine = "Imported clip: " + imported.savedPath().getFileName();
        } catch (Exception e) {
            vocalStatusLine = "Import failed: " + e.getMessage();
        }
    }

    /**
     * Without decoded samples or with a non-positive rate, bars and the cropped samples are reset
     * to empty. Otherwise the current window is cut from the full clip and turned into bars.
     */
    private void refreshUploadBarsFromCrop() {
        if (uploadPreviewSamples == null || uploadPreviewSamples.length == 0 || uploadPreviewSampleRate <= 0) {
            uploadPreviewBars = new float[SPECTRUM_PRECISION_BARS];
            uploadCroppedPreviewSamples = new short[0];
            return;
        }
        normalizeUploadCropWindow();
        short[] cropped = VoiceAudioIO.crop(uploadPreviewSamples, uploadPreviewSampleRate, uploadCropStartSeconds, uploadCropEndSeconds);
        uploadCroppedPreviewSamples = cropped;
        uploadPreviewBars = buildSpectrumBars(cropped, SPECTRUM_PRECISION_BARS);
    }

    /**
     * Keeps the crop window valid: both ends at least 0, both within the clip length once it is
     * known, end not before start, and span at most 6 seconds. For a 20-second clip with start 2
     * and end 12, the end becomes 8. With no clip loaded, start 3 and end 12 give end 9.
     */
    private void normalizeUploadCropWindow() {
        double maxDuration = Math.max(0.0D, uploadPreviewDurationSeconds);
        uploadCropStartSeconds = Math.max(0.0D, uploadCropStartSeconds);
        uploadCropEndSeconds = Math.max(0.0D, uploadCropEndSeconds);

        if (maxDuration > 0.0D) {
            uploadCropStartSeconds = Math.min(uploadCropStartSeconds, maxDuration);
            uploadCropEndSeconds = Math.min(uploadCropEndSeconds, maxDuration);
        }

        if (uploadCropEndSeconds < uploadCropStartSeconds) {
            uploadCropEndSeconds = uploadCropStartSeconds;
        }

        if (uploadCropEndSeconds - uploadCropStartSeconds > MAX_UPLOAD_CROP_WINDOW_SECONDS) {
            uploadCropEndSeconds = uploadCropStartSeconds + MAX_UPLOAD_CROP_WINDOW_SECONDS;
            if (maxDuration > 0.0D && uploadCropEndSeconds > maxDuration) {
                uploadCropEndSeconds = maxDuration;
                uploadCropStartSeconds = Math.max(0.0D, uploadCropEndSeconds - MAX_UPLOAD_CROP_WINDOW_SECONDS);
            }
        }
    }

    /**
     * Splits the samples into count equal blocks, the last taking any remainder, and sets each bar
     * to the mean absolute amplitude over 32768, scaled by 1.8 and capped at 1. For 48000 samples
     * and 384 bars each block holds 125 samples. With fewer samples than bars, bars past the
     * sample count stay 0.
     */
    private static float[] buildSpectrumBars(short[] samples, int count) {
        if (samples == null || samples.length == 0 || count <= 0) {
            return new float[Math.max(1, count)];
        }

        float[] bars = new float[count];
        int block = Math.max(1, samples.length / count);
        for (int i = 0; i < count; i++) {
            int from = i * block;
            int to = (i == count - 1) ? samples.length : Math.min(samples.length, from + block);
            if (from >= to) {
                continue;
            }

            double sum = 0.0D;
            for (int s = from; s < to; s++) {
                sum += Math.abs(samples[s]) / 32768.0D;
            }

            bars[i] = (float) Math.min(1.0D, (sum / (to - from)) * 1.8D);
        }
        return bars;
    }

    /**
     * Keeps the end of the text, which for a path is the file name, behind "...":
     * "abcdefghijklmno" with max 10 becomes "...ijklmno". A max under 8 just cuts the head.
     */
    private static String shortenPath(String input, int max) {
        if (input == null) {
            return "";
        }
        if (input.length() <= max) {
            return input;
        }
        if (max < 8) {
            return input.substring(0, max);
        }
        return "..." + input.substring(input.length() - (max - 3));
    }

    /**
     * Local recordings are always played at 48000 Hz here, with no rate taken from the recorder.
     */
    private void playLocalPreview() {
        short[] last = LOCAL_RECORDER.getLastRecordedSamples();
        if (last == null || last.length == 0) {
            vocalStatusLine = "No local recording to preview.";
            return;
        }

        boolean ok = PREVIEW_PLAYER.play(last, 48000);
        vocalStatusLine = ok ? "Playing local preview..." : "Preview failed: " + PREVIEW_PLAYER.getLastError();
    }

    /**
     * Prefers the cropped slice and falls back to the full clip when no crop exists; the rate is
     * forced to at least 1.
     */
    private void playUploadPreview() {
        short[] clip = uploadCroppedPreviewSamples != null && uploadCroppedPreviewSamples.length > 0
            ? uploadCroppedPreviewSamples
            : uploadPreviewSamples;

        if (clip == null || clip.length == 0) {
            vocalStatusLine = "No upload clip to preview.";
            return;
        }

        int rate = Math.max(1, uploadPreviewSampleRate);
        boolean ok = PREVIEW_PLAYER.play(clip, rate);
        vocalStatusLine = ok ? "Playing upload preview..." : "Preview failed: " + PREVIEW_PLAYER.getLastError();
    }

    private static Path gameDirectoryPath() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    /**
     * Half-open hit test against the spectrum widget; false whenever the current build has no
     * spectrum.
     */
    private boolean isPointInVocalSpectrum(int x, int y) {
        if (vocalSpectrumWidget == null) {
            return false;
        }
        int sx = vocalSpectrumWidget.getX();
        int sy = vocalSpectrumWidget.getY();
        return x >= sx && x < sx + vocalSpectrumWidget.getWidth()
            && y >= sy && y < sy + vocalSpectrumWidget.getHeight();
    }

    /**
     * Builds the Advanced tab: one greediness box whose text is kept unvalidated and sent as typed
     * by applyAll.
     */
    private int initAdvanced(int cy) {
        cy += 10;
        cy = addQuickFilterRow(cy, "Filter controls in this tab by text.");

        rowBounds.add(new Rect(contentX, cy, contentW, 24));
        rowLabels.add(new RowLabel("A* Greediness (1.0 to 10.0)", contentX + 16, cy + 8, 0xFFE0E0E0));
        aStarGreedInput = makeInput(contentX + contentW - 60, cy, 40, aStarGreediness);
        aStarGreedInput.setTooltip(Tooltip.create(Component.literal("Higher values make A* search faster but drastically reduce path quality. 1.0-2.0 is recommended.")));
        addRenderableWidget(aStarGreedInput);
        cy += 24;

        return cy;
    }

    // ── Row helpers ───────────────────────────────────────────────────────────

    private int addRowToggle(int cy, String label, String value, TSButton.OnPress action, String tooltip, int color) {
        // Adds a full-width 24-pixel row button whose label is drawn by TSButton itself. A filter
        // miss leaves cy unchanged, and a color of -1 keeps the default accent.
        if (!matchesFilter(label, value, tooltip)) {
            return cy;
        }

        TSButton btn = new TSButton(contentX, cy, contentW, 24,
                Component.literal(value), TSButton.Style.ROW_TOGGLE, action);
        btn.setRowLabel(label);
        if (tooltip != null) btn.withTooltip(tooltip);
        if (color != -1) btn.setCustomAccent(color);
        addRenderableWidget(btn);
        return cy + 24;
    }

    /**
     * Same as addRowToggle but at a given position and width with a 20-pixel height, for the
     * two-column rows; the caller advances y, so a filtered-out half just leaves a gap.
     */
    private void addRowToggleAt(int x, int y, int w, String label, String value, TSButton.OnPress action, String tooltip, int color) {
        if (!matchesFilter(label, value, tooltip)) {
            return;
        }

        TSButton btn = new TSButton(x, y, w, 20,
                Component.literal(value), TSButton.Style.ROW_TOGGLE, action);
        btn.setRowLabel(label);
        if (tooltip != null) btn.withTooltip(tooltip);
        if (color != -1) btn.setCustomAccent(color);
        addRenderableWidget(btn);
    }

    /**
     * Adds a row with a left label and a 100-pixel button 20 pixels from the right edge; filtering
     * checks the label, button text and tooltip.
     */
    private int addRowAction(int cy, String label, String btnText, int customColor, TSButton.OnPress action, String tooltip) {
        if (!matchesFilter(label, btnText, tooltip)) {
            return cy;
        }

        rowBounds.add(new Rect(contentX, cy, contentW, 24));
        rowLabels.add(new RowLabel(label, contentX + 16, cy + 8, 0xFFE0E0E0));
        TSButton btn = new TSButton(contentX + contentW - 120, cy + 2, 100, 20, Component.literal(btnText), TSButton.Style.ACTION, action);
        if (customColor != -1) btn.setCustomAccent(customColor);
        if (tooltip != null) btn.withTooltip(tooltip);
        addRenderableWidget(btn);
        return cy + 24;
    }

    /**
     * Adds a labeled row with a segmented control. Filtering checks the label, all option names
     * joined and the tooltip; a null or empty option list adds nothing. The selection is clamped
     * into range, and the control is at most 290 pixels wide with room for the label, so with
     * contentW 500 it starts at contentX + 192.
     */
    private int addSegmentedRow(int cy, String label, String[] options, int selectedIndex,
                                IntConsumer onSelect, int activeAccent,
                                String tooltip, boolean enabled) {
        String joined = options == null ? "" : String.join(" ", options);
        if (!matchesFilter(label, joined, tooltip)) {
            return cy;
        }

        if (options == null || options.length == 0) {
            return cy;
        }

        int clampedSelected = Math.max(0, Math.min(options.length - 1, selectedIndex));
        rowBounds.add(new Rect(contentX, cy, contentW, 24));
        rowLabels.add(new RowLabel(label, contentX + 16, cy + 8, 0xFFE0E0E0));

        int segmentAreaW = Math.min(290, contentW - 150);
        int segmentAreaX = contentX + contentW - segmentAreaW - 18;
        TSSegmentedControl seg = new TSSegmentedControl(segmentAreaX, cy + 2, segmentAreaW, 20,
            options, clampedSelected, onSelect)
            .setCustomAccent(activeAccent)
            .withTooltip(tooltip);
        seg.active = enabled;
        addRenderableWidget(seg);

        return cy + 24;
    }

    /**
     * Adds a small line of text and returns 14 pixels lower; the filter can hide it on its own.
     */
    private int addHelperText(int cy, String text, int color) {
        if (!matchesFilter(text)) {
            return cy;
        }

        rowLabels.add(new RowLabel(text, contentX + 16, cy + 4, color));
        return cy + 14;
    }

    /**
     * Adds a 2-pixel divider then the title 6 pixels below, returning 22 pixels under the starting
     * y; a filter miss adds neither.
     */
    private int addSectionTitle(int cy, String title, int color) {
        if (!matchesFilter(title)) {
            return cy;
        }

        rowBounds.add(new Rect(contentX, cy, contentW, 2));
        cy += 6;
        rowLabels.add(new RowLabel(title, contentX + 16, cy, color));
        cy += 16;
        return cy;
    }

    /**
     * Cards under 18 pixels tall are skipped so a section emptied by the filter leaves no empty
     * panel; others are inset 8 pixels on the sides and padded 4 above and below.
     */
    private void addSectionCard(int yStartInclusive, int yEndExclusive) {
        int h = yEndExclusive - yStartInclusive;
        if (h < 18) {
            return;
        }

        sectionCards.add(new Rect(contentX + 8, yStartInclusive - 4, contentW - 16, h + 8));
    }

    /**
     * Case-insensitive substring test of the tab's filter against each value; null values are
     * skipped, and an empty filter matches everything.
     */
    private boolean matchesFilter(String... values) {
        String query = getActiveFilterQuery();
        if (query.isBlank()) {
            return true;
        }

        String q = query.toLowerCase();
        for (String v : values) {
            if (v == null) {
                continue;
            }
            if (v.toLowerCase().contains(q)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the collapsible summary at the top right of the Vocals tab. The hover zone uses the
     * expanded height, so the panel stays open while the cursor moves into its lower part. Height
     * is capped to leave 8 pixels above bottomY: with bottomY 200 the cap is 182, so the full 104
     * still fits.
     */
    private void drawVocalsSummaryPanel(GuiGraphicsExtractor g, int bottomY) {
        int panelW = 250;
        int collapsedH = 22;
        int expandedH = 104;
        int x = width - panelW - 14;
        int y = 10;
        boolean hovered = lastMouseX >= x && lastMouseX <= x + panelW
            && lastMouseY >= y && lastMouseY <= y + expandedH;
        int panelH = hovered ? expandedH : collapsedH;
        panelH = Math.min(panelH, Math.max(collapsedH, bottomY - y - 8));

        TSRenderUtil.drawRoundedPanel(g, x, y, panelW, panelH);
        g.text(font, "Vocals Summary", x + 10, y + 8, TSTheme.TEXT_PRIMARY, false);

        if (!hovered) {
            return;
        }

        TSRenderUtil.drawDivider(g, x + 10, y + 20, panelW - 20, 0x334C5D6F);

        String src = "Source: " + currentVoiceSourceMode().getLabel();
        String fx = "FX Enabled: " + enabledFxCount() + "/5";
        String clip = currentVoiceSourceMode() == VoiceSourceMode.LOCAL_RECORDING
            ? "Clip: " + localRecordingStatusText()
            : (currentVoiceSourceMode() == VoiceSourceMode.UPLOAD
                ? "Clip: " + (selectedUploadFile.isBlank() ? "None" : shortenPath(selectedUploadFile, 24))
                : "Clip: Live packets");
        String status = vocalStatusLine == null || vocalStatusLine.isBlank() ? "Status: ready" : "Status: " + shortenPath(vocalStatusLine, 30);
        String dirty = "Unsaved: " + getDirtySettingCount();

        g.text(font, src, x + 10, y + 28, TSTheme.TEXT_SECONDARY, false);
        g.text(font, fx, x + 10, y + 40, TSTheme.TEXT_SECONDARY, false);
        g.text(font, clip, x + 10, y + 52, TSTheme.TEXT_SECONDARY, false);
        g.text(font, status, x + 10, y + 64, TSTheme.TEXT_MUTED, false);
        g.text(font, dirty, x + 10, y + 76, TSTheme.TEXT_MUTED, false);
        drawChip(g, x + 10, y + 88, voicePersonaEnabled ? "VOCALS ON" : "VOCALS OFF", voicePersonaEnabled ? 0xFF43A047 : 0xFFE53935);
        drawChip(g, x + 100, y + 88, currentVoiceSourceMode().getLabel(), 0xFF5E35B1);
    }

    /**
     * Draws a 12-pixel pill whose width is the text width plus 10, with a gradient and border
     * derived from the accent.
     */
    private void drawChip(GuiGraphicsExtractor g, int x, int y, String text, int accent) {
        int w = font.width(text) + 10;
        TSRenderUtil.fillVerticalGradient(g, x, y, w, 12,
            TSRenderUtil.blendColor(accent, 0xFFFFFFFF, 0.12F),
            TSRenderUtil.blendColor(accent, 0xFF000000, 0.28F));
        TSRenderUtil.drawBorder(g, x, y, w, 12,
            TSRenderUtil.blendColor(accent, 0xFF000000, 0.35F));
        g.text(font, text, x + 5, y + 2, 0xFFEAF2FF, false);
    }

    /**
     * Draws the unsaved count chip and, when the tab is filtered, a second chip with the filter
     * shortened to 18 characters.
     */
    private void drawGlobalStatusChips(GuiGraphicsExtractor g) {
        int x = contentX + 14;
        int y = 8;

        int dirty = getDirtySettingCount();
        String dirtyLabel = dirty > 0 ? "UNSAVED " + dirty : "ALL APPLIED";
        int dirtyAccent = dirty > 0 ? 0xFFE53935 : 0xFF43A047;
        drawChip(g, x, y, dirtyLabel, dirtyAccent);
        x += font.width(dirtyLabel) + 22;

        String filter = getActiveFilterQuery();
        if (!filter.isBlank()) {
            String f = "FILTER: " + shortenPath(filter, 18);
            drawChip(g, x, y, f, 0xFF1E88E5);
        }
    }

    /**
     * A dirty label is blended 55% toward a fixed highlight color; others keep their own color.
     */
    private int colorRowLabel(RowLabel rl) {
        if (isRowLabelDirty(rl.text())) {
            return TSRenderUtil.blendColor(rl.color(), 0xFFFFC107, 0.55F);
        }
        return rl.color();
    }

    /**
     * Maps a label to the snapshot keys it stands for by matching the normalized text, such as
     * "Names (comma-separated)" to "names comma separated" and "Debug A* Path" to "debug a path".
     * Labels not listed here are never highlighted, and an empty baseline highlights nothing.
     */
    private boolean isRowLabelDirty(String label) {
        if (baselineState.isEmpty() || label == null || label.isBlank()) {
            return false;
        }

        String n = normalizeLabel(label);
        if (n.isBlank()) {
            return false;
        }

        if (n.contains("names comma separated")) return isKeyDirty("spawnerNames");
        if (n.contains("amount per name")) return isKeyDirty("spawnerAmount");
        if (n.equals("difficulty")) return isKeyDirty("selectedDiff");
        if (n.equals("phase progression")) return isKeyDirty("spawnerPhaseProgression");
        if (n.equals("spawn mode")) return isKeyDirty("spawnModeIdx");
        if (n.equals("escape mode")) return isKeyDirty("escapeMode");
        if (n.equals("use custom x y z")) return isKeyDirty("useCustomPos");
        if (n.equals("x y z")) return isAnyKeyDirty("spawnX", "spawnY", "spawnZ");
        if (n.equals("armor tier")) return isKeyDirty("selectedArmor");
        if (n.contains("give item")) return isKeyDirty("manageItem");

        if (n.equals("mob targeting")) return isKeyDirty("mobTarget");
        if (n.equals("allow respawn")) return isKeyDirty("allowRespawn");
        if (n.equals("persistent bots")) return isKeyDirty("persistentBots");
        if (n.equals("allow towering")) return isKeyDirty("allowTowering");
        if (n.equals("debug a path")) return isKeyDirty("debugAstar");
        if (n.equals("smooth aim ms")) return isKeyDirty("smoothnessIdx");
        if (n.contains("portal delay")) return isAnyKeyDirty("minNether", "maxNether");

        if (n.equals("pathfinder mode")) return isKeyDirty("pathModeIdx");
        if (n.equals("node mode")) return isKeyDirty("astarDynamic");
        if (n.equals("threading")) return isKeyDirty("astarAsync");
        if (n.equals("fallback dumb")) return isKeyDirty("astarFallback");
        if (n.contains("node cap")) return isKeyDirty("astarNodes");

        if (n.equals("invincible")) return isKeyDirty("botInvincible");
        if (n.equals("trident")) return isKeyDirty("allowTrident");
        if (n.equals("crossbow")) return isKeyDirty("allowCrossbow");
        if (n.equals("enderpearls")) return isKeyDirty("allowPearl");
        if (n.equals("pearl dim")) return isKeyDirty("pearlDimension");
        if (n.equals("horse rider")) return isKeyDirty("allowHorse");
        if (n.equals("boat rider")) return isKeyDirty("allowBoat");
        if (n.equals("use elytra")) return isKeyDirty("botUseElytra");
        if (n.equals("redistribute")) return isKeyDirty("allowRedistribution");
        if (n.equals("target mode")) return isKeyDirty("targetModeIdx");
        if (n.equals("auto eat")) return isKeyDirty("autoEat");
        if (n.equals("auto gapple")) return isKeyDirty("autoGapple");
        if (n.equals("drop inventory")) return isKeyDirty("dropInventory");
        if (n.equals("fire water escape")) return isKeyDirty("fireWaterEscape");
        if (n.equals("gear persistence")) return isKeyDirty("gearPersistenceModeIdx");

        if (n.equals("enable vocals")) return isKeyDirty("voicePersonaEnabled");
        if (n.equals("active source mode")) return isKeyDirty("voiceSourceModeIdx");
        if (n.equals("fx reverse")) return isKeyDirty("voiceFxReverseEnabled");
        if (n.equals("fx radio")) return isKeyDirty("voiceFxRadioEnabled");
        if (n.equals("fx reverb")) return isKeyDirty("voiceFxReverbEnabled");
        if (n.equals("fx low quality")) return isKeyDirty("voiceFxLowQualityEnabled");
        if (n.equals("fx bass boost")) return isKeyDirty("voiceFxBassBoostEnabled");
        if (n.equals("microphone")) return isAnyKeyDirty("selectedMicrophoneId", "selectedMicrophoneName");
        if (n.equals("selected file")) return isKeyDirty("selectedUploadFile");

        return false;
    }

    private boolean isAnyKeyDirty(String... keys) {
        for (String k : keys) {
            if (isKeyDirty(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the baseline with the per-frame snapshot; a key missing from either side counts as
     * unchanged.
     */
    private boolean isKeyDirty(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        String before = baselineState.get(key);
        if (before == null) {
            return false;
        }
        String now = currentSnapshotCache.get(key);
        if (now == null) {
            return false;
        }
        return !before.equals(now);
    }

    /**
     * Lower-cases, turns every character other than letters, digits and spaces into a space, and
     * collapses runs: "Smooth Aim (ms)" becomes "smooth aim ms".
     */
    private static String normalizeLabel(String text) {
        return text.toLowerCase()
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Draws nothing when the content fits within the viewport plus 2 pixels. Otherwise the thumb
     * size follows the visible share and its position follows the offset: viewport 200 and content
     * 600 give a track of 196, a thumb of 65 and 131 pixels of travel, so offset 200 of 400 places
     * it 65 pixels down.
     */
    private void drawScrollBar(GuiGraphicsExtractor g, int startY, int bottomY, int contentHeight, int scrollOffset) {
        int viewportH = Math.max(1, bottomY - startY);
        if (contentHeight <= viewportH + 2) {
            return;
        }

        int trackX = width - 10;
        int trackW = 4;
        int trackY = startY + 2;
        int trackH = Math.max(10, viewportH - 4);
        g.fill(trackX, trackY, trackX + trackW, trackY + trackH, 0x2A000000);

        int maxScroll = Math.max(1, contentHeight - viewportH);
        int thumbH = Math.max(16, (int) (trackH * ((double) viewportH / contentHeight)));
        int thumbTravel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + (int) ((double) scrollOffset / maxScroll * thumbTravel);

        TSRenderUtil.fillVerticalGradient(g, trackX, thumbY, trackW, thumbH, 0xAA6A7A8A, 0xCC3C4B5A);
        TSRenderUtil.drawBorder(g, trackX, thumbY, trackW, thumbH, 0xAA8FA2B5);
    }

    /**
     * Count of the five effect flags that are on, shown as "n/5" in the summary panel.
     */
    private int enabledFxCount() {
        int c = 0;
        if (voiceFxReverseEnabled) c++;
        if (voiceFxRadioEnabled) c++;
        if (voiceFxReverbEnabled) c++;
        if (voiceFxLowQualityEnabled) c++;
        if (voiceFxBassBoostEnabled) c++;
        return c;
    }

    /**
     * Adds a labeled row with an edit box 20 pixels from the right edge, or returns null and adds
     * nothing when the filter misses both label and value.
     */
    private EditBox addRowInput(int cy, String label, String value, int inputWidth) {
        if (!matchesFilter(label, value)) {
            return null;
        }

        rowBounds.add(new Rect(contentX, cy, contentW, 24));
        rowLabels.add(new RowLabel(label, contentX + 16, cy + 8, 0xFFE0E0E0));
        return makeInput(contentX + contentW - inputWidth - 20, cy, inputWidth, value);
    }

    /**
     * The box sits 3 pixels below the row top, 18 high, borderless; its background rectangle is
     * padded 3 pixels on every side.
     */
    private EditBox makeInput(int x, int cy, int w, String value) {
        EditBox box = new EditBox(font, x, cy + 3, w, 18, Component.empty());
        box.setValue(value);
        box.setBordered(false);
        addRenderableWidget(box);
        inputBackgrounds.add(new Rect(box.getX()-3, box.getY()-3, box.getWidth()+6, box.getHeight()+6));
        return box;
    }

    /**
     * Removes every non-digit as the user types, so "12a3" becomes "123". Setting the filtered
     * value calls this responder again with text that is already clean, which ends the loop. It
     * also replaces any responder set earlier.
     */
    private void restrictToDigits(EditBox box) {
        box.setResponder(s -> {
            String filtered = s.replaceAll("\\D", "");
            if (!filtered.equals(s)) box.setValue(filtered);
        });
    }

    private static String boolLabel(boolean v) { return v ? "ON" : "OFF"; }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Prevent vanilla's automatic background drawing and blur
    }

    /**
     * Draws the whole screen each frame. The snapshot is refreshed first so label coloring and the
     * unsaved chip use this frame's values. For scrolling tabs, rows whose unscrolled position
     * lies above the scroll start, or that are marked fixed, are drawn normally; the rest are
     * drawn inside a scissor covering the content area.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        lastMouseX = mx;
        lastMouseY = my;
        currentSnapshotCache = captureCurrentStateSnapshot();

        TSRenderUtil.fillVerticalGradient(g, 0, 0, width, height, TSTheme.BG_TOP, TSTheme.BG_BOTTOM);
        TSRenderUtil.fillHorizontalGradient(g, 0, 0, width, height, 0x00000000, 0x22000000);

        g.fill(0, 0, width, 24, 0x18FFFFFF);
        g.fill(0, height - 28, width, height, 0x55000000);

        TSRenderUtil.fillHorizontalGradient(g, 0, 0, sidebarW, height, TSTheme.SIDEBAR_OUTER, TSTheme.SIDEBAR_INNER);
        g.fill(sidebarW - 2, 0, sidebarW + 1, height, 0x33000000);
        TSRenderUtil.drawDivider(g, sidebarW, 0, 1, TSTheme.SIDEBAR_BORDER);

        int bottomY = height - 40;
        TSRenderUtil.fillVerticalGradient(g, sidebarW, bottomY, width - sidebarW, height - bottomY, TSTheme.FOOTER_TOP, TSTheme.FOOTER_BOTTOM);
        TSRenderUtil.drawDivider(g, sidebarW, bottomY, width - sidebarW, TSTheme.FOOTER_BORDER);

        g.text(font, "T* Control Panel", 16, 16, TSTheme.TEXT_PRIMARY, true);
        g.text(font, "Control bots, pathing, combat, and voice", 16, 28, TSTheme.TEXT_MUTED, false);
        drawGlobalStatusChips(g);

        // Must list the same tabs as isScrollableTab; for a tab outside this list the values
        // chosen below are computed but not used.
        boolean scrollTab = currentTab == Tab.MANAGE || currentTab == Tab.GAMEPLAY
            || currentTab == Tab.VOCALS || currentTab == Tab.VOICE_MANAGEMENT;
        int activeScrollOffset = currentTab == Tab.MANAGE ? manageScrollOffset
            : currentTab == Tab.GAMEPLAY ? gameplayScrollOffset
            : currentTab == Tab.VOCALS ? vocalsScrollOffset
            : voiceManagementScrollOffset;
        int activeScrollStartY = currentTab == Tab.MANAGE ? manageScrollStartY
            : currentTab == Tab.GAMEPLAY ? gameplayScrollStartY
            : currentTab == Tab.VOCALS ? vocalsScrollStartY
            : voiceManagementScrollStartY;
        int activeContentHeight = currentTab == Tab.MANAGE ? manageContentHeight
            : currentTab == Tab.GAMEPLAY ? gameplayContentHeight
            : currentTab == Tab.VOCALS ? vocalsContentHeight
            : voiceManagementContentHeight;

        if (scrollTab) {
            drawScrollBar(g, activeScrollStartY, bottomY, activeContentHeight, activeScrollOffset);
        }

        if (!sectionCards.isEmpty()) {
            if (scrollTab) {
                // Cards of scrolling tabs are clipped to the content area between the scroll start
                // and the footer.
                g.enableScissor(sidebarW + 1, activeScrollStartY, width, bottomY);
            }
            for (Rect card : sectionCards) {
                // Skips cards wholly above or below the viewport before drawing.
                if (scrollTab && (card.y() + card.h() < activeScrollStartY || card.y() > bottomY)) {
                    continue;
                }
                TSRenderUtil.drawRoundedPanel(g, card.x(), card.y(), card.w(), card.h());
            }
            if (scrollTab) {
                g.disableScissor();
            }
        }

        if (scrollTab) {
            // A widget counts as scrolled when it is not fixed, lies right of the sidebar, and its
            // unscrolled y (current y plus offset) is at or below the scroll start. Such a widget
            // is shown only while it fits entirely in the viewport, which also stops hidden
            // widgets from taking clicks. With offset 48 and start 60, a widget now at y 100 came
            // from y 148 and is visible.
            for (GuiEventListener w : this.children()) {
                if (w instanceof AbstractWidget aw) {
                    if (!fixedElements.contains(aw) && aw.getY() + activeScrollOffset >= activeScrollStartY && aw.getX() >= sidebarW) {
                        aw.visible = aw.getY() >= activeScrollStartY && (aw.getY() + aw.getHeight()) <= bottomY;
                    } else {
                        aw.visible = true;
                    }
                }
            }
        } else {
            for (GuiEventListener w : this.children()) {
                if (w instanceof AbstractWidget aw) aw.visible = true;
            }
        }

        // Fixed (non-scrolling) elements; scrolling ones are drawn below inside the scissor
        for (Rect r : rowBounds) {
            // Fixed pass: draws only entries above the scroll start in unscrolled terms, or marked
            // fixed, without clipping.
            if (scrollTab && r.y() + activeScrollOffset >= activeScrollStartY && !fixedElements.contains(r)) {
                continue;
            }
            if (mx >= r.x() && mx <= r.x() + r.w() && my >= r.y() && my <= r.y() + r.h()) {
                g.fill(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), 0x0AFFFFFF);
            }
        }

        for (Rect r : inputBackgrounds) {
            if (scrollTab && r.y() + activeScrollOffset >= activeScrollStartY && !fixedElements.contains(r)) {
                continue;
            }
            g.fill(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), 0x60000000);
            g.fill(r.x(), r.y() + r.h() - 1, r.x() + r.w(), r.y() + r.h(), 0x30FFFFFF);
        }

        for (RowLabel rl : rowLabels) {
            if (scrollTab && rl.y() + activeScrollOffset >= activeScrollStartY && !fixedElements.contains(rl)) {
                continue;
            }
            g.text(font, rl.text(), rl.x(), rl.y(), colorRowLabel(rl), false);
        }

        for (ChipLabel chip : groupChipLabels) {
            // Chips are never added to fixedElements, so only their position decides which pass
            // draws them.
            if (scrollTab && chip.y() + activeScrollOffset >= activeScrollStartY) {
                continue;
            }
            drawChip(g, chip.x(), chip.y(), chip.text(), chip.accent());
        }

        if (scrollTab) {
            // Scrolled pass: the mirror of the tests above, drawn under the scissor so rows moving
            // past the top edge are cut off.
            g.enableScissor(sidebarW + 1, activeScrollStartY, width, bottomY);

            for (Rect r : rowBounds) {
                if (r.y() + activeScrollOffset < activeScrollStartY || fixedElements.contains(r)) continue;
                if (mx >= r.x() && mx <= r.x() + r.w() && my >= r.y() && my <= r.y() + r.h()) {
                    g.fill(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), 0x0AFFFFFF);
                }
            }

            for (Rect r : inputBackgrounds) {
                if (r.y() + activeScrollOffset < activeScrollStartY || fixedElements.contains(r)) continue;
                g.fill(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), 0x60000000);
                g.fill(r.x(), r.y() + r.h() - 1, r.x() + r.w(), r.y() + r.h(), 0x30FFFFFF);
            }

            for (RowLabel rl : rowLabels) {
                if (rl.y() + activeScrollOffset < activeScrollStartY || fixedElements.contains(rl)) continue;
                g.text(font, rl.text(), rl.x(), rl.y(), colorRowLabel(rl), false);
            }

            for (ChipLabel chip : groupChipLabels) {
                if (chip.y() + activeScrollOffset < activeScrollStartY) continue;
                drawChip(g, chip.x(), chip.y(), chip.text(), chip.accent());
            }

            g.disableScissor();
        }

        // The base screen draws the widgets after the custom layers, so buttons and boxes sit over
        // labels and cards.
        super.extractRenderState(g, mx, my, delta);

        // Drawn after the widgets so the panel covers whatever lies under it.
        if (currentTab == Tab.VOCALS) {
            drawVocalsSummaryPanel(g, bottomY);
        }

        // Render tooltips AFTER all content to ensure they're on top (not clipped by scissor)
        for (GuiEventListener w : this.children()) {
            if (w instanceof TSButton btn && btn.isHovered() && btn.getTooltipText() != null && btn.visible) {
                TSTooltips.renderTooltip(g, font, btn.getTooltipText(), mx, my);
            } else if (w instanceof TSSlider sld && sld.isHovered() && sld.getTooltipText() != null) {
                TSTooltips.renderTooltip(g, font, sld.getTooltipText(), mx, my);
            } else if (w instanceof TSCircle circle && circle.isHovered() && circle.getTooltipText() != null) {
                TSTooltips.renderTooltip(g, font, circle.getTooltipText(), mx, my);
            } else if (w instanceof TSSegmentedControl seg && seg.isHovered() && seg.getTooltipText() != null) {
                TSTooltips.renderTooltip(g, font, seg.getTooltipText(), mx, my);
            }
        }
    }

    /**
     * Each tick updates the Apply All label and state. On the Vocals tab it also moves recorder
     * and player errors into the status line and refreshes the spectrum for the current source.
     */
    @Override
    public void tick() {
        super.tick();

        refreshApplyAllButtonState();

        if (currentTab != Tab.VOCALS) {
            return;
        }

        // Each error is shown once and then cleared at its source; when both report in the same
        // tick, the preview error overwrites the recorder error.
        String recorderErr = LOCAL_RECORDER.getLastError();
        if (recorderErr != null && !recorderErr.isBlank()) {
            vocalStatusLine = "Recorder error: " + recorderErr;
            LOCAL_RECORDER.clearError();
        }

        String previewErr = PREVIEW_PLAYER.getLastError();
        if (previewErr != null && !previewErr.isBlank()) {
            vocalStatusLine = "Preview error: " + previewErr;
            PREVIEW_PLAYER.clearLastError();
        }

        if (vocalSpectrumWidget == null) {
            return;
        }

        if (currentVoiceSourceMode() == VoiceSourceMode.LOCAL_RECORDING) {
            if (LOCAL_RECORDER.isRecording()) {
                vocalSpectrumWidget.setBars(LOCAL_RECORDER.getSpectrumSnapshot());
                vocalSpectrumWidget.setSubtitle(String.format("%.1fs / 6.0s", LOCAL_RECORDER.getElapsedSeconds()));
            } else {
                // When not recording, the last clip's bars are rebuilt every tick from its
                // samples, or cleared when no clip exists.
                short[] last = LOCAL_RECORDER.getLastRecordedSamples();
                if (last.length > 0) {
                    vocalSpectrumWidget.setBars(buildSpectrumBars(last, SPECTRUM_PRECISION_BARS));
                    vocalSpectrumWidget.setSubtitle(LOCAL_RECORDER.getLastRecordedFile() != null
                        ? LOCAL_RECORDER.getLastRecordedFile().getFileName().toString()
                        : "last clip");
                } else {
                    vocalSpectrumWidget.setBars(new float[SPECTRUM_PRECISION_BARS]);
                    vocalSpectrumWidget.setSubtitle("idle");
                }
            }
        } else if (currentVoiceSourceMode() == VoiceSourceMode.UPLOAD) {
            vocalSpectrumWidget.setBars(uploadPreviewBars);
            vocalSpectrumWidget.setCenterHint("Drag-in audio here (.wav/.mp3)");
            vocalSpectrumWidget.setSubtitle(uploadPreviewDurationSeconds > 0.0D
                ? String.format("%.2fs total | %.2fs crop", uploadPreviewDurationSeconds,
                uploadCroppedPreviewSamples.length / (double) Math.max(1, uploadPreviewSampleRate))
                : "no clip");
        }
    }

    /**
     * Copies the text of every edit box that exists into its static; boxes still null leave their
     * stored value as it was.
     */
    private void saveInputStates() {
        if (nameInput      != null) spawnerNames   = nameInput.getValue();
        if (amountInput    != null) spawnerAmount  = amountInput.getValue();
        if (itemInput      != null) manageItem     = itemInput.getValue();
        if (minNetherInput != null) minNether      = minNetherInput.getValue();
        if (maxNetherInput != null) maxNether      = maxNetherInput.getValue();
        if (astarNodeInput != null) astarNodes     = astarNodeInput.getValue();
        if (aStarGreedInput != null) aStarGreediness = aStarGreedInput.getValue();
        if (xInput         != null) spawnX         = xInput.getValue();
        if (yInput         != null) spawnY         = yInput.getValue();
        if (zInput         != null) spawnZ         = zInput.getValue();
    }

    /**
     * Saves typed text, resets the offsets of every tab except the one being opened, then
     * rebuilds; reopening a tab later starts it at the top.
     */
    private void switchTab(Tab t) { saveInputStates(); 
        if (t != Tab.MANAGE) manageScrollOffset = 0;
        if (t != Tab.GAMEPLAY) gameplayScrollOffset = 0;
        if (t != Tab.VOCALS) vocalsScrollOffset = 0;
        if (t != Tab.VOICE_MANAGEMENT) voiceManagementScrollOffset = 0;
        currentTab = t; init(width, height);
    }

    /**
     * Sends one command per setting, in order: pathing, behavior, portal timing, node cap, A*
     * switches, then gameplay and vocal settings. It then takes a new baseline so nothing reads as
     * unsaved, and closes the panel. Spawner fields and escape mode are not sent here but are
     * still part of the new baseline.
     */
    private void applyAll() {
        saveInputStates();
        runCmd("bot settings pathmode "   + PATH_MODE_CMDS[pathModeIdx]);
        // Greediness is sent as the raw text of its box, without parsing.
        runCmd("bot settings greediness " + aStarGreediness);
        runCmd("bot settings mobtarget "  + mobTarget);
        runCmd("bot settings respawn "    + allowRespawn);
        runCmd("bot settings persistentbots " + persistentBots);
        runCmd("bot settings debugastar " + debugAstar);
        runCmd("bot settings smoothness " + SMOOTH_VALS[smoothnessIdx]);
        runCmd("bot settings allowtowering " + allowTowering);
        runCmd("bot gamerule min_sec_range_nether_entering " + minNether);
        runCmd("bot gamerule max_sec_range_nether_entering " + maxNether);
        applyAStarNodes();
        runCmd("bot settings astar dynamic " + astarDynamic);
        runCmd("bot settings astar fallback " + astarFallback);
        runCmd("bot settings astar async " + astarAsync);
        runCmd("bot gameplay phasemultiplier " + phaseMultiplier);
        runCmd("bot gameplay allowtrident " + allowTrident);
        runCmd("bot gameplay allowcrossbow " + allowCrossbow);
        runCmd("bot gameplay allowhorse " + allowHorse);
        runCmd("bot gameplay allowboat " + allowBoat);
        runCmd("bot gameplay bothealth " + botHealth);
        runCmd("bot gameplay botinvincible " + botInvincible);
        runCmd("bot gameplay allowredistribution " + allowRedistribution);
        runCmd("bot gameplay redistdistance " + redistDistance);
        runCmd("bot gameplay targetmode " + TARGET_MODE_CMDS[targetModeIdx]);
        runCmd("bot gameplay projaccuracy " + projAccuracy);
        runCmd("bot gameplay allowpearl " + allowPearl);
        runCmd("bot gameplay pearlcooldownmult " + pearlCooldownMult);
        runCmd("bot gameplay pearldimension " + pearlDimension);
        runCmd("bot gameplay botuseelytra " + botUseElytra);
        // Truncated toward zero, so a stored 2.7 is sent as 2.
        runCmd("bot gameplay targetpriority " + (int) targetPriority);
        runCmd("bot gameplay humanize " + humanizeMult);
        runCmd("bot gameplay meleemisschance " + meleeMissChance);
        runCmd("bot gameplay meleedelayjitter " + meleeDelayJitter);
        runCmd("bot gameplay meleereachvariance " + meleeRangeJitter);
        runCmd("bot gameplay meleeaimoffset " + meleeAimOffset);
        runCmd("bot gameplay autoeat " + autoEat);
        runCmd("bot gameplay autogapple " + autoGapple);
        runCmd("bot gameplay firewaterescape " + fireWaterEscape);
        runCmd("bot gameplay dropinventory " + dropInventory);
        runCmd("bot gameplay gearpersistence " + GEAR_PERSISTENCE_CMDS[gearPersistenceModeIdx]);
        pushVocalSettingsToServer(true);
        baselineState.clear();
        baselineState.putAll(captureCurrentStateSnapshot());
        refreshApplyAllButtonState();
        onClose();
    }

    /**
     * Normalizes the crop window, then sends every vocal setting. Text values go through
     * quoteCmdArg so spaces and quotes survive. The reverse flag is sent under two command names,
     * and syncNow adds a final sync command.
     */
    private void pushVocalSettingsToServer(boolean syncNow) {
        normalizeUploadCropWindow();
        runCmd("bot gameplay voicemincrop " + voiceMinCropSeconds);
        runCmd("bot gameplay voicemaxcrop " + voiceMaxCropSeconds);
        runCmd("bot gameplay voicevolume " + (voiceVolumePercent / 100.0D));
        runCmd("bot gameplay voicepersona " + voicePersonaEnabled);
        // Uses the raw index; elsewhere currentVoiceSourceMode repairs it before use.
        runCmd("bot gameplay voicesource " + VOICE_SOURCE_MODES[voiceSourceModeIdx].getCommandValue());
        runCmd("bot gameplay voicereversed " + voiceFxReverseEnabled);
        runCmd("bot gameplay voicefxreverse " + voiceFxReverseEnabled);
        runCmd("bot gameplay voicefxradio " + voiceFxRadioEnabled);
        runCmd("bot gameplay voicefxreverb " + voiceFxReverbEnabled);
        runCmd("bot gameplay voicefxlowquality " + voiceFxLowQualityEnabled);
        runCmd("bot gameplay voicefxbassboost " + voiceFxBassBoostEnabled);
        runCmd("bot gameplay voicemicid " + quoteCmdArg(selectedMicrophoneId));
        runCmd("bot gameplay voicemicname " + quoteCmdArg(selectedMicrophoneName));
        runCmd("bot gameplay voiceuploadfile " + quoteCmdArg(selectedUploadFile));
        runCmd("bot gameplay voiceuploadcropstart " + uploadCropStartSeconds);
        runCmd("bot gameplay voiceuploadcropend " + uploadCropEndSeconds);
        runCmd("bot gameplay voicemindelay " + voiceMinDelaySeconds);
        runCmd("bot gameplay voicemaxdelay " + voiceMaxDelaySeconds);
        if (syncNow) {
            runCmd("bot gameplay voicesync");
        }
        vocalStatusLine = "Vocal settings pushed to bots";
    }

    /**
     * Shows the unsaved count, such as "Apply All (3)", and disables the button when nothing
     * differs from the baseline; does nothing before the button exists.
     */
    private void refreshApplyAllButtonState() {
        if (applyAllButton == null) {
            return;
        }
        int dirty = getDirtySettingCount();
        applyAllButton.setMessage(Component.literal(dirty > 0 ? "Apply All (" + dirty + ")" : "Apply All"));
        applyAllButton.active = dirty > 0;
    }

    /**
     * Builds a fresh snapshot rather than using the per-frame cache because tick also calls it. A
     * baseline key missing from the new snapshot counts as changed.
     */
    private int getDirtySettingCount() {
        if (baselineState.isEmpty()) {
            return 0;
        }
        Map<String, String> now = captureCurrentStateSnapshot();
        int dirty = 0;
        for (Map.Entry<String, String> e : baselineState.entrySet()) {
            String key = e.getKey();
            String before = e.getValue();
            String after = now.get(key);
            if (after == null || !after.equals(before)) {
                dirty++;
            }
        }
        return dirty;
    }

    /**
     * Produces every tracked setting as a string keyed by a fixed name. Edit boxes contribute
     * their live text through currentFieldValue, so typing marks a setting unsaved before any
     * save. Doubles use String.valueOf, so 1 and 1.0 become different strings.
     */
    private Map<String, String> captureCurrentStateSnapshot() {
        Map<String, String> out = new LinkedHashMap<>();

        out.put("spawnerNames", currentFieldValue(nameInput, spawnerNames));
        out.put("spawnerAmount", currentFieldValue(amountInput, spawnerAmount));
        out.put("manageItem", currentFieldValue(itemInput, manageItem));
        out.put("minNether", currentFieldValue(minNetherInput, minNether));
        out.put("maxNether", currentFieldValue(maxNetherInput, maxNether));
        out.put("astarNodes", currentFieldValue(astarNodeInput, astarNodes));
        out.put("aStarGreediness", currentFieldValue(aStarGreedInput, aStarGreediness));
        out.put("spawnX", currentFieldValue(xInput, spawnX));
        out.put("spawnY", currentFieldValue(yInput, spawnY));
        out.put("spawnZ", currentFieldValue(zInput, spawnZ));

        out.put("selectedDiff", String.valueOf(selectedDiff));
        out.put("spawnerPhase", String.valueOf(spawnerPhase));
        out.put("spawnerAggression", String.valueOf(spawnerAggression));
        out.put("spawnerPhaseProgression", String.valueOf(spawnerPhaseProgression));
        out.put("spawnModeIdx", String.valueOf(spawnModeIdx));
        out.put("useCustomPos", String.valueOf(useCustomPos));
        out.put("selectedArmor", String.valueOf(selectedArmor));
        out.put("pathModeIdx", String.valueOf(pathModeIdx));

        out.put("mobTarget", String.valueOf(mobTarget));
        out.put("allowRespawn", String.valueOf(allowRespawn));
        out.put("persistentBots", String.valueOf(persistentBots));
        out.put("debugAstar", String.valueOf(debugAstar));
        out.put("smoothnessIdx", String.valueOf(smoothnessIdx));
        out.put("astarDynamic", String.valueOf(astarDynamic));
        out.put("astarFallback", String.valueOf(astarFallback));
        out.put("astarAsync", String.valueOf(astarAsync));
        out.put("voiceMinCropSeconds", String.valueOf(voiceMinCropSeconds));
        out.put("voiceMaxCropSeconds", String.valueOf(voiceMaxCropSeconds));
        out.put("voiceVolumePercent", String.valueOf(voiceVolumePercent));
        out.put("phaseMultiplier", String.valueOf(phaseMultiplier));
        out.put("allowTrident", String.valueOf(allowTrident));
        out.put("allowCrossbow", String.valueOf(allowCrossbow));
        out.put("allowHorse", String.valueOf(allowHorse));
        out.put("allowBoat", String.valueOf(allowBoat));
        out.put("botHealth", String.valueOf(botHealth));
        out.put("botInvincible", String.valueOf(botInvincible));
        out.put("allowRedistribution", String.valueOf(allowRedistribution));
        out.put("redistDistance", String.valueOf(redistDistance));
        out.put("targetModeIdx", String.valueOf(targetModeIdx));
        out.put("projAccuracy", String.valueOf(projAccuracy));
        out.put("allowPearl", String.valueOf(allowPearl));
        out.put("pearlCooldownMult", String.valueOf(pearlCooldownMult));
        out.put("botUseElytra", String.valueOf(botUseElytra));
        out.put("allowTowering", String.valueOf(allowTowering));
        out.put("targetPriority", String.valueOf(targetPriority));
        out.put("humanizeMult", String.valueOf(humanizeMult));
        out.put("meleeMissChance", String.valueOf(meleeMissChance));
        out.put("meleeDelayJitter", String.valueOf(meleeDelayJitter));
        out.put("meleeRangeJitter", String.valueOf(meleeRangeJitter));
        out.put("meleeAimOffset", String.valueOf(meleeAimOffset));
        out.put("autoEat", String.valueOf(autoEat));
        out.put("voicePersonaEnabled", String.valueOf(voicePersonaEnabled));
        out.put("voiceSourceModeIdx", String.valueOf(voiceSourceModeIdx));
        out.put("voiceFxReverseEnabled", String.valueOf(voiceFxReverseEnabled));
        out.put("voiceFxRadioEnabled", String.valueOf(voiceFxRadioEnabled));
        out.put("voiceFxReverbEnabled", String.valueOf(voiceFxReverbEnabled));
        out.put("voiceFxLowQualityEnabled", String.valueOf(voiceFxLowQualityEnabled));
        out.put("voiceFxBassBoostEnabled", String.valueOf(voiceFxBassBoostEnabled));
        out.put("selectedMicrophoneId", selectedMicrophoneId);
        out.put("selectedMicrophoneName", selectedMicrophoneName);
        out.put("selectedUploadFile", selectedUploadFile);
        out.put("uploadCropStartSeconds", String.valueOf(uploadCropStartSeconds));
        out.put("uploadCropEndSeconds", String.valueOf(uploadCropEndSeconds));
        out.put("voiceMinDelaySeconds", String.valueOf(voiceMinDelaySeconds));
        out.put("voiceMaxDelaySeconds", String.valueOf(voiceMaxDelaySeconds));
        out.put("autoGapple", String.valueOf(autoGapple));
        out.put("fireWaterEscape", String.valueOf(fireWaterEscape));
        out.put("dropInventory", String.valueOf(dropInventory));
        out.put("gearPersistenceModeIdx", String.valueOf(gearPersistenceModeIdx));
        out.put("escapeMode", String.valueOf(escapeMode));
        out.put("pearlDimension", String.valueOf(pearlDimension));

        return out;
    }

    /**
     * Live box text when the box exists, else the stored text, with null stored text read as an
     * empty string.
     */
    private static String currentFieldValue(EditBox box, String fallback) {
        if (box != null) {
            return box.getValue();
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * Parses the live cap text and clamps it to 50..25000. "30" is sent as 50; empty, non-numeric
     * or too-large-for-int text falls back to 25000.
     */
    private void applyAStarNodes() {
        int cap = Math.max(50, Math.min(25000, parseInt(currentFieldValue(astarNodeInput, astarNodes), 25000)));
        runCmd("bot settings astar nodes " + cap);
    }

    /**
     * Saves typed text, sets the spawn mode first so it applies to the new bots, then sends a
     * create or spawn command per name followed by role and phase progression commands. With names
     * "A, B", amount 2, Hard, phase 3 and aggression 0 and no coordinates, A gets "bot create A 2
     * difficulty.hard 3 0". An unparsable amount becomes 1; empty names send nothing but still
     * close the panel.
     */
    private void spawnBots() {
        saveInputStates();
        // Set spawn mode FIRST before spawning bots
        runCmd("bot settings spawnmode " + SPAWN_MODES[spawnModeIdx].toUpperCase());
        String names = spawnerNames.trim();
        int amt = parseInt(spawnerAmount, 1);
        String diff = DIFFS[selectedDiff];
        String roleCmd = escapeMode ? "ESCAPE" : "HUNTER";
        // Command format: bot create <name> <amount> <difficulty> <startPhase> <aggressionLevel>
        // Or bot spawn <name> <amount> <difficulty> <x> <y> <z> <startPhase> <aggressionLevel>
        String baseCmd = useCustomPos && !spawnX.isEmpty() && !spawnY.isEmpty() && !spawnZ.isEmpty()
            ? "bot spawn %s %d %s %s %s %s %d %d"
            : "bot create %s %d %s %d %d";

        if (names.contains(",")) {
            // Empty pieces are skipped, so "A,,B" spawns A and B only.
            for (String n : names.split(",")) {
                String name = n.trim();
                if (!name.isEmpty()) {
                    String cmd;
                    if (useCustomPos && !spawnX.isEmpty() && !spawnY.isEmpty() && !spawnZ.isEmpty()) {
                        cmd = String.format(baseCmd, name, amt, diff, spawnX, spawnY, spawnZ, spawnerPhase, spawnerAggression);
                    } else {
                        cmd = String.format(baseCmd, name, amt, diff, spawnerPhase, spawnerAggression);
                    }
                    runCmd(cmd);
                    runCmd("bot group role " + name + " " + roleCmd);
                    runCmd("bot group phaseprogression " + name + " " + spawnerPhaseProgression);
                }
            }
        } else if (!names.isEmpty()) {
            String cmd;
            if (useCustomPos && !spawnX.isEmpty() && !spawnY.isEmpty() && !spawnZ.isEmpty()) {
                cmd = String.format(baseCmd, names, amt, diff, spawnX, spawnY, spawnZ, spawnerPhase, spawnerAggression);
            } else {
                cmd = String.format(baseCmd, names, amt, diff, spawnerPhase, spawnerAggression);
            }
            runCmd(cmd);
            runCmd("bot group role " + names + " " + roleCmd);
            runCmd("bot group phaseprogression " + names + " " + spawnerPhaseProgression);
        }
        onClose();
    }

    /**
     * Sends command text without a leading slash through the current connection; without a
     * connection the command is dropped without notice.
     */
    private void runCmd(String cmd) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        if (c != null) c.sendCommand(cmd);
    }

    /**
     * Escapes backslashes before quotes so the added escapes are not doubled: C:\a"b becomes
     * "C:\\a\"b". Null becomes an empty quoted string.
     */
    private static String quoteCmdArg(String input) {
        if (input == null) {
            return "\"\"";
        }
        return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Returns the default for empty text or any NumberFormatException, including values beyond int
     * range.
     */
    private static int parseInt(String s, int def) {
        try { return s.isEmpty() ? def : Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Accepts a drop only on the Vocals tab in Upload mode and only over the spectrum widget,
     * using the last mouse position from rendering. The first .wav or .mp3 in the list is loaded
     * and the tab rebuilt; other cases only set a status message.
     */
    @Override
    public void onFilesDrop(List<Path> paths) {
        super.onFilesDrop(paths);
        if (paths == null || paths.isEmpty()) {
            return;
        }

        if (currentTab != Tab.VOCALS || currentVoiceSourceMode() != VoiceSourceMode.UPLOAD) {
            vocalStatusLine = "File dropped, but Upload mode is not active.";
            return;
        }

        if (!isPointInVocalSpectrum(lastMouseX, lastMouseY)) {
            vocalStatusLine = "Drop file on the upload preview box.";
            return;
        }

        Path selected = null;
        for (Path path : paths) {
            if (path == null) {
                continue;
            }
            String name = path.getFileName() != null ? path.getFileName().toString().toLowerCase() : "";
            if (name.endsWith(".wav") || name.endsWith(".mp3")) {
                selected = path;
                break;
            }
        }

        if (selected == null) {
            vocalStatusLine = "Unsupported file. Use .wav or .mp3";
            return;
        }

        loadUploadFilePreview(selected);
        init(width, height);
    }

    /**
     * Returning false keeps a singleplayer game running while the panel is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    
    /**
     * Stops the static recorder and player, which would otherwise keep running after the panel
     * closes. It then reloads the menu blur post effect by reflection when blur is above 0,
     * ignoring any failure, before handing off to the base close.
     */
    @Override public void onClose() { 
        if (LOCAL_RECORDER.isRecording()) {
            LOCAL_RECORDER.stopRecording();
        }
        PREVIEW_PLAYER.stop();

        // Reload the menu blur effect via reflection when the screen closes
        if (minecraft != null && minecraft.gameRenderer != null) {
            try {
                int blur = minecraft.options.menuBackgroundBlurriness().get();
                if (blur > 0) {
                    Method m = minecraft.gameRenderer.getClass()
                        .getDeclaredMethod("loadEffect", Identifier.class);
                    m.setAccessible(true);
                    m.invoke(minecraft.gameRenderer, Identifier.withDefaultNamespace("shaders/post/menu_blur.json"));
                }
            } catch (Exception ignored) {}
        }
        super.onClose(); 
    }

    /**
     * Over the content area of a scrolling tab the wheel is always consumed, even at a limit.
     * Scrolling up, a positive scrollY, lowers the offset by 16 per notch, and the tab is rebuilt
     * only when the offset actually changed.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isScrollableTab() && mouseX >= sidebarW) {
            if (applyScrollToCurrentTab((int) (-scrollY * SCROLL_SPEED))) {
                this.init();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Arrow and page keys scroll a scrolling tab even while an edit box has focus. Home and End
     * are left to a focused edit box for cursor moves. They use a quarter of the int range so
     * adding the current offset cannot overflow, and clampScroll then pins the result to the
     * bottom or top.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isScrollableTab()) {
            int delta = 0;
            int keyCode = event.key();

            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                delta = SCROLL_SPEED;
            } else if (keyCode == GLFW.GLFW_KEY_UP) {
                delta = -SCROLL_SPEED;
            } else if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
                delta = SCROLL_SPEED * 6;
            } else if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
                delta = -SCROLL_SPEED * 6;
            } else if (keyCode == GLFW.GLFW_KEY_END && !(getFocused() instanceof EditBox)) {
                delta = Integer.MAX_VALUE / 4;
            } else if (keyCode == GLFW.GLFW_KEY_HOME && !(getFocused() instanceof EditBox)) {
                delta = Integer.MIN_VALUE / 4;
            }

            if (delta != 0) {
                if (applyScrollToCurrentTab(delta)) {
                    this.init();
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    private boolean isScrollableTab() {
        return currentTab == Tab.MANAGE || currentTab == Tab.GAMEPLAY
            || currentTab == Tab.VOCALS || currentTab == Tab.VOICE_MANAGEMENT;
    }

    /**
     * Falls back to 20 for tabs that do not scroll.
     */
    private int getCurrentScrollStartY() {
        if (currentTab == Tab.MANAGE) return manageScrollStartY;
        if (currentTab == Tab.GAMEPLAY) return gameplayScrollStartY;
        if (currentTab == Tab.VOCALS) return vocalsScrollStartY;
        if (currentTab == Tab.VOICE_MANAGEMENT) return voiceManagementScrollStartY;
        return 20;
    }

    /**
     * Viewport ends where the footer begins, 40 pixels above the screen bottom, and is never under
     * 1 pixel.
     */
    private int getCurrentScrollViewportHeight() {
        int bottomY = height - 40;
        int startY = getCurrentScrollStartY();
        return Math.max(1, bottomY - startY);
    }

    private int getCurrentScrollContentHeight() {
        if (currentTab == Tab.MANAGE) return manageContentHeight;
        if (currentTab == Tab.GAMEPLAY) return gameplayContentHeight;
        if (currentTab == Tab.VOCALS) return vocalsContentHeight;
        if (currentTab == Tab.VOICE_MANAGEMENT) return voiceManagementContentHeight;
        return 0;
    }

    /**
     * Adds delta to the current tab's offset and clamps it to 0..content - viewport. With content
     * 600 and viewport 250 the limit is 350, so 340 plus 16 gives 350. Returns whether the offset
     * changed, so callers rebuild only when needed.
     */
    private boolean applyScrollToCurrentTab(int delta) {
        int visibleHeight = getCurrentScrollViewportHeight();
        int maxScroll = Math.max(0, getCurrentScrollContentHeight() - visibleHeight);

        if (currentTab == Tab.MANAGE) {
            int next = clampScroll(manageScrollOffset + delta, maxScroll);
            boolean changed = next != manageScrollOffset;
            manageScrollOffset = next;
            return changed;
        }

        if (currentTab == Tab.GAMEPLAY) {
            int next = clampScroll(gameplayScrollOffset + delta, maxScroll);
            boolean changed = next != gameplayScrollOffset;
            gameplayScrollOffset = next;
            return changed;
        }

        if (currentTab == Tab.VOCALS) {
            int next = clampScroll(vocalsScrollOffset + delta, maxScroll);
            boolean changed = next != vocalsScrollOffset;
            vocalsScrollOffset = next;
            return changed;
        }

        if (currentTab == Tab.VOICE_MANAGEMENT) {
            int next = clampScroll(voiceManagementScrollOffset + delta, maxScroll);
            boolean changed = next != voiceManagementScrollOffset;
            voiceManagementScrollOffset = next;
            return changed;
        }

        return false;
    }

    /**
     * Bounds a scroll value to 0..maxScroll; callers pass a maxScroll that is never negative.
     */
    private static int clampScroll(int value, int maxScroll) {
        if (value < 0) {
            return 0;
        }
        if (value > maxScroll) {
            return maxScroll;
        }
        return value;
    }
}
