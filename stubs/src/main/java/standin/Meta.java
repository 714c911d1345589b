// Stand-in for Paper's item meta: one class serves ItemMeta, Damageable and BookMeta. Names and
// lore are kept as legacy text; the String and the Component calls are two views of that value.
package standin;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

public final class Meta implements Damageable, BookMeta {
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00A7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final Material type;
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private DataContainer data = new DataContainer();
    private Multimap<Attribute, AttributeModifier> modifiers;
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean hideTooltip;
    private NamespacedKey itemModel;
    private Boolean glint;
    private int damage;
    private Integer maxDamage;
    private String title;
    private String author;
    private final List<Component> pages = new ArrayList<>();

    public Meta(Material type) { this.type = type; }

    public Meta copy() {
        return deserialize(type, serialize());
    }

    /** True when this meta holds nothing beyond a new item's. */
    public boolean isBlank() { return serialize().isEmpty(); }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    /**
     * Keeps the name as legacy section-sign text, so click and hover events and anything else
     * legacy codes cannot hold are lost, where Paper keeps the component itself.
     */
    @Override public void displayName(Component name) { displayName = name == null ? null : LEGACY.serialize(name); }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override
    public void lore(List<? extends Component> lines) {
        // Lore lines lose what legacy text cannot hold, as display names do.
        lore = lines == null ? null : new ArrayList<>(lines.stream().map(LEGACY::serialize).toList());
    }

    @Override public boolean hasCustomModelData() { return customModelData != null; }
    /**
     * Gives 0 when no value is set, where Paper throws IllegalStateException and expects callers
     * to check hasCustomModelData first.
     */
    @Override public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    @Override public void setCustomModelData(Integer value) { customModelData = value; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public boolean hasAttributeModifiers() { return modifiers != null && !modifiers.isEmpty(); }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return hasAttributeModifiers() ? ImmutableMultimap.copyOf(modifiers) : null;
    }

    @Override
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        return hasAttributeModifiers() ? ImmutableList.copyOf(modifiers.get(attribute)) : null;
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        if (modifiers == null) modifiers = ArrayListMultimap.create();
        for (AttributeModifier m : modifiers.get(attribute)) {
            if (m.getKey().equals(modifier.getKey())) throw new IllegalArgumentException("Modifier is already applied! " + m);
        }
        return modifiers.put(attribute, modifier);
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute) {
        return modifiers != null && !modifiers.removeAll(attribute).isEmpty();
    }

    @Override
    public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> map) {
        modifiers = map == null ? null : ArrayListMultimap.create(map);
    }

    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    @Override public boolean isHideTooltip() { return hideTooltip; }
    @Override public void setHideTooltip(boolean hide) { hideTooltip = hide; }
    @Override public void setItemModel(NamespacedKey model) { itemModel = model; }
    @Override public void setEnchantmentGlintOverride(Boolean value) { glint = value; }

    @Override public boolean hasDamage() { return damage > 0; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int value) { damage = value; }
    @Override public boolean hasMaxDamage() { return maxDamage != null; }
    /**
     * Falls back to the material's durability when no max damage is set, where Paper throws
     * IllegalStateException until hasMaxDamage is true.
     */
    @Override public int getMaxDamage() { return maxDamage != null ? maxDamage : type.getMaxDurability(); }

    /**
     * Takes any title and returns nothing, where Bukkit's setTitle returns false for a title over
     * 32 characters.
     */
    @Override public void setTitle(String value) { title = value; }
    @Override public String getTitle() { return title; }
    @Override public void setAuthor(String value) { author = value; }
    @Override public void addPages(Component... add) { pages.addAll(List.of(add)); }
    @Override public List<Component> pages() { return List.copyOf(pages); }

    /** Every value that differs from a new item's, in a fixed order; pages as MiniMessage. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (lore != null) out.put("lore", List.copyOf(lore));
        if (customModelData != null) out.put("custom-model-data", customModelData);
        if (damage != 0) out.put("damage", damage);
        if (maxDamage != null) out.put("max-damage", maxDamage);
        if (hasAttributeModifiers()) {
            List<Map<String, Object>> list = new ArrayList<>();
            modifiers.forEach((a, m) -> {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("attribute", a.name());
                e.put("key", m.getKey().toString());
                e.put("amount", m.getAmount());
                e.put("operation", m.getOperation().name());
                e.put("slot", m.getSlotGroup().name());
                list.add(e);
            });
            out.put("attributes", list);
        }
        if (!flags.isEmpty()) out.put("flags", flags.stream().map(Enum::name).toList());
        if (hideTooltip) out.put("hide-tooltip", true);
        if (itemModel != null) out.put("item-model", itemModel.toString());
        if (glint != null) out.put("glint", glint);
        if (title != null) out.put("title", title);
        if (author != null) out.put("author", author);
        if (!pages.isEmpty()) out.put("pages", pages.stream().map(MM::serialize).toList());
        if (!data.isEmpty()) out.put("data", data.serialize());
        return out;
    }

    @SuppressWarnings("unchecked")
    public static Meta deserialize(Material type, Map<String, Object> map) {
        Meta m = new Meta(type);
        m.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> l) m.lore = new ArrayList<>(l.stream().map(String::valueOf).toList());
        if (map.get("custom-model-data") instanceof Number n) m.customModelData = n.intValue();
        if (map.get("damage") instanceof Number n) m.damage = n.intValue();
        if (map.get("max-damage") instanceof Number n) m.maxDamage = n.intValue();
        if (map.get("attributes") instanceof List<?> list) {
            m.modifiers = ArrayListMultimap.create();
            for (Object o : list) {
                Map<String, Object> e = (Map<String, Object>) o;
                m.modifiers.put(Attribute.valueOf((String) e.get("attribute")), new AttributeModifier(
                        NamespacedKey.fromString((String) e.get("key")), ((Number) e.get("amount")).doubleValue(),
                        AttributeModifier.Operation.valueOf((String) e.get("operation")),
                        EquipmentSlotGroup.valueOf((String) e.get("slot"))));
            }
        }
        if (map.get("flags") instanceof List<?> l) l.forEach(f -> m.flags.add(ItemFlag.valueOf(String.valueOf(f))));
        m.hideTooltip = Boolean.TRUE.equals(map.get("hide-tooltip"));
        if (map.get("item-model") != null) m.itemModel = NamespacedKey.fromString(String.valueOf(map.get("item-model")));
        m.glint = (Boolean) map.get("glint");
        m.title = (String) map.get("title");
        m.author = (String) map.get("author");
        if (map.get("pages") instanceof List<?> l) l.forEach(p -> m.pages.add(MM.deserialize(String.valueOf(p))));
        if (map.get("data") instanceof Map<?, ?> d) m.data.deserialize(d);
        return m;
    }
}
