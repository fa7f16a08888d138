// Stand-in for NeoForge's ModConfigSpec: a tree of typed, commented config values kept in a night-config file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private final Map<List<String>, String> translations;
    private CommentedFileConfig config;

    private ModConfigSpec(Builder builder) {
        values = List.copyOf(builder.values);
        sectionComments = Map.copyOf(builder.sectionComments);
        translations = Map.copyOf(builder.translations);
        for (ConfigValue<?> value : values) value.spec = this;
    }

    public boolean isLoaded() { return config != null; }

    public List<ConfigValue<?>> getValues() { return values; }

    /** The translation key given for a section or value path, or null. */
    public String getTranslation(List<String> path) { return translations.get(path); }

    /** Takes the loaded file, puts the default in place of each missing or invalid value, and saves if it corrected any. */
    public void acceptConfig(CommentedFileConfig file) {
        boolean changed = false;
        // Keys in the file that the spec does not define stay in place here; NeoForge removes them
        // while correcting.
        for (ConfigValue<?> value : values) {
            Object raw = file.get(value.path);
            Object corrected = value.correct(raw);
            if (corrected != raw) {
                file.set(value.path, corrected);
                changed = true;
            }
            if (value.comment != null && !value.comment.equals(file.getComment(value.path))) {
                file.setComment(value.path, value.comment);
                changed = true;
            }
        }
        for (var section : sectionComments.entrySet())
            if (file.contains(section.getKey()) && !section.getValue().equals(file.getComment(section.getKey()))) {
                file.setComment(section.getKey(), section.getValue());
                changed = true;
            }
        config = file;
        if (changed) file.save();
    }

    public void save() {
        if (config == null) throw new IllegalStateException("Cannot save config value before config is loaded");
        config.save();
    }

    public static final class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final Map<List<String>, String> translations = new LinkedHashMap<>();
        private String comment;
        private String translation;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            List<String> path = List.copyOf(currentPath);
            if (comment != null) sectionComments.put(path, comment);
            if (translation != null) translations.put(path, translation);
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalArgumentException("Unbalanced push/pop: " + currentPath);
            return new ModConfigSpec(this);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return Collections.unmodifiableList(path);
        }

        private <V extends ConfigValue<?>> V add(V added) {
            ConfigValue<?> value = added;
            value.comment = comment;
            if (translation != null) translations.put(value.path, translation);
            comment = null;
            translation = null;
            values.add(value);
            return added;
        }
    }

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private String comment;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        /** The stored value once the spec is loaded, the default before. */
        public T get() {
            // Before loading this returns the default, whereas NeoForge throws an
            // IllegalStateException.
            if (spec == null || spec.config == null) return defaultValue;
            return convert(spec.config.get(path));
        }

        public void set(T value) {
            if (spec == null || spec.config == null)
                throw new IllegalStateException("Cannot set config value before config is loaded");
            spec.config.set(path, value);
        }

        /** The raw value itself when it is valid, else the default. */
        abstract Object correct(Object raw);

        abstract T convert(Object raw);
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue); }

        @Override Object correct(Object raw) { return raw instanceof Boolean ? raw : getDefault(); }

        @Override Boolean convert(Object raw) { return raw instanceof Boolean b ? b : getDefault(); }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        /**
         * An out-of-range number is replaced by the default here; NeoForge clamps it to the
         * nearest bound instead.
         */
        @Override Object correct(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min && n.intValue() <= max
                    ? raw : getDefault();
        }

        @Override Integer convert(Object raw) { return raw instanceof Number n ? n.intValue() : getDefault(); }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override Object correct(Object raw) {
            // As with IntValue, an out-of-range value gets the default here, not the nearest bound
            // NeoForge would give.
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? raw : getDefault();
        }

        @Override Double convert(Object raw) { return raw instanceof Number n ? n.doubleValue() : getDefault(); }
    }
}
