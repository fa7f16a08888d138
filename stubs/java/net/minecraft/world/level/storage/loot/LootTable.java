// Stand-in for Minecraft's LootTable: a block's drops read from data/<ns>/loot_table/blocks/<id>.json (item entries).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonArray());
    private static final Map<ResourceLocation, LootTable> BLOCK_TABLES = new ConcurrentHashMap<>();

    private final JsonArray pools;

    private LootTable(JsonArray pools) { this.pools = pools; }

    /** The table of a registered block; a block without a table file drops nothing. */
    public static LootTable forBlock(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) return EMPTY;
        // Each id is read once and cached for the whole run, from the classpath rather than from
        // data packs, so later file edits are not seen.
        return BLOCK_TABLES.computeIfAbsent(id, LootTable::load);
    }

    private static LootTable load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = LootTable.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return EMPTY;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new LootTable(json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray());
        } catch (IOException e) {
            throw new UncheckedIOException("Reading loot table " + path, e);
        }
    }

    /** Rolls each pool: its rolls pick item entries by weight; set_count sets the count. */
    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> drops = new ArrayList<>();
        RandomSource random = params.getLevel().getRandom();
        for (JsonElement p : pools) {
            JsonObject pool = p.getAsJsonObject();
            int rolls = number(pool.get("rolls"), random, 1);
            JsonArray entries = pool.has("entries") ? pool.getAsJsonArray("entries") : new JsonArray();
            int total = 0;
            for (JsonElement e : entries) total += weight(e.getAsJsonObject());
            // Pool and entry conditions and bonus_rolls are ignored, so a pool always rolls,
            // unlike Minecraft, which checks conditions such as survives_explosion.
            for (int r = 0; r < rolls && total > 0; r++) {
                int pick = random.nextInt(total);
                for (JsonElement e : entries) {
                    JsonObject entry = e.getAsJsonObject();
                    pick -= weight(entry);
                    if (pick >= 0) continue;
                    ItemStack stack = item(entry, random);
                    if (!stack.isEmpty()) drops.add(stack);
                    break;
                }
            }
        }
        return drops;
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }

    private static ItemStack item(JsonObject entry, RandomSource random) {
        String type = entry.has("type") ? entry.get("type").getAsString() : "";
        // Only item entries drop here, while Minecraft also expands alternatives, tag and other
        // entry types.
        if (!type.equals("minecraft:item") && !type.equals("item")) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
        if (item == null) return ItemStack.EMPTY;
        int count = 1;
        if (entry.has("functions"))
            for (JsonElement f : entry.getAsJsonArray("functions")) {
                JsonObject function = f.getAsJsonObject();
                // Functions other than set_count are skipped, while Minecraft also applies ones
                // such as explosion_decay.
                if (function.get("function").getAsString().endsWith("set_count")) count = number(function.get("count"), random, 1);
            }
        return new ItemStack(item, count);
    }

    private static int number(JsonElement value, RandomSource random, int fallback) {
        if (value == null) return fallback;
        if (value.isJsonPrimitive()) return (int) value.getAsFloat();
        JsonObject range = value.getAsJsonObject();
        if (range.has("min") && range.has("max")) {
            int min = (int) range.get("min").getAsFloat(), max = (int) range.get("max").getAsFloat();
            return min + random.nextInt(max - min + 1);
        }
        return range.has("value") ? (int) range.get("value").getAsFloat() : fallback;
    }
}
