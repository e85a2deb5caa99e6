// Stand-in for Minecraft 26.1 (net.minecraft): plain replacement so the mod runs without the game.
// Own gzip'ed binary format: per entry a type byte, the name, the value; a 0 byte ends a compound.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAGIC = 0x54535442; // "TSTB"
    private static final byte END = 0, BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10;

    /**
     * Unlike the game's NbtIo, which writes standard NBT (root type and name, two-byte
     * modified-UTF-8 strings), this writes a leading marker int and four-byte-length UTF-8
     * strings, so neither reads the other's files.
     */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeInt(MAGIC);
            writeCompound(out, tag);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        // Only the compressed file size is checked against the limit here; the game's accounter
        // counts bytes while the tags are read.
        if (Files.size(file) > accounter.maxBytes()) throw new IOException("NBT file too large: " + file);
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if (in.readInt() != MAGIC) throw new IOException("Not a tag file: " + file);
            return readCompound(in);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Bad string length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeCompound(DataOutputStream out, CompoundTag tag) throws IOException {
        for (String key : tag.keySet()) {
            Object v = tag.getRaw(key);
            if (v instanceof Byte b) { out.writeByte(BYTE); writeString(out, key); out.writeByte(b); }
            else if (v instanceof Integer i) { out.writeByte(INT); writeString(out, key); out.writeInt(i); }
            else if (v instanceof Long l) { out.writeByte(LONG); writeString(out, key); out.writeLong(l); }
            else if (v instanceof Float f) { out.writeByte(FLOAT); writeString(out, key); out.writeFloat(f); }
            else if (v instanceof Double d) { out.writeByte(DOUBLE); writeString(out, key); out.writeDouble(d); }
            else if (v instanceof String s) { out.writeByte(STRING); writeString(out, key); writeString(out, s); }
            else if (v instanceof CompoundTag c) { out.writeByte(COMPOUND); writeString(out, key); writeCompound(out, c); }
            else if (v instanceof List<?> list) {
                out.writeByte(LIST);
                writeString(out, key);
                out.writeInt(list.size());
                // List elements must be compounds here; the game's lists hold any one tag type.
                for (Object o : list) writeCompound(out, (CompoundTag) o);
            } else {
                throw new IOException("Cannot write value of key " + key + ": " + v);
            }
        }
        out.writeByte(END);
    }

    private static CompoundTag readCompound(DataInputStream in) throws IOException {
        CompoundTag tag = new CompoundTag();
        while (true) {
            byte type = in.readByte();
            if (type == END) return tag;
            String key = readString(in);
            switch (type) {
                case BYTE -> tag.putRaw(key, in.readByte());
                case INT -> tag.putRaw(key, in.readInt());
                case LONG -> tag.putRaw(key, in.readLong());
                case FLOAT -> tag.putRaw(key, in.readFloat());
                case DOUBLE -> tag.putRaw(key, in.readDouble());
                case STRING -> tag.putRaw(key, readString(in));
                case COMPOUND -> tag.putRaw(key, readCompound(in));
                case LIST -> {
                    int n = in.readInt();
                    List<CompoundTag> list = new ArrayList<>();
                    for (int i = 0; i < n; i++) list.add(readCompound(in));
                    tag.putRaw(key, list);
                }
                default -> throw new IOException("Unknown tag type " + type);
            }
        }
    }
}
