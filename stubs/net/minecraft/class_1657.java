// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): a game profile, and the scoreboard line under its name.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_11890 {
    private final GameProfile profile;
    public class_2561 belowName;

    public class_1657(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return this.profile;
    }

    // only the client's own player has a HUD to show messages on
    public void method_7353(class_2561 message, boolean overlay) {
    }

    @Override
    public String method_5820() {
        return this.profile.name();
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(this.profile.name());
    }
}
