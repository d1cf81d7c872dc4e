// Stand-in for HyperBench, the model and resource-pack plug-in, for running HyperBlocks here: it
// reads Blockbench .bbmodel files (JSON, with Gson) from plugins/HyperBench/models, makes items,
// display transformations and block models of them, and writes the resource pack into
// plugins/HyperBench/pack. Its command: hyperbench reload.
package dev.zenlenix.bench;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import dev.zenlenix.bench.api.BlockModel;
import dev.zenlenix.bench.api.BlockModelOptions;
import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.bench.api.ModelBounds;
import dev.zenlenix.bench.api.ModelsReloadedEvent;
import dev.zenlenix.bench.api.PackFiles;

/** The HyperBench stand-in plug-in. */
public final class HyperBenchPlugin extends JavaPlugin implements HyperBenchApi, CommandExecutor {
    private static final NamespacedKey MODEL = new NamespacedKey("zenlenix", "hyperbench_model");
    private static final NamespacedKey TAG = new NamespacedKey("zenlenix", "tag");
    private static final List<Double> ANGLES = List.of(-45.0, -22.5, 0.0, 22.5, 45.0);

    /** One cube of a model, in block model space (0 to 16 is the block). */
    private record Cube(String name, boolean mesh, double[] from, double[] to, double[] origin, double[] rotation,
                        JsonObject faces) {}

    /** A model as read: its cubes, texture size and textures. */
    private record Model(List<Cube> cubes, int width, int height, List<byte[]> textures) {}

    private final Map<String, Model> models = new TreeMap<>();
    private final Map<Plugin, Consumer<PackFiles>> packs = new LinkedHashMap<>();
    private boolean rebuildDue;

    @Override public void onEnable() {
        readModels();
        getCommand("hyperbench").setExecutor(this);
        HyperBenchApi.Holder.set(this);
    }

    @Override public void onDisable() { HyperBenchApi.Holder.set(null); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
        readModels();
        Bukkit.getPluginManager().callEvent(new ModelsReloadedEvent());
        requestRebuild();
        sender.sendMessage("HyperBench read " + models.size() + " models.");
        return true;
    }

