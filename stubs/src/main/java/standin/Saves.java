// Stand-in for the Minecraft server (part of the stand-in server for running HyperBlocks here):
// the world saved in the server folder on stop and read back at start, as JSON (Gson).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Reads and writes world/world.json: seed, data, and every chunk ever made with its entities. */
final class Saves {
    private Saves() {}

    static WorldImpl loadWorld(StandInServer server, String name) throws IOException {
        Path file = server.folder().resolve(name).resolve("world.json");
        if (!Files.exists(file)) {
            // A missing file starts a new world with a random seed, whereas a real server takes
            // the seed from its settings when one is given there.
            WorldImpl w = new WorldImpl(server, name, new Random().nextLong());
            w.loadAround(w.getSpawnLocation());
            return w;
        }
        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        WorldImpl w = new WorldImpl(server, name, json.get("seed").getAsLong());
        readPdc(json.getAsJsonObject("pdc"), w.pdc);
        for (JsonElement el : json.getAsJsonArray("chunks")) {
            JsonObject c = el.getAsJsonObject();
            ChunkImpl chunk = new ChunkImpl(w, c.get("x").getAsInt(), c.get("z").getAsInt());
            c.getAsJsonObject("blocks").entrySet().forEach(e ->
                chunk.changes.put(Integer.parseInt(e.getKey()), BlockDataImpl.parse(e.getValue().getAsString())));
            readPdc(c.getAsJsonObject("pdc"), chunk.pdc);
            for (JsonElement e : c.getAsJsonArray("entities")) chunk.stored.add(entity(w, e.getAsJsonObject()));
            w.chunks.put(WorldImpl.key(chunk.getX(), chunk.getZ()), chunk);
        }
        w.loadAround(w.getSpawnLocation());
        return w;
    }

    /**
     * Only the blocks recorded in each chunk's changes are written, all in one JSON file, whereas
     * a real server stores whole chunks in region files.
     */
    static void saveWorld(WorldImpl w) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("seed", w.getSeed());
        json.add("pdc", pdc(w.pdc));
        JsonArray chunks = new JsonArray();
        for (ChunkImpl c : w.chunks.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("x", c.getX());
            o.addProperty("z", c.getZ());
            JsonObject blocks = new JsonObject();
            c.changes.forEach((k, v) -> blocks.addProperty(String.valueOf(k), v.getAsString()));
            o.add("blocks", blocks);
            o.add("pdc", pdc(c.pdc));
            JsonArray entities = new JsonArray();
            List<EntityImpl> all = new ArrayList<>(c.loaded ? w.in(c) : c.stored);
            // Only display, interaction, dropped item and experience orb entities are saved,
            // whereas a real server saves every persistent entity and writes players to their own
            // player data files.
            for (EntityImpl e : all) if (e.persistent && !(e instanceof PlayerImpl) && kept(e)) entities.add(entity(e));
            o.add("entities", entities);
            chunks.add(o);
        }
        json.add("chunks", chunks);
        Path file = w.server.folder().resolve(w.getName()).resolve("world.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().create().toJson(json), StandardCharsets.UTF_8);
    }

    private static boolean kept(EntityImpl e) {
        return e instanceof EntityImpl.Display || e instanceof EntityImpl.Box || e instanceof EntityImpl.Dropped
            || e instanceof EntityImpl.Orb;
    }

