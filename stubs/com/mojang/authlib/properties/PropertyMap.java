// Stand-in for authlib (com.mojang.authlib): plain replacement so the mod runs without Mojang's library.
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

// A profile's properties by name (e.g. "textures").
public final class PropertyMap {
    private final ImmutableMultimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = ImmutableMultimap.copyOf(properties);
    }

    public Collection<Property> get(String name) {
        return properties.get(name);
    }
}
