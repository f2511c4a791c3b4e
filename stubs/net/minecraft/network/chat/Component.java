// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

/** Text: a literal, or a translation key with arguments (and a fallback), then appended parts. */
public final class Component {
    /**
     * This also accepts %d and treats it like %s; the game's text takes only s and %, and shows
     * the whole translation unfilled for any other conversion.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String key;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(null, text, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, key, args);
    }

    public static Component translatableWithFallback(String key, String fallback) {
        return new Component(key, fallback, new Object[0]);
    }

    public Component append(String text) {
        siblings.add(literal(text));
        return this;
    }

    /** The text as shown: the translation with %s / %1$s filled from the arguments, then the parts. */
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            Matcher m = FORMAT.matcher(Language.getInstance().getOrDefault(key, text));
            int next = 0;
            while (m.find()) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A missing argument leaves just its placeholder as written, where the game shows
                // the whole translation unfilled.
                Object arg = i < args.length ? args[i] : m.group();
                String value = m.group(2).equals("%") ? "%"
                        : arg instanceof Component c ? c.getString() : String.valueOf(arg);
                m.appendReplacement(out, Matcher.quoteReplacement(value));
            }
            m.appendTail(out);
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
