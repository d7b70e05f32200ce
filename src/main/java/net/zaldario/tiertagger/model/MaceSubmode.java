/*
 * Defines the fixed list of mace submodes, with overall first, and finds them by id or by loosely
 * written source names. bySourceName lowercases the name and strips everything except letters and
 * digits. It then maps known aliases to ids and otherwise compares against each mode's normalized
 * title and id.
 */
package net.zaldario.tiertagger.model;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_2561;

public record MaceSubmode(String id, String title, String iconGlyph) {
    public static final String OVERALL_ID = "overall";
    public static final MaceSubmode OVERALL = new MaceSubmode(OVERALL_ID, "Overall", "");

    public static final int GUI_ICON_SIZE = 16;
    public static final int FILTER_ICON_SIZE = 12;
    public static final int NAMETAG_ICON_SIZE = 12;

    /**
     * The info screen lists submodes in this order.
     */
    public static final List<MaceSubmode> ALL = List.of(
            MaceSubmode.OVERALL,
            new MaceSubmode("lt_mace", "LT Mace", "\uea16"),
            new MaceSubmode("ht_mace", "HT Mace", "\uea12"),
            new MaceSubmode("rocket_mace", "Rocket Mace", "\uea13"),
            new MaceSubmode("og_mace", "OG Mace", "\uea14"),
            new MaceSubmode("rod_mace", "Rod Mace", "\uea15"),
            new MaceSubmode("spear_mace", "Spear Mace", "\uea11")
    );

    public static Optional<MaceSubmode> byId(String id) {
        // The match ignores case, so "LT_MACE" finds lt_mace; an unknown id gives an empty result.
        return ALL.stream().filter(mode -> mode.id.equalsIgnoreCase(id)).findFirst();
    }

    public static Optional<MaceSubmode> bySourceName(String name) {
        // "Low Tier Mace" normalizes to "lowtiermace" and resolves to lt_mace. A null name becomes
        // the empty string, which matches no alias, title or id.
        String normalized = normalizeModeName(name);
        return switch (normalized) {
            case "lt", "ltmace", "lowtiermace", "lowtier" -> byId("lt_mace");
            case "ht", "htmace", "hightiermace", "hightier" -> byId("ht_mace");
            case "rocket", "rocketmace" -> byId("rocket_mace");
            case "og", "ogmace", "originalmace" -> byId("og_mace");
            case "rod", "rodmace", "fishingrod", "fishingrodmace" -> byId("rod_mace");
            case "spear", "spearmace" -> byId("spear_mace");
            // Names without an alias end up here; for example, "Overall" matches the overall mode
            // through its id.
            default -> ALL.stream()
                    .filter(mode -> normalizeModeName(mode.title()).equals(normalized) || normalizeModeName(mode.id()).equals(normalized))
                    .findFirst();
        };
    }

    private static String normalizeModeName(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public boolean isOverall() {
        // The check compares ids, so any instance whose id is overall counts, not only the OVERALL
        // constant.
        return OVERALL_ID.equals(id);
    }

    public class_2561 asComponent() {
        return class_2561.method_43470(title);
    }
}
