// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.server.permissions;

// The permissions of a command source, given by its operator level.
public final class PermissionSet {
    public static final PermissionSet NONE = new PermissionSet(0);
    public static final PermissionSet ALL = new PermissionSet(4);

    private final int level;

    public PermissionSet(int level) {
        this.level = level;
    }

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
