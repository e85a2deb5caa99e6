// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

// One entity's value of an attribute (base value; equipment modifiers are added by the entity).
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void setBaseValue(double value) { this.baseValue = value; }
    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
