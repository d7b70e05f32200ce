/*
 * Holds every user setting in one mutable object: Lombok generates its getters, setters and both
 * constructors, and Gson reads and writes its fields as JSON. The field initializers are the
 * defaults, kept for any key a loaded file leaves out. Submode is stored as a string id and
 * display mode as an enum; their getters fall back to defaults on unknown or null values, and the
 * cycle methods step through each list in order, wrapping at the end.
 */
package net.zaldario.tiertagger.config;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import net.zaldario.tiertagger.model.MaceSubmode;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TierTaggerConfig implements Serializable {
    private static final String DEFAULT_DATA_URL = "https://www.playsakura.net/rankings";
    private static final String DEFAULT_SAKURA_API_URL = "https://www.playsakura.net/api/rankings/overall";

    private boolean enabled = true;
    private TierDisplayMode displayMode = TierDisplayMode.BESIDE_NAME;
    private boolean showTierBesideNametag = true;
    private boolean showTiersAboveNametags = false;
    private boolean showGamemodeIcons = true;
    private boolean tierPositionLeft = false;
    private boolean showIconsAboveNametags = true;
    private boolean overrideCustomServerNametags = true;
    private boolean playerList = true;
    private boolean showIconsInTabList = true;
    private boolean showTierInSearchGui = true;
    private boolean showIconsInGui = true;
    private boolean showHeadsInGui = true;
    private boolean showPointsInGui = true;
    private boolean hideDuplicateEntries = true;
    private boolean debugLogging = false;
    private boolean showUnranked = false;
    /**
     * Kept as the raw id string, so an unknown id read from the file stays as written until
     * cycleSubmode replaces it.
     */
    private String submode = "overall";
    private String dataUrl = DEFAULT_DATA_URL;
    private String sakuraApiUrl = DEFAULT_SAKURA_API_URL;
    private int retiredColor = 0x76A9FF;
    private LinkedTreeMap<String, Integer> tierColors = defaultColors();

    /**
     * Declared by hand, so Lombok generates no getter for submode; this one returns the parsed
     * submode, falling back to OVERALL for an unknown id.
     */
    public MaceSubmode getSubmode() {
        return MaceSubmode.byId(this.submode).orElse(MaceSubmode.OVERALL);
    }

    public MaceSubmode cycleSubmode() {
        // If the current submode were absent from ALL, indexOf's -1 would make the next index 0.
        int currentIndex = MaceSubmode.ALL.indexOf(getSubmode());
        // Example with three entries: index 2 gives (2 + 1) % 3 = 0, wrapping to the first.
        MaceSubmode next = MaceSubmode.ALL.get((currentIndex + 1) % MaceSubmode.ALL.size());
        this.submode = next.id();
        return next;
    }

    public TierDisplayMode cycleDisplayMode() {
        TierDisplayMode[] modes = TierDisplayMode.values();
        // Goes through getDisplayMode, so a null mode counts as BESIDE_NAME and advances to
        // ABOVE_HEAD; OFF (ordinal 2) wraps to BESIDE_NAME.
        TierDisplayMode next = modes[(getDisplayMode().ordinal() + 1) % modes.length];
        this.displayMode = next;
        return next;
    }

    public TierDisplayMode getDisplayMode() {
        return this.displayMode == null ? TierDisplayMode.BESIDE_NAME : this.displayMode;
    }

    /**
     * Restores only the display toggles to their initializer values; submode, URLs, colours,
     * retiredColor, debugLogging, showUnranked and hideDuplicateEntries keep their current values.
     */
    public void resetDisplaySettings() {
        this.enabled = true;
        this.displayMode = TierDisplayMode.BESIDE_NAME;
        this.showTierBesideNametag = true;
        this.showTiersAboveNametags = false;
        this.showGamemodeIcons = true;
        this.tierPositionLeft = false;
        this.showIconsAboveNametags = true;
        this.overrideCustomServerNametags = true;
        this.playerList = true;
        this.showIconsInTabList = true;
        this.showTierInSearchGui = true;
        this.showIconsInGui = true;
        this.showHeadsInGui = true;
        this.showPointsInGui = true;
    }

    /**
     * Built per instance, so editing one config's map never touches another's.
     */
    private static LinkedTreeMap<String, Integer> defaultColors() {
        LinkedTreeMap<String, Integer> colors = new LinkedTreeMap<>();
        colors.put("HT1", 0xF1C40F);
        colors.put("LT1", 0xFFA600);
        colors.put("HT2", 0xBDC3C7);
        colors.put("LT2", 0x95A5A6);
        colors.put("HT3", 0xFF8531);
        colors.put("LT3", 0xF37324);
        colors.put("HT4", 0x55FFFF);
        colors.put("LT4", 0xAAFFFF);
        colors.put("HT5", 0x5555FF);
        colors.put("LT5", 0xAAAAFF);
        return colors;
    }

    public enum TierDisplayMode {
        BESIDE_NAME("Beside name"),
        ABOVE_HEAD("Above head"),
        OFF("Off");

        private final String label;

        TierDisplayMode(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }
    }
}
