// Stand-in for Minecraft's StringVisitable (intermediary class_5348): only what the mod and the stand-in game use.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    default String getString() {
        StringBuilder builder = new StringBuilder();
        method_27658((style, string) -> {
            builder.append(string);
            return Optional.empty();
        }, class_2583.field_24360);
        return builder.toString();
    }

    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String asString);
    }
}
