/*
 * Shows a full profile for one player. The screen opens over another screen and returns to it when
 * closed. Rendering draws the name, the region, and the points with the role. It then draws one
 * line per submode in MaceSubmode.ALL order, using the peak-aware tier text or a grey Unranked.
 */
package net.zaldario.tiertagger.tierlist;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.zaldario.tiertagger.TierTagger;
import net.zaldario.tiertagger.model.MacePlayer;
import net.zaldario.tiertagger.model.MaceSubmode;

public class PlayerInfoScreen extends class_437 {
    private final class_437 parent;
    private final MacePlayer player;

    public PlayerInfoScreen(class_437 parent, MacePlayer player) {
        super(class_2561.method_43470(player.name()));
        this.parent = parent;
        this.player = player;
    }

    @Override
    protected void method_25426() {
        // The button is 200 wide and starts 100 to the left of center, so it sits centered, 32
        // pixels above the bottom edge.
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 - 32, 200, 20).method_46431());
    }

    @Override
    public void method_25419() {
        // Closing switches back to the screen this one was opened from.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xD00A0D14);
        context.method_27534(field_22793, class_2561.method_43470("Submodes Profile"), field_22789 / 2, 20, 0xFFFFFF);

        int x = field_22789 / 2 - 120;
        int y = 58;
        // The panel spans x-12 to x+252 across and 46 to 212 down. The three header rows end at y
        // 94, and the six submode rows, 14 apart, run from 118 to 188, so they all fit inside the
        // panel.
        context.method_25294(x - 12, y - 12, x + 252, y + 154, 0xAA0A0D14);

        context.method_27535(field_22793, class_2561.method_43470(player.name()).method_27692(class_124.field_1067), x, y, 0xFFFFFF);
        y += 18;
        context.method_27535(field_22793, class_2561.method_43470(regionLine()), x, y, TierTagger.regionColor(player.region()));
        y += 18;
        context.method_27535(field_22793, class_2561.method_43470(player.points() + " pts  |  " + player.role()), x, y, 0xDB3E3E);
        y += 24;

        for (MaceSubmode mode : MaceSubmode.ALL) {
            // Overall is skipped so that only real submodes get a row.
            if (mode.isOverall()) continue;

            class_2561 tier = player.tierFor(mode)
                    .map(value -> value.asComponent(true))
                    .orElseGet(() -> class_2561.method_43470("Unranked").method_27694(style -> style.method_36139(0x6F7785)));

            context.method_27535(field_22793, class_2561.method_43470(mode.title() + ": ").method_27692(class_124.field_1080).method_10852(tier), x, y, 0xFFFFFF);
            y += 14;
        }

        // This is called after the custom drawing so that the Done button is drawn over the panel.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private String regionLine() {
        // A blank region, including the empty default from the builder, shows as Unknown.
        return player.region().isBlank() ? "Region: Unknown" : "Region: " + player.region();
    }
}
