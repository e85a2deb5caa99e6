// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

// An item id such as "diamond_sword" or "minecraft:diamond_sword".
public class ItemArgument implements ArgumentType<ItemInput> {
    private ItemArgument() {}

    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument();
    }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    /**
     * Reads only the bare id, unlike Minecraft, whose parser also reads a bracketed component list
     * after it; the build context given to item() is ignored.
     */
    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = text.isEmpty() ? null : Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid item id '" + text + "'", reader.getString(), start);
        }
        Item item = Items.byId(id);
        if (item == Items.AIR && !id.getPath().equals("air")) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown item '" + id + "'", reader.getString(), start);
        }
        return new ItemInput(item);
    }

    private static boolean isIdChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == '/' || c == ':';
    }
}
