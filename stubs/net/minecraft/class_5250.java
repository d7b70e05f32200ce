// Stand-in for Minecraft's MutableText (intermediary class_5250): literal content, a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content) {
        this.content = content;
    }

    public class_5250 method_10852(class_2561 text) {
        this.siblings.add(text);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(this.style));
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(formatting == class_124.field_1067 ? this.style.method_10982(true) : this.style.method_10977(formatting));
    }

    @Override
    public class_2583 method_10866() {
        return this.style;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(this.content).method_10862(this.style);
        copy.siblings.addAll(this.siblings);
        return copy;
    }

    @Override
    public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parent) {
        class_2583 merged = this.style.withParent(parent);
        Optional<T> result = visitor.accept(merged, this.content);
        for (int i = 0; result.isEmpty() && i < this.siblings.size(); i++) {
            result = this.siblings.get(i).method_27658(visitor, merged);
        }
        return result;
    }

    /**
     * Gives the plain text, where Minecraft's toString describes the content, siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
