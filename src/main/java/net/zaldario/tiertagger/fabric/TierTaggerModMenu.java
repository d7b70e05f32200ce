/*
 * Supplies Mod Menu with a factory that builds the mod's config screen, TTConfigScreen.
 */
package net.zaldario.tiertagger.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.zaldario.tiertagger.config.TTConfigScreen;

public class TierTaggerModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return TTConfigScreen::new;
    }
}
