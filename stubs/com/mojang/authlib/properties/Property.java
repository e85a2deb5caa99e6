// Stand-in for authlib (com.mojang.authlib): plain replacement so the mod runs without Mojang's library.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
