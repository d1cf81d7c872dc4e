/*
 * Wraps server API calls that exist only on some servers behind reflection. Each method, registry
 * entry or class is resolved once, and any absence or rejected call becomes null, false, zero or a
 * neutral default. The static Method fields are looked up when the class loads. method and call
 * work as a pair: method returns null for anything missing, and call passes that null through, so
 * callers need no checks of their own. The break-speed helpers share one marker modifier:
 * holdBreakSpeed always releases before adding, and releaseBreakSpeed finds the marker again by
 * key, or by name where modifiers have no key.
 */
package dev.zenlenix.blocks.world;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Reflective bridges to server API that differs across versions, so one build degrades instead
 * of failing where a method or type is missing.
 */
final class Compat {

  private Compat() {}

  /** True when the running server is at least the given version. */
  static boolean atLeast(int major, int minor, int patch) {
    // Takes the first run of up to three dot-separated numbers in the reported version; a string
    // beginning "2.5-x" gives major 2, minor 5 and a missing patch read as 0.
    var matcher = java.util.regex.Pattern.compile("([0-9]+)(?:[.]([0-9]+))?(?:[.]([0-9]+))?")
        .matcher(org.bukkit.Bukkit.getBukkitVersion());
    if (!matcher.find()) {
      return true; // unparsable version: assume a current server
    }
    var running = new int[] {Integer.parseInt(matcher.group(1)),
        matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2)),
        matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3))};
    // Arrays.compare is lexicographic, so [2,5,0] against a request of 2,4,9 is decided by 5 > 4
    // and returns true; equal arrays also count as at least.
    return java.util.Arrays.compare(running, new int[] {major, minor, patch}) >= 0;
  }

  /**
   * The method when this server has it. Null otherwise, including classes that do not exist on
   * older servers, so callers degrade instead of failing.
   */
  static java.lang.reflect.Method method(Class<?> owner, String name, Class<?>... args) {
    try {
      return owner.getMethod(name, args);
    } catch (NoSuchMethodException | LinkageError none) {
      // LinkageError covers an owner or parameter type that refers to a class the server lacks,
      // which surfaces as NoClassDefFoundError rather than NoSuchMethodException.
      return null;
    }
  }

  /**
   * Null when the method is missing, or when the server rejects the call. Hitting a
   * version-specific branch on the wrong server must not crash the tick it runs in.
   */
  static Object call(java.lang.reflect.Method fn, Object on, Object... args) {
    if (fn == null) {
      return null;
    }
    try {
      return fn.invoke(on, args);
    } catch (java.lang.reflect.InvocationTargetException | IllegalAccessException
        | RuntimeException failed) {
      // Exceptions thrown by the target, wrong argument types and access failures all become null,
      // so a null result cannot tell a void method from a failed call.
      return null;
    }
  }

  // ---- attributes and enchantments ----------------------------------------------------------

  // The attribute key differs between versions; the keys are tried in order
  private static final Object BREAK_SPEED = attribute("block_break_speed", "player.block_break_speed");

  /**
   * Resolved once at class load; when it is null, every break-speed helper does nothing.
   */
  private static final java.lang.reflect.Method GET_ATTRIBUTE = attributeGetter();

  /**
   * Identity and name of the marker modifier on servers that only have the UUID constructor;
   * releaseBreakSpeed matches such modifiers by HOLD_NAME.
   */
  private static final java.util.UUID HOLD_ID =
      java.util.UUID.fromString("4c2d6d0e-5a57-4f1e-9d0a-68797065b10c");
  private static final String HOLD_NAME = "hyperblocks.digging";

  private static Object attribute(String... keys) {
    try {
      // Resolved by key through the registry rather than by a compiled-in constant
      var registry = Class.forName("org.bukkit.Registry");
      // Registry.ATTRIBUTE is a static field, hence get(null).
      var all = registry.getField("ATTRIBUTE").get(null);
      var get = registry.getMethod("get", NamespacedKey.class);
      for (String key : keys) {
        // Each key becomes minecraft:<key> and the first match wins, so block_break_speed is
        // preferred over player.block_break_speed.
        var found = get.invoke(all, NamespacedKey.minecraft(key));
        if (found != null) {
          return found;
        }
      }
      return null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError noRegistry) {
      return null;
    }
  }

  private static java.lang.reflect.Method attributeGetter() {
    try {
      // The attribute type is itself version-dependent, so resolve it the same way and go through
      // Method.invoke rather than a call that has to typecheck against one signature
      var kind = Class.forName("org.bukkit.attribute.Attribute");
      // Looked up with the resolved class, so the signature matches whatever Attribute type this
      // server has.
      return Player.class.getMethod("getAttribute", kind);
    } catch (ReflectiveOperationException | LinkageError noApi) {
      return null;
    }
  }

  /** whether this server exposes the break speed attribute */
  static boolean hasBreakSpeed() {
    // Both lookups must have succeeded; either being null means the attribute cannot be read.
    return BREAK_SPEED != null && GET_ATTRIBUTE != null;
  }

  private static org.bukkit.attribute.AttributeInstance breakSpeed(Player p) {
    // call can still return null when the server rejects the lookup, so every caller checks for
    // null.
    return hasBreakSpeed() ? (org.bukkit.attribute.AttributeInstance) call(GET_ATTRIBUTE, p, BREAK_SPEED)
        : null;
  }

  static double breakSpeedOf(Player p) {
    var attribute = breakSpeed(p);
    // 1.0 is the neutral value reported when the attribute is unavailable.
    return attribute == null ? 1.0 : attribute.getValue();
  }

  /** hold the player's break speed at zero while {@code plugin} digs */
  static void holdBreakSpeed(Player p, Plugin plugin) {
    var attribute = breakSpeed(p);
    if (attribute == null) {
      return;
    }
    // Removing any existing marker first keeps repeated calls from stacking modifiers.
    releaseBreakSpeed(p); // one hold at a time, however this is reached
    org.bukkit.attribute.AttributeModifier modifier;
    try {
      // The keyed constructor where the server has it, the UUID one otherwise
      var group = Class.forName("org.bukkit.inventory.EquipmentSlotGroup");
      // Needs both EquipmentSlotGroup and this four-argument constructor; if either is missing,
      // the catch falls back.
      var ctor = org.bukkit.attribute.AttributeModifier.class.getConstructor(NamespacedKey.class,
          double.class, org.bukkit.attribute.AttributeModifier.Operation.class, group);
      // MULTIPLY_SCALAR_1 multiplies by 1 + amount, so -1.0 turns a break speed of 1.0, or any
      // other value, into 0.
      modifier = ctor.newInstance(
          new NamespacedKey(plugin, "digging"), -1.0,
          org.bukkit.attribute.AttributeModifier.Operation.MULTIPLY_SCALAR_1,
          group.getField("ANY").get(null));
    } catch (ReflectiveOperationException | LinkageError oldServer) {
      // Same zero-speed amount, identified by the fixed UUID and HOLD_NAME.
      modifier = new org.bukkit.attribute.AttributeModifier(HOLD_ID, HOLD_NAME, -1.0,
          org.bukkit.attribute.AttributeModifier.Operation.MULTIPLY_SCALAR_1);
    }
    // Transient where the server supports it, the plain call otherwise
    var transientAdd =
        method(org.bukkit.attribute.AttributeInstance.class, "addTransientModifier",
            org.bukkit.attribute.AttributeModifier.class);
    // A transient modifier is not saved with the player; where only addModifier exists, the
    // modifier is added as a regular one.
    if (transientAdd != null) {
      call(transientAdd, attribute, modifier);
    } else {
      attribute.addModifier(modifier);
    }
  }

  static void releaseBreakSpeed(Player p) {
    var attribute = breakSpeed(p);
    if (attribute == null) {
      return;
    }
    var getKey = method(org.bukkit.attribute.AttributeModifier.class, "getKey");
    // Iterates a copy because removeModifier changes the modifiers being walked.
    for (var modifier : java.util.List.copyOf(attribute.getModifiers())) {
      // getKey is null where modifiers have no key; call then yields null, which switches the
      // match below to the modifier name.
      var key = call(getKey, modifier);
      // A keyed modifier matches only if its key renders exactly as hyperblocks:digging.
      var found = key != null ? key.toString().equals("hyperblocks:digging") : HOLD_NAME.equals(modifier.getName());
      if (found) {
        attribute.removeModifier(modifier);
      }
    }
  }

  /**
   * the level of an enchantment looked up by its minecraft key, zero when the item has no meta
   * or the enchantment is unknown
   */
  static int enchantment(ItemStack item, String key) {
    // Without meta the item carries no enchantments, so zero is returned before any lookup.
    if (item == null || !item.hasItemMeta()) {
      return 0;
    }
    var found = Enchantment.getByKey(NamespacedKey.minecraft(key));
    // An unknown key gives a null enchantment and so zero.
    return found == null ? 0 : item.getEnchantmentLevel(found);
  }

  /**
   * the effect under its key where the server has it and under the old name otherwise
   */
  static org.bukkit.potion.PotionEffectType effect(String key, String old) {
    try {
      // Where the keyed lookup is missing, the LinkageError is caught; a null result also falls
      // through to the name lookup.
      var found = org.bukkit.potion.PotionEffectType.getByKey(NamespacedKey.minecraft(key));
      if (found != null) {
        return found;
      }
    } catch (RuntimeException | LinkageError olderServer) {
      // Servers without the keyed lookup fall back by name
    }
    // Still null when neither lookup knows the effect.
    return org.bukkit.potion.PotionEffectType.getByName(old);
  }

  // ---- item model: a key on new servers, an integer on old ones -----------------------------

  private static final java.lang.reflect.Method HAS_MODEL = method(ItemMeta.class, "hasItemModel");
  private static final java.lang.reflect.Method GET_MODEL = method(ItemMeta.class, "getItemModel");
  private static final java.lang.reflect.Method SET_MODEL =
      method(ItemMeta.class, "setItemModel", NamespacedKey.class);

  /**
   * carry {@code from}'s look ({@code minecraft:item_model}, or
   * {@code minecraft:custom_model_data} on servers without item models) onto {@code to}
   */
  static boolean copyLook(ItemMeta from, ItemMeta to) {
    boolean changed = false;
    // The item-model branch needs the setter and a model reported by the source; otherwise,
    // including when hasItemModel fails, the custom model data branch runs.
    if (SET_MODEL != null && Boolean.TRUE.equals(call(HAS_MODEL, from))) {
      var model = call(GET_MODEL, from);
      // The target's model counts as null when it has none, so the source model is written unless
      // the target already holds an equal one.
      if (model != null && !model.equals(
          Boolean.TRUE.equals(call(HAS_MODEL, to)) ? call(GET_MODEL, to) : null)) {
        call(SET_MODEL, to, model);
        changed = true;
      }
    } else if (from.hasCustomModelData()
        && (!to.hasCustomModelData() || to.getCustomModelData() != from.getCustomModelData())) {
      // For example, a source of 5 and a target of 3 sets the target to 5 and returns true.
      to.setCustomModelData(from.getCustomModelData());
      changed = true;
    }
    // Equal looks, or a source with neither kind of look, leave this false.
    return changed;
  }

  // ---- events that only exist on some servers -----------------------------------------------

  /**
   * registers {@code handler} for an event by class name, where it exists, and returns false
   * where it does not. Referencing such an event directly would keep the listener class from
   * loading on a server without it.
   */
  static boolean listen(Plugin plugin, Listener holder, EventPriority priority,
      boolean ignoreCancelled, String type, java.util.function.BiConsumer<Event, Class<?>> handler) {
    try {
      // Class.forName loads the event class by name; a missing class lands in the catch and
      // returns false.
      var event = Class.forName(type).asSubclass(Event.class);
      org.bukkit.Bukkit.getPluginManager().registerEvent(event, holder, priority,
          (listener, fired) -> {
            // The executor receives a plain Event, so only instances of the resolved type are
            // passed on, together with that class.
            if (event.isInstance(fired)) {
              handler.accept(fired, event);
            }
          }, plugin, ignoreCancelled);
      return true;
    } catch (ClassNotFoundException | LinkageError older) {
      return false;
    }
  }

  /** whether the explosion this event reports leaves its blocks in place */
  static boolean keepsBlocks(Event explosion) {
    // Looked up on the event's runtime class; without getExplosionResult, call receives null and
    // the answer is false.
    var value = call(method(explosion.getClass(), "getExplosionResult"), explosion);
    // Compares the result's string form, so no compile-time reference to its type is needed; any
    // other value gives false.
    return value != null
        && (value.toString().equals("KEEP") || value.toString().equals("TRIGGER_BLOCK"));
  }

  // ---- sound and vibrations -----------------------------------------------------------------

  /** the serialized instrument name of the block state ({@code null} when unavailable) */
  static String instrument(org.bukkit.block.data.BlockData data) {
    try {
      // Each step is looked up on the runtime class of the previous value; any missing method or
      // null value ends in the catch as null.
      var state = data.getClass().getMethod("getState").invoke(data);
      var instrument = state.getClass().getMethod("instrument").invoke(state);
      return (String) instrument.getClass().getMethod("getSerializedName").invoke(instrument);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
      return null;
    }
  }

  /** send the note block game event at the block, raised by the player who played it */
  static void notePlayed(Player by, Block block) {
    try {
      // GameEvent is resolved by name so the class still loads on servers without it
      var event =
          Class.forName("org.bukkit.GameEvent")
              .getMethod("getByKey", NamespacedKey.class)
              .invoke(null, NamespacedKey.minecraft("note_block_play"));
      // A server without note_block_play returns null here, and nothing is sent.
      if (event != null) {
        // GameEvent is resolved by name again, so no signature in this class names it directly.
        var send = org.bukkit.World.class.getMethod("sendGameEvent", org.bukkit.entity.Entity.class,
            Class.forName("org.bukkit.GameEvent"), org.bukkit.util.Vector.class);
        // The player is the source entity, and the block's location vector is the event position.
        send.invoke(block.getWorld(), by, event, block.getLocation().toVector());
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
      // Servers without game events skip it
    }
  }

  // ---- breaking animation -------------------------------------------------------------------

  private static final java.lang.reflect.Method CRACK =
      method(Player.class, "sendBlockDamage", Location.class, float.class, int.class);

  static void crack(Player to, Location at, float progress, int source) {
    // Without sendBlockDamage(Location, float, int) nothing is shown; progress and source are
    // passed through unchanged.
    if (CRACK != null) {
      call(CRACK, to, at, progress, source);
    }
  }

  // ---- blocks -------------------------------------------------------------------------------

  // Block.isReplaceable where the server has it; otherwise a fixed list of material names,
  // compared by name so no missing constant keeps this class from loading
  private static final java.lang.reflect.Method REPLACEABLE =
      method(org.bukkit.block.Block.class, "isReplaceable");

  /**
   * Used only when Block.isReplaceable is missing; any material not named here counts as not
   * replaceable.
   */
  private static final java.util.Set<String> REPLACED =
      java.util.Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "GRASS", "SHORT_GRASS",
          "TALL_GRASS", "FERN", "LARGE_FERN", "DEAD_BUSH", "FIRE", "SOUL_FIRE", "VINE",
          "GLOW_LICHEN", "SEAGRASS", "TALL_SEAGRASS", "LIGHT", "STRUCTURE_VOID");

  static boolean replaceable(org.bukkit.block.Block block) {
    // Both branches yield an Object, so one check below handles them.
    var value = REPLACEABLE != null
        ? call(REPLACEABLE, block)
        : REPLACED.contains(block.getType().name());
    // Anything other than an exact TRUE, including null from a rejected call, means not
    // replaceable.
    return Boolean.TRUE.equals(value);
  }

  // ---- movement -----------------------------------------------------------------------------

  static boolean onGround(Player p) {
    return p.isOnGround();
  }
}
