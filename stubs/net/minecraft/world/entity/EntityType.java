// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.entity;

// An entity kind: its name and its standing size.
public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("player", 0.6F, 1.8F);
    public static final EntityType<net.minecraft.world.entity.vehicle.boat.Boat> OAK_BOAT = new EntityType<>("oak_boat", 1.375F, 0.5625F);
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.Arrow> ARROW = new EntityType<>("arrow", 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.arrow.ThrownTrident> TRIDENT = new EntityType<>("trident", 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl> ENDER_PEARL = new EntityType<>("ender_pearl", 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion> SPLASH_POTION = new EntityType<>("splash_potion", 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.projectile.FireworkRocketEntity> FIREWORK_ROCKET = new EntityType<>("firework_rocket", 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>("item", 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = new EntityType<>("tnt", 0.98F, 0.98F);

    private final String id;
    private final float width;
    private final float height;

    /**
     * This stub type keeps only a name and a size; unlike Minecraft's EntityType, it holds no
     * factory or spawn category and registers nothing.
     */
    public EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public String getId() { return id; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
}
