// Stand-in for Minecraft's language table: English text from assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Translations {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static final Map<String, String> TEXT = new ConcurrentHashMap<>();
    private static final Set<String> LOADED = new HashSet<>();

    private Translations() {}

    /** Looks the key up (in Minecraft's table and each namespace a dot-separated part of it names) and fills in the arguments. */
    static String format(String key, Object[] args) {
        // Here the tables are read on the first lookup, only in English, and only for minecraft
        // and the namespaces named by a key's dot parts. Minecraft loads its language tables up
        // front when resources load, not per key.
        load("minecraft");
        for (String part : key.split("\\.")) load(part);
        String text = TEXT.get(key);
        if (text == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = ARGUMENT.matcher(text);
        int end = 0, next = 0;
        while (m.find()) {
            out.append(text, end, m.start());
            end = m.end();
            String type = m.group(2);
            if (type.equals("%")) { out.append('%'); continue; }
            if (!type.equals("s")) return text;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return text;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(text.substring(end)).toString();
    }

    private static synchronized void load(String namespace) {
        if (!LOADED.add(namespace)) return;
        try {
            Enumeration<URL> files = Translations.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> TEXT.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language file of " + namespace, e);
        }
    }
}
