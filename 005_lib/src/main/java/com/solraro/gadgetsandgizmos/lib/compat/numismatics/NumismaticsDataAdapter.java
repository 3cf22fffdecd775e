/*
 * Exposes block entities whose classes sit under the PACKAGE prefix as typed data ports, reaching
 * all of their members by reflection alone. ports() checks which getters exist (getTotalPrice,
 * getCoin, getMode, getSalepointState) to choose a port set. read() resolves a port name through
 * reflected getters, and writeAll() orders selector ports before forwarding each one to write(),
 * which validates the input, calls setters and then marks the entity changed. The reflection
 * helpers at the bottom turn every missing member or failed call into null, 0 or false rather than
 * throwing, so lookups can be chained safely. Field lookups are cached per class in FIELDS.
 */
package com.solraro.gadgetsandgizmos.lib.compat.numismatics;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataAdapter;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataPort;
import com.solraro.gadgetsandgizmos.lib.util.ReflectionMethods;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;

public final class NumismaticsDataAdapter implements BlockEntityDataAdapter<BlockEntity> {

    private static final String PACKAGE = "dev.ithundxr.createnumismatics.";
    /**
     * Per-class map from field name to accessible field, built by walking from the class up
     * through its superclasses. putIfAbsent lets a subclass field hide a same-named superclass
     * field. Fields that refuse trySetAccessible are left out, so field() returns null for them.
     */
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override protected Map<String, Field> computeValue(Class<?> type) {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.trySetAccessible()) fields.putIfAbsent(field.getName(), field);
                }
            }
            return Map.copyOf(fields);
        }
    };

    @Override public Class<BlockEntity> targetType() { return BlockEntity.class; }

    @Override
    public boolean supports(BlockEntity target) {
        // Matching is by class-name prefix only, so every block entity class under PACKAGE is
        // accepted, shop or not.
        return target != null && target.getClass().getName().startsWith(PACKAGE);
    }

    /**
     * Walks the whole hierarchy, so subclasses of the three listed simple names also count. The
     * prefix check runs first, so same-named classes outside PACKAGE never match.
     */
    public static boolean isShop(BlockEntity target) {
        if (target == null || !target.getClass().getName().startsWith(PACKAGE)) return false;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            if (List.of("VendorBlockEntity", "SalepointBlockEntity", "AbstractDepositorBlockEntity").contains(type.getSimpleName())) return true;
        }
        return false;
    }

    @Override
    public long schemaRevision(BlockEntity target) {
        // Changes whenever the runtime class of the salepoint state changes, and is 0 for targets
        // without one.
        Object state = call(target, "getSalepointState");
        return state == null ? 0L : state.getClass().getName().hashCode();
    }

    @Override
    public List<BlockEntityDataPort> ports(BlockEntity target) {
        List<BlockEntityDataPort> out = new ArrayList<>();
        // A target with getTotalPrice() is priced in several coins: the per-coin ports come from
        // the enum constants of getPrice's parameter type. A constant FOO yields price_foo and
        // cash_foo.
        if (method(target, "getTotalPrice", 0) != null) {
            out.add(BlockEntityDataPort.readWrite("price", "number"));
            for (Object coin : coins(target)) {
                String suffix = ((Enum<?>) coin).name().toLowerCase(Locale.ROOT);
                out.add(BlockEntityDataPort.readWrite("price_" + suffix, "number"));
                out.add(BlockEntityDataPort.readable("cash_" + suffix, "number"));
            }
        } else if (method(target, "getCoin", 0) != null) {
            out.add(BlockEntityDataPort.readable("price", "number"));
            out.add(BlockEntityDataPort.readWrite("coin", "string"));
        }
        out.add(BlockEntityDataPort.readable("cash", "number"));
        out.add(BlockEntityDataPort.readable("account", "string"));
        out.add(BlockEntityDataPort.readable("balance", "number"));
        if (method(target, "getMode", 0) != null) {
            List<String> modes = List.of("SELL", "BUY");
            Object current = call(target, "getMode");
            // SELL and BUY are only the fallback, used when getMode() does not return an enum.
            // Otherwise the options are the enum's own constant names.
            if (current instanceof Enum<?> e) modes = Arrays.stream(e.getDeclaringClass().getEnumConstants()).map(Enum::name).toList();
            out.add(new BlockEntityDataPort("mode", "string", BlockEntityDataPort.Access.READ_WRITE, modes));
            out.add(BlockEntityDataPort.readable("creative", "boolean"));
            out.add(BlockEntityDataPort.readable("stock", "number"));
            out.add(BlockEntityDataPort.readable("stock_items", "list"));
            out.add(BlockEntityDataPort.readWrite("sale_amount", "number"));
            out.add(BlockEntityDataPort.readWrite("sale_product", "string"));
            out.add(BlockEntityDataPort.readWrite("automated_extraction", "boolean"));
        }
        if (method(target, "getSalepointState", 0) != null) {
            out.add(BlockEntityDataPort.readable("sale_type", "string"));
            out.add(BlockEntityDataPort.readWrite("sale_amount", "number"));
            out.add(BlockEntityDataPort.readable("sale_capacity", "number"));
            out.add(BlockEntityDataPort.readWrite("sale_product", "string"));
            out.add(BlockEntityDataPort.readWrite("sale_fluid", "string"));
            out.add(BlockEntityDataPort.readable("stock", "number"));
            out.add(BlockEntityDataPort.readable("stock_units", "number"));
            out.add(BlockEntityDataPort.readable("transaction_active", "boolean"));
            out.add(BlockEntityDataPort.readable("transaction_count", "number"));
            out.add(BlockEntityDataPort.readable("transaction_progress", "number"));
            out.add(BlockEntityDataPort.readable("transaction_price", "number"));
        }
        return List.copyOf(out);
    }

    @Override
    public GraphValue read(BlockEntity target, String port) {
        // State, filter and transaction are fetched before every read. The filter comes from
        // getFilterItem() when there is no salepoint state, and from the state's getFilter() when
        // there is.
        Object state = call(target, "getSalepointState");
        Object filter = state == null ? call(target, "getFilterItem") : call(state, "getFilter");
        Object tx = call(target, "getTransaction");
        // substring(6) strips "price_". An unknown suffix gives a null coin, and any failed call
        // ends as 0 through number().
        if (port.startsWith("price_")) return GraphValue.number(number(call(target, "getPrice", coin(target, port.substring(6)))));
        if (port.startsWith("cash_")) {
            Object coin = coin(target, port.substring(5));
            Object count = call(target, "getCoinCount", coin);
            // getCoinCount is tried first, and getCoinAmount is used only when it yields null.
            return GraphValue.number(number(count == null ? call(target, "getCoinAmount", coin) : count));
        }
        return switch (port) {
            // Multi-coin targets report the summed total price. Single-coin targets report the
            // value field of their coin constant.
            case "price" -> GraphValue.number(method(target, "getTotalPrice", 0) != null
                ? number(call(target, "getTotalPrice"))
                : number(field(call(target, "getCoin"), "value")));
            case "coin" -> GraphValue.string(String.valueOf(call(target, "getCoin")));
            case "cash" -> GraphValue.number(number(call(field(target, "inventory"), "getValue")));
            case "account" -> GraphValue.string(accountId(target));
            case "balance" -> GraphValue.number(number(call(account(target), "getBalance")));
            case "mode" -> GraphValue.string(String.valueOf(call(target, "getMode")));
            case "creative" -> GraphValue.bool(Boolean.TRUE.equals(call(target, "isCreativeVendor")));
            case "automated_extraction" -> GraphValue.bool(Boolean.TRUE.equals(call(target, "isAutomatedExtractionEnabled")));
            // Empty when there is no salepoint state. Otherwise it is the lower-cased result of
            // the state type's getId().
            case "sale_type" -> GraphValue.string(state == null ? "" : String.valueOf(call(call(state, "getType"), "getId")).toLowerCase(Locale.ROOT));
            case "sale_amount" -> GraphValue.number(amount(filter));
            case "sale_capacity" -> GraphValue.number(number(call(state, "getFilterCapacity")));
            case "sale_product" -> GraphValue.string(filter instanceof ItemStack stack && !stack.isEmpty() ? BuiltInRegistries.ITEM.getKey(stack.getItem()).toString() : "");
            case "sale_fluid" -> GraphValue.string(call(filter, "getFluid") instanceof Fluid fluid ? BuiltInRegistries.FLUID.getKey(fluid).toString() : "");
            // Without a salepoint state this counts container items matching the filter. With one
            // it reports the state's buffer contents.
            case "stock" -> GraphValue.number(state == null ? stock(target, filter) : buffered(state, target));
            // Whole sale units held in the buffer
            case "stock_units" -> GraphValue.number(amount(filter) > 0L ? buffered(state, target) / amount(filter) : 0.0);
            case "stock_items" -> GraphValue.list(items(target));
            case "transaction_active" -> GraphValue.bool(tx != null);
            case "transaction_count" -> GraphValue.number(number(call(tx, "multiplier")));
            case "transaction_progress" -> GraphValue.number(number(call(tx, "progress")));
            case "transaction_price" -> GraphValue.number(number(call(tx, "totalPrice")));
            // Unknown port names yield null rather than an empty value.
            default -> null;
        };
    }

    @Override
    public boolean writeAll(BlockEntity target, Map<String, GraphValue> values) {
        // Selector ports are written first so dependent values apply to the new selection
        Map<String, GraphValue> ordered = new LinkedHashMap<>();
        for (String port : List.of("price", "mode", "coin", "sale_product", "sale_fluid")) {
            if (values.containsKey(port)) ordered.put(port, values.get(port));
        }
        // Re-putting keys that are already present keeps their earlier position in a
        // LinkedHashMap. Selector ports therefore stay first and the rest follow in the caller's
        // order.
        ordered.putAll(values);
        boolean changed = false;
        // The non-short-circuit |= makes every write run even after one fails. The result is true
        // if any write changed something.
        for (var entry : ordered.entrySet()) changed |= write(target, entry.getKey(), entry.getValue());
        return changed;
    }

    @Override
    public boolean write(BlockEntity target, String port, GraphValue value) {
        // Writes happen only on the server side of a loaded level. Clients and unplaced entities
        // get false.
        if (target.getLevel() == null || target.getLevel().isClientSide) return false;
        boolean changed = false;
        if ("price".equals(port) || port.startsWith("price_")) {
            double requested = value.asNumber();
            // Prices must be whole, finite numbers from 0 to Integer.MAX_VALUE, so 2.5 and -1 are
            // rejected.
            if (!Double.isFinite(requested) || requested < 0.0 || requested > Integer.MAX_VALUE
                || requested != Math.floor(requested)) return false;
            // Prices are frozen while a transaction is in progress.
            if (call(target, "getTransaction") != null) return false;
            if ("price".equals(port)) {
                // Split the total across coins, largest denomination first
                List<Object> coins = new ArrayList<>(coins(target));
                // Negating the value sorts the coins in descending order of value.
                coins.sort(Comparator.comparingLong((Object coin) -> -number(field(coin, "value"))));
                long remaining = (long) requested;
                if (coins.isEmpty()) return false;
                for (Object coin : coins) {
                    long coinValue = number(field(coin, "value"));
                    if (coinValue <= 0L) return false;
                    // Greedy split example with values 64, 8 and 1 and a total of 150: 2×64 leaves
                    // 22, 2×8 leaves 6, 6×1 leaves 0. The counts fit in an int because the total
                    // is capped at Integer.MAX_VALUE. A setter failure midway returns false with
                    // the earlier coins already set.
                    int count = (int) (remaining / coinValue);
                    if (!invoke(target, "setPrice", coin, count)) return false;
                    remaining %= coinValue;
                }
                // True only when the coins express the total exactly. If the smallest value is 8
                // and 6 remains, the counts are still set but false is returned.
                changed = remaining == 0L;
            } else {
                Object coin = coin(target, port.substring(6));
                long compound = number(call(target, "getTotalPrice"));
                long value_ = number(field(coin, "value"));
                long old = number(call(target, "getPrice", coin));
                // Total after replacing this coin's share. With a total of 100, a value of 8, an
                // old count of 2 and a request of 5, it is 100 − 16 + 40 = 124, which must stay
                // within int range.
                long next = compound - old * value_ + (long) requested * value_;
                changed = coin != null && next >= 0L && next <= Integer.MAX_VALUE && invoke(target, "setPrice", coin, (int) requested);
            }
        } else if ("mode".equals(port) || "coin".equals(port)) {
            Object current = call(target, "mode".equals(port) ? "getMode" : "getCoin");
            if (current instanceof Enum<?> e) for (Object option : e.getDeclaringClass().getEnumConstants()) {
                // Names are matched case-insensitively against the constants of the current
                // value's enum. No match leaves changed false.
                if (((Enum<?>) option).name().equalsIgnoreCase(value.asString())) changed = invoke(target, "mode".equals(port) ? "setMode" : "setCoin", option);
            }
        } else if ("automated_extraction".equals(port)) {
            changed = invoke(target, "setAutomatedExtractionEnabled", value.asBoolean());
        } else if ("sale_amount".equals(port) || "sale_fluid".equals(port) || "sale_product".equals(port)) {
            if (call(target, "getTransaction") != null) return false;
            Object state = call(target, "getSalepointState");
            Object filter = state == null ? call(target, "getFilterItem") : call(state, "getFilter");
            // For product and fluid writes the current amount is kept, with a minimum of 1.
            long requested = "sale_amount".equals(port) ? (long) value.asNumber() : Math.max(1L, amount(filter));
            // A non-integer amount fails here because the cast truncates it: 2.5 becomes 2, which
            // no longer equals the input.
            if ("sale_amount".equals(port) && (!Double.isFinite(value.asNumber()) || value.asNumber() != requested)) return false;
            if (requested < 1L || requested > Integer.MAX_VALUE) return false;
            if (filter instanceof ItemStack stack) {
                if ("sale_fluid".equals(port)) return false;
                ItemStack next = stack.copy();
                if ("sale_product".equals(port)) {
                    var itemId = ResourceLocation.tryParse(value.asString());
                    if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) return false;
                    next = new ItemStack(BuiltInRegistries.ITEM.get(itemId));
                    // Switching the product clamps the kept amount to the new item's stack size,
                    // so 64 becomes 16 for an item that stacks to 16.
                    requested = Math.min(requested, next.getMaxStackSize());
                }
                if (requested > next.getMaxStackSize() || next.isEmpty()) return false;
                next.setCount((int) requested);
                // Non-salepoint shops hold their filter in slot 0 of filterContainer. Salepoints
                // go through the state's setFilter with level and position, which counts only when
                // it returns TRUE.
                if (state == null && field(target, "filterContainer") instanceof Container container) {
                    container.setItem(0, next);
                    changed = true;
                } else {
                    changed = Boolean.TRUE.equals(call(state, "setFilter", next, target.getLevel(), target.getBlockPos(), null));
                }
            } else if (filter != null) {
                if ("sale_product".equals(port)) return false;
                Object next = call(filter, "copy");
                if ("sale_fluid".equals(port)) {
                    var fluidId = ResourceLocation.tryParse(value.asString());
                    if (fluidId == null || !BuiltInRegistries.FLUID.containsKey(fluidId)) return false;
                    Method factory = ReflectionMethods.find(filter.getClass(), "create", Fluid.class, long.class);
                    // Searches superclasses for create(Fluid, long) when the filter's own class
                    // lacks it.
                    for (Class<?> type = filter.getClass().getSuperclass(); type != null && factory == null; type = type.getSuperclass()) {
                        factory = ReflectionMethods.find(type, "create", Fluid.class, long.class);
                    }
                    // A null target makes this a static call. A missing factory or a failed call
                    // leaves next null, so nothing is written.
                    next = execute(factory, null, BuiltInRegistries.FLUID.get(fluidId), requested);
                } else if (!invoke(next, "setAmount", requested)) return false;
                if (next != null) changed = Boolean.TRUE.equals(call(state, "setFilter", next, target.getLevel(), target.getBlockPos(), null));
            }
        }
        if (changed) {
            // Persistence and sync follow only a real change. notifyUpdate is called only if the
            // target has it.
            target.setChanged();
            invoke(target, "notifyUpdate");
        }
        return changed;
    }

    /**
     * With no item filter, every slot is counted. With one, only stacks of the same item and
     * components count, and empty stacks add 0.
     */
    private static long stock(BlockEntity target, Object filter) {
        if (!(target instanceof Container container)) return 0L;
        long total = 0L;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!(filter instanceof ItemStack wanted) || ItemStack.isSameItemSameComponents(stack, wanted)) total += stack.getCount();
        }
        return total;
    }

    /**
     * One entry per non-empty slot, holding its index, registry id and count. Non-container
     * targets give an empty list.
     */
    private static List<Map<String, Object>> items(BlockEntity target) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (target instanceof Container container) for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) out.add(Map.of("slot", i, "item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), "amount", stack.getCount()));
        }
        return List.copyOf(out);
    }

    /**
     * Looks for a buffer or tank field on the state, then on the result of getBuffer(). A
     * container is summed slot by slot; anything else is read through getAmount or getFluidAmount,
     * and 0 is returned when none is found.
     */
    static long buffered(Object state, BlockEntity target) {
        if (state == null) return 0L;
        Object buffer = field(state, "buffer");
        if (buffer == null) buffer = field(state, "tank");
        if (buffer == null) buffer = field(call(state, "getBuffer"), "buffer");
        if (buffer == null) buffer = field(call(state, "getBuffer"), "tank");
        if (buffer instanceof Container container) {
            long amount = 0L;
            for (int i = 0; i < container.getContainerSize(); i++) amount += container.getItem(i).getCount();
            return amount;
        }
        Object amount = call(buffer, "getAmount");
        if (amount == null) amount = call(buffer, "getFluidAmount");
        return number(amount);
    }

    /**
     * Item filters report their stack count. Other filters report getAmount(), which is 0 when the
     * filter is null or lacks it.
     */
    static long amount(Object filter) {
        return filter instanceof ItemStack stack ? stack.getCount() : number(call(filter, "getAmount"));
    }

    /**
     * Null and non-numeric values become 0, and fractional values are truncated by longValue().
     */
    static long number(Object value) { return value instanceof Number number ? number.longValue() : 0L; }

    /**
     * Prefers the deposit account id, then the id field of getAccount(). Anything that is not a
     * UUID gives an empty string.
     */
    private static String accountId(BlockEntity target) {
        Object id = call(target, "getDepositAccount");
        if (id == null) id = field(call(target, "getAccount"), "id");
        return id instanceof UUID uuid ? uuid.toString() : "";
    }

    private static Object account(BlockEntity target) {
        Object account = call(target, "getAccount");
        if (account != null) return account;
        Object id = call(target, "getDepositAccount");
        if (!(id instanceof UUID uuid)) return null;
        try {
            // The class is loaded through the target's class loader without initializing it. Its
            // static BANK field is then asked for the account, and any reflective failure yields
            // null.
            Class<?> mod = Class.forName("dev.ithundxr.createnumismatics.Numismatics", false, target.getClass().getClassLoader());
            return call(mod.getField("BANK").get(null), "getAccount", uuid);
        } catch (ReflectiveOperationException | LinkageError ignored) { return null; }
    }

    private static List<Object> coins(Object target) {
        Method method = method(target, "getPrice", 1);
        // The coin set is whatever enum type the one-argument getPrice accepts. A missing method
        // or a non-enum parameter gives an empty list.
        Object[] constants = method == null ? null : method.getParameterTypes()[0].getEnumConstants();
        return constants == null ? List.of() : List.of(constants);
    }

    private static Object coin(Object target, String name) {
        // Names are compared case-insensitively, and null is returned when no constant matches.
        return coins(target).stream().filter(coin -> ((Enum<?>) coin).name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Null for a null target, an unknown name or a field that could not be made accessible.
     */
    static Object field(Object target, String name) {
        if (target == null) return null;
        Field field = FIELDS.get(target.getClass()).get(name);
        try { return field == null ? null : field.get(target); }
        catch (IllegalAccessException ignored) { return null; }
    }

    private static Method method(Object target, String name, int parameters) {
        return target == null ? null : ReflectionMethods.find(target.getClass(), name, parameters);
    }

    /**
     * A null result cannot tell a missing method from a failure or a genuine null return. This
     * lets callers chain calls on possibly absent objects.
     */
    static Object call(Object target, String name, Object... args) { return execute(method(target, name, args.length), target, args); }

    /**
     * Exceptions thrown by the invoked code itself also end as null, since they arrive wrapped as
     * ReflectiveOperationException.
     */
    private static Object execute(Method method, Object target, Object... args) {
        try { return method == null ? null : method.invoke(target, args); }
        catch (ReflectiveOperationException | IllegalArgumentException | LinkageError ignored) { return null; }
    }

    /**
     * True means the method exists and ran without throwing, whatever it returned.
     */
    private static boolean invoke(Object target, String name, Object... args) {
        Method method = method(target, name, args.length);
        if (method == null) return false;
        try {
            method.invoke(target, args);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException | LinkageError ignored) { return false; }
    }
}