    private static JsonObject entity(EntityImpl e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", e.kind());
        o.addProperty("id", e.getUniqueId().toString());
        Location l = e.getLocation();
        o.add("at", numbers(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
        o.add("pdc", pdc(e.pdc));
        if (e instanceof EntityImpl.Display d) {
            if (d.item != null) o.add("item", item(d.item));
            o.addProperty("transform", d.transform.name());
            Transformation t = d.transformation;
            Vector3f tr = t.getTranslation(), s = t.getScale();
            Quaternionf lr = t.getLeftRotation(), rr = t.getRightRotation();
            o.add("transformation", numbers(tr.x, tr.y, tr.z, lr.x, lr.y, lr.z, lr.w, s.x, s.y, s.z, rr.x, rr.y, rr.z, rr.w));
        } else if (e instanceof EntityImpl.Box b) {
            o.add("size", numbers(b.w, b.h));
            o.addProperty("responsive", b.responsive);
        } else if (e instanceof EntityImpl.Dropped d) {
            o.add("item", item(d.stack));
        } else if (e instanceof EntityImpl.Orb orb) {
            o.addProperty("value", orb.value);
        }
        return o;
    }

    private static EntityImpl entity(WorldImpl w, JsonObject o) {
        JsonArray at = o.getAsJsonArray("at");
        Location l = new Location(w, at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble(),
            at.get(3).getAsFloat(), at.get(4).getAsFloat());
        EntityImpl e = switch (o.get("kind").getAsString()) {
            case "item_display" -> {
                EntityImpl.Display d = new EntityImpl.Display(w, l);
                if (o.has("item")) d.item = item(o.getAsJsonObject("item"));
                d.transform = ItemDisplay.ItemDisplayTransform.valueOf(o.get("transform").getAsString());
                float[] t = floats(o.getAsJsonArray("transformation"));
                d.transformation = new Transformation(new Vector3f(t[0], t[1], t[2]), new Quaternionf(t[3], t[4], t[5], t[6]),
                    new Vector3f(t[7], t[8], t[9]), new Quaternionf(t[10], t[11], t[12], t[13]));
                yield d;
            }
            case "interaction" -> {
                EntityImpl.Box b = new EntityImpl.Box(w, l);
                float[] s = floats(o.getAsJsonArray("size"));
                b.w = s[0];
                b.h = s[1];
                b.responsive = o.get("responsive").getAsBoolean();
                yield b;
            }
            case "item" -> new EntityImpl.Dropped(w, l, item(o.getAsJsonObject("item")));
            default -> {
                EntityImpl.Orb orb = new EntityImpl.Orb(w, l);
                orb.value = o.get("value").getAsInt();
                yield orb;
            }
        };
        e.id = UUID.fromString(o.get("id").getAsString());
        readPdc(o.getAsJsonObject("pdc"), e.pdc);
        return e;
    }

    private static JsonArray numbers(double... values) {
        JsonArray a = new JsonArray();
        for (double v : values) a.add(v);
        return a;
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    static JsonObject item(ItemStack s) {
        JsonObject o = new JsonObject();
        o.addProperty("type", s.getType().name());
        o.addProperty("amount", s.getAmount());
        // Only the display name, lore, custom model data, enchantments and container values are
        // kept, whereas a real server saves every part of an item's meta.
        if (s.hasItemMeta()) {
            ItemMetaImpl m = (ItemMetaImpl) s.getItemMeta();
            if (m.name != null) o.addProperty("name", m.name);
            if (m.lore != null) {
                JsonArray lore = new JsonArray();
                m.lore.forEach(lore::add);
                o.add("lore", lore);
            }
            if (m.model != null) o.addProperty("model", m.model);
            JsonObject ench = new JsonObject();
            m.enchants.forEach((e, level) -> ench.addProperty(e.getKey().getKey(), level));
            o.add("enchants", ench);
            o.add("pdc", pdc(m.pdc));
        }
        return o;
    }

    static ItemStack item(JsonObject o) {
        ItemStack s = new ItemStack(Material.valueOf(o.get("type").getAsString()), o.get("amount").getAsInt());
        if (o.has("pdc")) {
            ItemMetaImpl m = new ItemMetaImpl();
            if (o.has("name")) m.name = o.get("name").getAsString();
            if (o.has("lore")) {
                List<String> lore = new ArrayList<>();
                o.getAsJsonArray("lore").forEach(l -> lore.add(l.getAsString()));
                m.lore = List.copyOf(lore);
            }
            if (o.has("model")) m.model = o.get("model").getAsInt();
            o.getAsJsonObject("enchants").entrySet().forEach(e ->
                m.enchants.put(Enchantment.getByKey(NamespacedKey.minecraft(e.getKey())), e.getValue().getAsInt()));
            readPdc(o.getAsJsonObject("pdc"), m.pdc);
            s.setItemMeta(m);
        }
        return s;
    }

    private static JsonObject pdc(PdcImpl pdc) {
        JsonObject o = new JsonObject();
        pdc.values.forEach((k, v) -> {
            JsonObject e = new JsonObject();
            if (v instanceof int[] a) {
                e.addProperty("t", "ints");
                JsonArray arr = new JsonArray();
                for (int i : a) arr.add(i);
                e.add("v", arr);
            } else {
                // Values other than int arrays are written as their class's simple name and string
                // form, and readPdc turns back only Byte, Integer, Long, Float and Double, so any
                // other type, such as a Short or a byte array, comes back as a String; a real
                // container keeps each value's type.
                e.addProperty("t", v.getClass().getSimpleName());
                e.addProperty("v", String.valueOf(v));
            }
            o.add(k.toString(), e);
        });
        return o;
    }

    private static void readPdc(JsonObject o, PdcImpl into) {
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
            JsonObject e = entry.getValue().getAsJsonObject();
            NamespacedKey key = NamespacedKey.fromString(entry.getKey());
            Object v = switch (e.get("t").getAsString()) {
                case "ints" -> {
                    JsonArray a = e.getAsJsonArray("v");
                    int[] out = new int[a.size()];
                    for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
                    yield out;
                }
                case "Byte" -> Byte.valueOf(e.get("v").getAsString());
                case "Integer" -> Integer.valueOf(e.get("v").getAsString());
                case "Long" -> Long.valueOf(e.get("v").getAsString());
                case "Float" -> Float.valueOf(e.get("v").getAsString());
                case "Double" -> Double.valueOf(e.get("v").getAsString());
                default -> e.get("v").getAsString();
            };
            into.values.put(key, v);
        }
    }
}