    private void readModels() {
        models.clear();
        Path folder = getDataFolder().toPath().resolve("models");
        try {
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.list(folder)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".bbmodel")).sorted().toList()) {
                    String name = p.getFileName().toString().replaceFirst("\\.bbmodel$", "").toLowerCase(Locale.ROOT);
                    try {
                        models.put(name, read(JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject()));
                    } catch (RuntimeException e) {
                        getLogger().warning("models/" + p.getFileName() + " is not a model: " + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            getLogger().severe("Could not read " + folder + ": " + e.getMessage());
        }
        getLogger().info("Loaded " + models.size() + " models");
    }

    /** Reads a .bbmodel; free models are centred on 0, block and item models stand in 0 to 16. */
    private static Model read(JsonObject json) {
        JsonObject meta = json.has("meta") ? json.getAsJsonObject("meta") : new JsonObject();
        String format = meta.has("model_format") ? meta.get("model_format").getAsString() : "free";
        double shift = format.startsWith("java") ? 0 : 8;
        List<Cube> cubes = new ArrayList<>();
        for (JsonElement el : json.has("elements") ? json.getAsJsonArray("elements") : new JsonArray()) {
            JsonObject e = el.getAsJsonObject();
            String name = e.has("name") ? e.get("name").getAsString() : "";
            boolean mesh = e.has("type") && e.get("type").getAsString().equals("mesh");
            double[] from = mesh ? new double[3] : xyz(e, "from", shift);
            double[] to = mesh ? new double[3] : xyz(e, "to", shift);
            double[] origin = e.has("origin") ? xyz(e, "origin", shift) : new double[] {8, 8, 8};
            double[] rotation = e.has("rotation") ? xyz(e, "rotation", 0) : new double[3];
            cubes.add(new Cube(name, mesh, from, to, origin, rotation, e.has("faces") ? e.getAsJsonObject("faces") : new JsonObject()));
        }
        JsonObject res = json.has("resolution") ? json.getAsJsonObject("resolution") : new JsonObject();
        List<byte[]> textures = new ArrayList<>();
        for (JsonElement el : json.has("textures") ? json.getAsJsonArray("textures") : new JsonArray()) {
            JsonObject t = el.getAsJsonObject();
            String source = t.has("source") ? t.get("source").getAsString() : "";
            int comma = source.indexOf("base64,");
            textures.add(comma < 0 ? new byte[0] : Base64.getDecoder().decode(source.substring(comma + 7)));
        }
        return new Model(cubes, res.has("width") ? res.get("width").getAsInt() : 16,
            res.has("height") ? res.get("height").getAsInt() : 16, textures);
    }

    private static double[] xyz(JsonObject e, String key, double shift) {
        JsonArray a = e.getAsJsonArray(key);
        return new double[] {a.get(0).getAsDouble() + shift, a.get(1).getAsDouble(), a.get(2).getAsDouble() + shift};
    }

    private Model model(String name) {
        Model m = models.get(name.toLowerCase(Locale.ROOT));
        if (m == null) throw new IllegalArgumentException("there is no model '" + name + "'");
        return m;
    }

    @Override public boolean hasModel(String model) { return model != null && models.containsKey(model.toLowerCase(Locale.ROOT)); }

    @Override public Collection<String> modelNames() { return List.copyOf(models.keySet()); }

    @Override public ModelBounds modelBounds(String model) {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Cube c : model(model).cubes()) {
            if (c.mesh()) continue;
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], Math.min(c.from()[i], c.to()[i]));
                max[i] = Math.max(max[i], Math.max(c.from()[i], c.to()[i]));
            }
        }
        if (min[0] > max[0]) return new ModelBounds(0, 0, 0, 0, 0, 0);
        return new ModelBounds((min[0] - 8) / 16, min[1] / 16, (min[2] - 8) / 16, (max[0] - 8) / 16, max[1] / 16, (max[2] - 8) / 16);
    }

    @Override public ItemStack modelItem(String model, Material base) {
        model(model);
        ItemStack item = new ItemStack(base == null ? Material.PAPER : base);
        ItemMeta meta = item.getItemMeta();
        meta.setCustomModelData(new ArrayList<>(models.keySet()).indexOf(model.toLowerCase(Locale.ROOT)) + 1);
        meta.getPersistentDataContainer().set(MODEL, PersistentDataType.STRING, model.toLowerCase(Locale.ROOT));
        meta.getPersistentDataContainer().set(TAG, PersistentDataType.STRING, "hyperbench:" + model.toLowerCase(Locale.ROOT));
        item.setItemMeta(meta);
        return item;
    }

    @Override public Transformation displayTransformation(String model, float yaw, float size) {
        model(model);
        return new Transformation(new Vector3f(0, size / 2, 0), new Quaternionf().rotateY((float) Math.toRadians(-yaw)),
            new Vector3f(size, size, size), new Quaternionf());
    }

    /** Keeps the cubes a block model can hold: inside -16 to 32, turned on one axis by a step of 22.5. */
    @Override public BlockModel blockModel(String model, BlockModelOptions options) {
        Model m = model(model);
        String name = model.toLowerCase(Locale.ROOT);
        String id = options.namespace() + ":block/" + name;
        List<BlockModel.Problem> problems = new ArrayList<>();
        JsonArray elements = new JsonArray();
        boolean full = false;
        for (Cube c : m.cubes()) {
            if (c.mesh()) {
                problems.add(new BlockModel.Problem(BlockModel.Reason.MESH, c.name()));
                continue;
            }
            if (Stream.of(c.from(), c.to()).flatMapToDouble(java.util.Arrays::stream).anyMatch(v -> v < -16 || v > 32)) {
                problems.add(new BlockModel.Problem(BlockModel.Reason.OUTSIDE, c.name()));
                continue;
            }
            JsonObject e = new JsonObject();
            e.add("from", array(c.from()));
            e.add("to", array(c.to()));
            int axis = 0;
            for (int i = 1; i < 3; i++) if (Math.abs(c.rotation()[i]) > Math.abs(c.rotation()[axis])) axis = i;
            double angle = c.rotation()[axis];
            long turned = java.util.Arrays.stream(c.rotation()).filter(a -> a != 0).count();
            if (turned > 1 || !ANGLES.contains(angle)) {
                problems.add(new BlockModel.Problem(BlockModel.Reason.ROTATION, c.name()));
                double wanted = angle;
                angle = ANGLES.stream().min(Comparator.comparingDouble(a -> Math.abs(a - wanted))).orElse(0.0);
            }
            if (angle != 0) {
                JsonObject r = new JsonObject();
                r.addProperty("angle", angle);
                r.addProperty("axis", "xyz".substring(axis, axis + 1));
                r.add("origin", array(c.origin()));
                e.add("rotation", r);
            } else if (java.util.Arrays.equals(c.from(), new double[3]) && java.util.Arrays.equals(c.to(), new double[] {16, 16, 16})) {
                full = true;
            }
            e.add("faces", faces(c.faces(), m.width()));
            elements.add(e);
        }
        Map<String, byte[]> files = new TreeMap<>();
        JsonObject textures = new JsonObject();
        boolean opaque = true;
        for (int i = 0; i < m.textures().size(); i++) {
            String texture = options.namespace() + ":block/" + name + "_" + i;
            textures.addProperty(String.valueOf(i), texture);
            if (i == 0) textures.addProperty("particle", texture);
            files.put("assets/" + options.namespace() + "/textures/block/" + name + "_" + i + ".png", m.textures().get(i));
            opaque &= opaque(m.textures().get(i));
        }
        JsonObject json = new JsonObject();
        json.add("textures", textures);
        json.add("elements", elements);
        files.put("assets/" + options.namespace() + "/models/block/" + name + ".json", json.toString().getBytes(StandardCharsets.UTF_8));
        return new BlockModel(id, elements.size(), List.copyOf(problems), opaque, full, files);
    }

    private static JsonArray array(double[] v) {
        JsonArray a = new JsonArray();
        for (double d : v) a.add(d);
        return a;
    }

    /** Faces with their uv in the 0 to 16 of block models, and their texture by number. */
    private static JsonObject faces(JsonObject faces, int width) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> f : faces.entrySet()) {
            JsonObject in = f.getValue().getAsJsonObject();
            if (!in.has("texture") || in.get("texture").isJsonNull()) continue;
            JsonObject face = new JsonObject();
            if (in.has("uv")) {
                JsonArray uv = new JsonArray();
                in.getAsJsonArray("uv").forEach(v -> uv.add(v.getAsDouble() * 16 / width));
                face.add("uv", uv);
            }
            face.addProperty("texture", "#" + in.get("texture").getAsString());
            out.add(f.getKey(), face);
        }
        return out;
    }

    /** Whether a PNG has no pixel that is even partly see-through; an unreadable one counts as opaque. */
    private static boolean opaque(byte[] png) {
        try {
            var image = ImageIO.read(new ByteArrayInputStream(png));
            if (image == null || !image.getColorModel().hasAlpha()) return true;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) if ((image.getRGB(x, y) >>> 24) != 255) return false;
            }
            return true;
        } catch (IOException e) {
            return true;
        }
    }

    @Override public void registerPack(Plugin plugin, Consumer<PackFiles> files) {
        packs.put(plugin, files);
        requestRebuild();
    }

    @Override public void unregisterPack(Plugin plugin) {
        packs.remove(plugin);
        if (isEnabled()) requestRebuild();
    }

    @Override public void requestRebuild() {
        if (rebuildDue) return;
        rebuildDue = true;
        Bukkit.getScheduler().runTask(this, this::rebuild);
    }

    /** Writes the pack anew: pack.mcmeta and every registered plug-in's files. */
    private void rebuild() {
        rebuildDue = false;
        PackFiles files = new PackFiles();
        files.add("pack.mcmeta", "{\"pack\":{\"pack_format\":46,\"description\":\"HyperBench\"}}".getBytes(StandardCharsets.UTF_8));
        packs.values().forEach(p -> p.accept(files));
        Path pack = getDataFolder().toPath().resolve("pack");
        try {
            if (Files.exists(pack)) {
                try (Stream<Path> old = Files.walk(pack)) {
                    for (Path p : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
            }
            for (Map.Entry<String, byte[]> f : files.all().entrySet()) {
                Path to = pack.resolve(f.getKey());
                Files.createDirectories(to.getParent());
                Files.write(to, f.getValue());
            }
            getLogger().info("Built the resource pack: " + files.all().size() + " files in plugins/HyperBench/pack");
        } catch (IOException e) {
            getLogger().severe("Could not write the resource pack: " + e.getMessage());
        }
    }
}
