// Stand-in for Mixin's Mixins.addConfiguration and its weaving: the handlers of each mixin that a mixins json names are
// found by their annotations, and the stand-in game's target methods call them through modifyReturnValue, inject and
// modifyArg where the real Mixin would have woven them in.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private record Handler(Object mixin, Method method, String point) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new HashMap<>();

    private Mixins() {
    }

    public static void addConfiguration(String configFile) {
        try (Reader reader = new InputStreamReader(Mixins.class.getClassLoader().getResourceAsStream(configFile), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            // Only these two arrays are read, so mixins that a config lists under server are never
            // registered, unlike Mixin.
            for (String side : new String[]{"mixins", "client"}) {
                if (config.has(side)) {
                    for (JsonElement name : config.getAsJsonArray(side)) {
                        register(Class.forName(config.get("package").getAsString() + "." + name.getAsString()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mixin config " + configFile + " could not be applied", e);
        }
    }

    private static void register(Class<?> mixinClass) throws ReflectiveOperationException {
        Constructor<?> constructor = mixinClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        // Mixin never constructs a mixin class, but here each handler runs on this separate
        // instance, so this inside a handler is not the target object.
        Object mixin = constructor.newInstance();
        for (Method method : mixinClass.getDeclaredMethods()) {
            String[] targets;
            String point;
            if (method.getAnnotation(ModifyReturnValue.class) instanceof ModifyReturnValue modify) {
                targets = modify.method();
                point = "RETURN";
            } else if (method.getAnnotation(Inject.class) instanceof Inject inject) {
                targets = inject.method();
                point = inject.at()[0].value();
            } else if (method.getAnnotation(ModifyArg.class) instanceof ModifyArg modify) {
                targets = modify.method();
                point = "ARG" + modify.index();
            } else {
                continue;
            }
            method.setAccessible(true);
            // The @Mixin priority is ignored, and handlers run in the order getDeclaredMethods
            // gives, which Java leaves unspecified.
            for (Class<?> target : mixinClass.getAnnotation(Mixin.class).value()) {
                for (String name : targets) {
                    // The descriptor is cut off, so every overload of a name shares these
                    // handlers, unlike Mixin.
                    HANDLERS.computeIfAbsent(target.getName() + "." + name.replaceAll("\\(.*", ""), key -> new ArrayList<>())
                            .add(new Handler(mixin, method, point));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T modifyReturnValue(Object target, String method, T value, Object... args) {
        for (Handler handler : handlers(target, method, "RETURN")) {
            Object[] callArgs = new Object[args.length + 1];
            callArgs[0] = value;
            System.arraycopy(args, 0, callArgs, 1, args.length);
            value = (T) call(handler, callArgs);
        }
        return value;
    }

    public static void inject(Object target, String method, String at, Object... args) {
        for (Handler handler : handlers(target, method, at)) {
            Object[] callArgs = Arrays.copyOf(args, args.length + 1);
            callArgs[args.length] = new CallbackInfo();
            call(handler, callArgs);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T modifyArg(Object target, String method, int index, T arg) {
        for (Handler handler : handlers(target, method, "ARG" + index)) {
            arg = (T) call(handler, arg);
        }
        return arg;
    }

    private static List<Handler> handlers(Object target, String method, String point) {
        return HANDLERS.getOrDefault(target.getClass().getName() + "." + method, List.of()).stream()
                .filter(handler -> handler.point().equals(point))
                .toList();
    }

    // a handler may take fewer of the target's arguments than there are
    private static Object call(Handler handler, Object... args) {
        try {
            return handler.method().invoke(handler.mixin(), Arrays.copyOf(args, handler.method().getParameterCount()));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
