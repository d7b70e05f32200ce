/*
 * Shows a settings screen with four stacked toggle buttons and a Done button, all bound to the
 * config held by TierTagger's manager. Each toggle flips its setting, saves at once, and relabels
 * itself through the matching text helper so the label shows the new value. Closing saves again
 * and switches back to the parent screen given to the constructor.
 */
package net.zaldario.tiertagger.config;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.zaldario.tiertagger.TierTagger;

public class TTConfigScreen extends class_437 {
    private final class_437 parent;
    private class_4185 enabledButton;
    private class_4185 iconButton;
    private class_4185 positionButton;
    private class_4185 tablistButton;

    public TTConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Submodes Tier Tagger"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Fetched once; the click handlers capture this reference and read the current value at
        // click time, not the value from when the buttons were built.
        TierTaggerConfig config = TierTagger.getManager().getConfig();
        // Buttons are 200 wide and centred on x; the column starts 60 above the middle and each 24
        // step leaves a 4 px gap between 20-high buttons, so a 400x300 screen puts them at y 90,
        // 114, 138 and 162.
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 2 - 60;
        this.enabledButton = this.method_37063(class_4185.method_46430(enabledText(config.isEnabled()), button -> {
            config.setEnabled(!config.isEnabled());
            TierTagger.getManager().saveConfig();
            button.method_25355(enabledText(config.isEnabled()));
        }).method_46434(x, y, 200, 20).method_46431());

        y += 24;
        this.iconButton = this.method_37063(class_4185.method_46430(iconText(config.isShowGamemodeIcons()), button -> {
            // The master flag alone decides the new value, and the three per-location icon flags
            // are forced to match it, so one click overwrites any mixed state loaded from the
            // file.
            boolean next = !config.isShowGamemodeIcons();
            config.setShowGamemodeIcons(next);
            config.setShowIconsAboveNametags(next);
            config.setShowIconsInTabList(next);
            config.setShowIconsInGui(next);
            TierTagger.getManager().saveConfig();
            button.method_25355(iconText(next));
        }).method_46434(x, y, 200, 20).method_46431());

        y += 24;
        this.positionButton = this.method_37063(class_4185.method_46430(positionText(config.isTierPositionLeft()), button -> {
            config.setTierPositionLeft(!config.isTierPositionLeft());
            TierTagger.getManager().saveConfig();
            button.method_25355(positionText(config.isTierPositionLeft()));
        }).method_46434(x, y, 200, 20).method_46431());

        y += 24;
        this.tablistButton = this.method_37063(class_4185.method_46430(tablistText(config.isPlayerList()), button -> {
            config.setPlayerList(!config.isPlayerList());
            TierTagger.getManager().saveConfig();
            button.method_25355(tablistText(config.isPlayerList()));
        }).method_46434(x, y, 200, 20).method_46431());

        // Anchored 32 above the bottom edge and routed through method_25419, so it saves before
        // leaving.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 100, this.field_22790 - 32, 200, 20).method_46431());
    }

    @Override
    public void method_25419() {
        TierTagger.getManager().saveConfig();
        // When field_22787 is null the save still runs but no screen switch happens.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The backdrop is filled before the title and the super call, so both land on top of it.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xD00A0D14);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Colour comes from field_1060 when true and field_1061 when false; tablistText uses the same
     * pair.
     */
    private class_2561 enabledText(boolean value) {
        return class_2561.method_43470(value ? "Enabled" : "Disabled")
                .method_27694(style -> style.method_10977(value ? class_124.field_1060 : class_124.field_1061));
    }

    private class_2561 iconText(boolean value) {
        return class_2561.method_43470("Gamemode icons: " + (value ? "Shown" : "Hidden"));
    }

    private class_2561 positionText(boolean left) {
        return class_2561.method_43470("Tier Position: " + (left ? "Left" : "Right"));
    }

    private class_2561 tablistText(boolean value) {
        return class_2561.method_43470("Tablist: " + (value ? "Enabled" : "Disabled"))
                .method_27694(style -> style.method_10977(value ? class_124.field_1060 : class_124.field_1061));
    }
}
