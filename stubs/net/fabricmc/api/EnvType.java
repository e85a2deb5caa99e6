// Stand-in for Fabric API/Loader: plain replacement so the mod runs without Fabric.
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
