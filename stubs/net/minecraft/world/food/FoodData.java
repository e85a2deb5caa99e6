// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

// A player's hunger: food level, saturation, exhaustion; heals when full, starves when empty.
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { this.foodLevel = Math.max(0, Math.min(20, level)); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = Math.max(0.0F, Math.min(saturation, foodLevel)); }

    public void eat(int nutrition, float saturation) {
        setFoodLevel(foodLevel + nutrition);
        saturationLevel = Math.min(saturationLevel + saturation, foodLevel);
    }

    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F); }

    public void tick(Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // Only this slow heal exists here; the game also heals faster when food is 20 and
        // saturation remains, and obeys the natural regeneration rule.
        if (foodLevel >= 18 && player.getHealth() < player.getMaxHealth()) {
            if (++tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                if (player.getHealth() > 1.0F && player.level() instanceof ServerLevel level) {
                    player.hurtServer(level, player.damageSources().starve(), 1.0F);
                }
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
