/*
 * Builds the game's binary resource files from a script file and from generated images and music,
 * writing each under OUT. writeScript reads the script line by line and switches on the most
 * recent [header] line; it collects quiz, poem and go data in local buffers, while text strings
 * and command bytes pile up in the shared static fields texts, commands and commandCount that
 * eventLine, text and command fill. writeSheets packs indexed-colour PNG frame data into sheets
 * that share one palette chunk. All multi-byte numbers are big-endian, and section frames every
 * block with a u16 length.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: x.png (quiz, poems, go problems and the
 * story script, from tools/script.txt), z.png (six sprite sheets of flat-colour placeholder
 * frames), the placeholder pictures c.png, l1.png and l2.png, and a short tune u.mid.
 * Run from the project folder: java tools/DataWriter.java
 */
public class DataWriter {

    /**
     * A relative path, so it resolves against the working directory; that is why the tool must run
     * from the project folder.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        // The result of mkdirs is not checked; a folder that cannot be made shows up later as a
        // failing Files.write or ImageIO.write.
        OUT.mkdirs();
        writeScript(Files.readAllLines(new File("tools/script.txt").toPath(), StandardCharsets.UTF_8));
        writeSheets();
        picture("c.png", 176, 42, new Color(0xF7EBDA));
        picture("l1.png", 120, 80, new Color(0xCC0000));
        picture("l2.png", 120, 80, new Color(0x9F8D5C));
        Files.write(new File(OUT, "u.mid").toPath(), tune());
    }

    // ---- x.png -------------------------------------------------------------------------------

    static List<String> texts = new ArrayList<>();
    /**
     * Holds the bytes of every command in creation order; commandCount is the index the next
     * command receives, and event lists store these indices rather than offsets.
     */
    static ByteArrayOutputStream commands = new ByteArrayOutputStream();
    static int commandCount;

    static void writeScript(List<String> lines) throws IOException {
        StringBuilder quiz = new StringBuilder();
        int quizCount = 0;
        ByteArrayOutputStream poems = new ByteArrayOutputStream();
        int poemCount = 0;
        ByteArrayOutputStream go = new ByteArrayOutputStream();
        int goCount = 0;
        List<byte[]> events = new ArrayList<>();
        List<byte[]> subEvents = new ArrayList<>();
        String section = "";
        byte[] condition = null;
        List<Integer> list = null;
        int[] goHeader = null;
        StringBuilder board = new StringBuilder();
        // The loop runs one step past the last line and feeds a synthetic "[end]" header, so the
        // header branch flushes the final open event or sub list.
        for (int n = 0; n <= lines.size(); n++) {
            String line = n < lines.size() ? lines.get(n).trim() : "[end]";
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                // A block with a condition is an event and goes to events; a sub block has a null
                // condition and goes to subEvents.
                if (list != null) {
                    (condition != null ? events : subEvents).add(eventBytes(condition, list));
                    list = null;
                }
                // Strips the brackets and splits on single spaces, so "[go 3 5]" gives goHeader
                // {3, 5}.
                String[] head = line.substring(1, line.length() - 1).split(" ");
                section = head[0];
                if (section.equals("go")) {
                    goHeader = new int[]{Integer.parseInt(head[1]), Integer.parseInt(head[2])};
                    board.setLength(0);
                } else if (section.equals("event") || section.equals("sub")) {
                    list = new ArrayList<>();
                    condition = section.equals("event") ? newCondition() : null;
                    // Flag and stat tests fill condition slots in order, so the slot counters
                    // restart for every new block.
                    flagTests = 0;
                    statTests = 0;
                }
                continue;
            }
            switch (section) {
                case "quiz":
                    // Joins quiz lines with "|" between them: lines "A" and "B" become "A|B" with
                    // quizCount 2.
                    quiz.append(quizCount++ > 0 ? "|" : "").append(line);
                    break;
                case "poem": {
                    // layout of 14 numbers, then the 28 grid characters, then 9 wrong candidates
                    String[] parts = line.split("\\s+");
                    // The first 14 tokens are each written as one byte, so only their low 8 bits
                    // survive.
                    for (int i = 0; i < 14; i++) {
                        poems.write(Integer.parseInt(parts[i]));
                    }
                    String chars = parts[14] + parts[15];
                    if (chars.length() != 37) {
                        throw new IOException("a poem needs 37 characters: " + line);
                    }
                    // Java string length counts UTF-16 units, so 37 characters always take 74
                    // bytes here, and each poem record is 14 + 74 = 88 bytes.
                    poems.write(chars.getBytes(StandardCharsets.UTF_16BE));
                    poemCount++;
                    break;
                }
                case "go":
                    board.append(line);
                    // Board lines gather until 120 cells exist, then they are packed four cells to
                    // a byte with two bits each, first cell highest: "X.O*" gives 1*64 + 0*16 +
                    // 2*4 + 3 = 75. Each problem takes 30 board bytes plus 2 header bytes.
                    if (board.length() == 120) {
                        for (int i = 0; i < 120; i += 4) {
                            int packed = 0;
                            for (int j = 0; j < 4; j++) {
                                packed = packed * 4 + ".XO*".indexOf(board.charAt(i + j));
                            }
                            go.write(packed);
                        }
                        // The header values go out in reverse order: for [go 3 5] the bytes are 5
                        // then 3.
                        go.write(goHeader[1]);
                        go.write(goHeader[0]);
                        goCount++;
                    }
                    break;
                case "titles":
                    // Titles share one pool with the say and choice texts, so their indices depend
                    // on where they sit in the file.
                    texts.add(line);
                    break;
                default: {
                    String[] word = line.split("\\s+", 2);
                    eventLine(word[0], word.length > 1 ? word[1] : "", condition, list);
                    break;
                }
            }
        }
        // The check counts every pooled text, including say and choice texts, not only the titles.
        if (texts.size() < 20) {
            throw new IOException("the gallery needs 20 titles");
        }
        ByteArrayOutputStream x = new ByteArrayOutputStream();
        byte[] quizText = quiz.toString().getBytes(StandardCharsets.UTF_16BE);
        // Quiz section: a count byte, the u16 byte length of the text, then the UTF-16BE text.
        section(x, concat(new byte[]{(byte) quizCount}, u16(quizText.length), quizText));
        section(x, concat(new byte[]{(byte) poemCount}, poems.toByteArray()));
        section(x, concat(new byte[]{(byte) goCount}, go.toByteArray()));
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        // The script section opens with two zero bytes ahead of the u16 command count.
        script.write(new byte[2]);
        script.write(u16(commandCount));
        script.write(commands.toByteArray());
        script.write(events.size());
        for (byte[] event : events) {
            script.write(event);
        }
        script.write(subEvents.size());
        for (byte[] sub : subEvents) {
            script.write(sub);
        }
        byte[] pool = String.join("|", texts).getBytes(StandardCharsets.UTF_16BE);
        // This writes the highest text index, one less than the number of texts.
        script.write(u16(texts.size() - 1));
        script.write(u16(pool.length));
        script.write(pool);
        section(x, script.toByteArray());
        Files.write(new File(OUT, "x.png").toPath(), x.toByteArray());
    }

    /** Bytes 0-1 pictures, 2-4 flag tests, 5-8 date window, 9-17 stat tests, 18 place, 19-20 room and action. */
    static byte[] newCondition() {
        // Every event starts from these defaults, and its condition lines overwrite single slots.
        return new byte[]{99, -1, -1, -1, -1, 0, 1, 12, 30, 99, 0, 0, 99, 0, 0, 99, 0, 0, 99, 99, 0};
    }

    /**
     * Slot counters for the current block: flag tests use bytes 2-4 and stat tests bytes 9-17,
     * which leaves room for three of each.
     */
    static int flagTests;
    static int statTests;

    static void eventLine(String key, String rest, byte[] condition, List<Integer> list) throws IOException {
        String[] a = rest.split("\\s+");
        switch (key) {
            case "show":
                condition[0] = (byte) num(a[0]);
                condition[1] = (byte) num(a[1]);
                return;
            case "if-flag":
                // A flag test packs its two numbers as first * 2 + second: 5 and 1 give 11.
                condition[2 + flagTests++] = (byte) (num(a[0]) * 2 + num(a[1]));
                return;
            case "date":
                for (int i = 0; i < 4; i++) {
                    condition[5 + i] = (byte) num(a[i]);
                }
                return;
            case "if-stat":
                for (int i = 0; i < 3; i++) {
                    // The n-th stat test takes the three bytes at 9 + 3n, so the second one fills
                    // bytes 12-14.
                    condition[9 + statTests * 3 + i] = (byte) num(a[i]);
                }
                statTests++;
                return;
            case "at-place":
                condition[18] = (byte) num(a[0]);
                return;
            case "at-room":
                condition[19] = (byte) num(a[0]);
                condition[20] = (byte) num(a[1]);
                return;
            case "unlock":
                // Unlock takes only one argument, so its record is just two bytes.
                list.add(command(1, num(a[0]), -1));
                return;
            case "flag":
                list.add(command(2, num(a[0]), num(a[1])));
                return;
            case "move":
                list.add(command(3, num(a[0]), num(a[1])));
                return;
            case "stat":
                list.add(command(4, num(a[0]), num(a[1])));
                return;
            case "choice": {
                // choice FIRST-SUB question%option%option: its text index must stay below 128
                String[] b = rest.split("\\s+", 2);
                // The first token is the first sub index and goes in arg2; the rest of the line is
                // pooled as text.
                int index = text(b[1]);
                if (index >= 128) {
                    throw new IOException("a choice text must have an index below 128: " + rest);
                }
                list.add(command(6, index, num(b[0])));
                return;
            }
            case "say": {
                // say SPEAKER text: the speaker is a characterNames index, or -1 for none
                String[] b = rest.split("\\s+", 2);
                int index = text(b[1]);
                // Speaker s makes type 20 + s, so -1 gives 19; the text index is split into high
                // and low bytes, so index 300 gives 1 and 44.
                list.add(command(20 + num(b[0]), index / 256, index % 256));
                return;
            }
            default:
                throw new IOException("unknown script line: " + key + " " + rest);
        }
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static int text(String s) {
        texts.add(s);
        return texts.size() - 1;
    }

    /**
     * A record is the type byte and arg1, plus arg2 only when the type is above 1, so a reader
     * must decode each type to find where the next record starts.
     */
    static int command(int type, int arg1, int arg2) {
        commands.write(type);
        commands.write(arg1);
        if (type > 1) {
            commands.write(arg2);
        }
        return commandCount++;
    }

    /**
     * Record layout: the 21 condition bytes (events only), a count byte, then one u16 command
     * index per command.
     */
    static byte[] eventBytes(byte[] condition, List<Integer> list) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (condition != null) {
            out.write(condition);
        }
        out.write(list.size());
        for (int command : list) {
            out.write(u16(command));
        }
        return out.toByteArray();
    }

    // ---- z.png -------------------------------------------------------------------------------

    static final int[] COLOURS = {0xF7EBDA, 0xD8C8A8, 0xB8D0B0, 0xA8C0D8, 0xCC0000, 0x3A6EA5, 0x202020, 0xE0B040};

    static void writeSheets() throws IOException {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        section(z, sheet(repeat(21, 100, 60)));
        section(z, sheet(repeat(4, 176, 208)));
        section(z, sheet(repeat(6, 60, 110)));
        // Thirteen frames given one by one as width and height pairs.
        section(z, sheet(new int[]{176, 208, 8, 8, 172, 10, 8, 18, 9, 9, 9, 9, 40, 40, 11, 11, 11, 11, 30, 30, 30, 30, 30, 30, 40, 40}));
        int[] memory = new int[48];
        for (int i = 0; i < 24; i++) {
            // Of the 24 frames, every sixth (0, 6, 12, 18) is 70 by 70 and the rest are 8 by 8.
            memory[i * 2] = i % 6 == 0 ? 70 : 8;
            memory[i * 2 + 1] = i % 6 == 0 ? 70 : 8;
        }
        section(z, sheet(memory));
        int[] games = new int[62];
        for (int i = 0; i < 31; i++) {
            // Frames 0-7 are 40 by 30, 8-18 are 24 square, 19-21 are 10 square and 22-30 are 16
            // square.
            int size = i < 8 ? 30 : i < 19 ? 24 : i < 22 ? 10 : 16;
            games[i * 2] = i < 8 ? 40 : size;
            games[i * 2 + 1] = size;
        }
        section(z, sheet(games));
        Files.write(new File(OUT, "z.png").toPath(), z.toByteArray());
    }

    static int[] repeat(int frames, int width, int height) {
        int[] sizes = new int[frames * 2];
        for (int i = 0; i < frames; i++) {
            sizes[i * 2] = width;
            sizes[i * 2 + 1] = height;
        }
        return sizes;
    }

    /** A sheet of frames given as width,height pairs; frame i is filled with palette colour i % 8. */
    static byte[] sheet(int[] sizes) throws IOException {
        int frames = sizes.length / 2;
        byte[] plte = new byte[COLOURS.length * 3];
        for (int i = 0; i < COLOURS.length; i++) {
            plte[i * 3] = (byte) (COLOURS[i] >> 16);
            plte[i * 3 + 1] = (byte) (COLOURS[i] >> 8);
            plte[i * 3 + 2] = (byte) COLOURS[i];
        }
        byte[] palette = chunk("PLTE", plte);
        // Offset of the first IDAT inside the sheet: 4 header bytes, 12 table bytes per frame, 3
        // bytes of palette length and flag, then the 36-byte PLTE chunk. For 21 frames that is 4 +
        // 252 + 3 + 36 = 295.
        int dataStart = 4 + 12 * frames + 3 + palette.length;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream idats = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            int width = sizes[i * 2];
            int height = sizes[i * 2 + 1];
            // Each row begins with a zero filter byte, which the zero-filled array already holds,
            // followed by one palette index per pixel.
            byte[] rows = new byte[(width + 1) * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rows[y * (width + 1) + 1 + x] = (byte) (i % COLOURS.length);
                }
            }
            byte[] idat = chunk("IDAT", deflate(rows));
            // IHDR data: width, height, bit depth 8, colour type 3 for indexed colour, then three
            // zero method bytes. Only its CRC enters the table; the IHDR bytes themselves are not
            // written.
            byte[] ihdr = concat(u32(width), u32(height), new byte[]{8, 3, 0, 0, 0});
            table.write(u16(width));
            table.write(u16(height));
            // Frame offsets are u16 values counted from the start of the sheet.
            table.write(u16(dataStart + idats.size()));
            table.write(u16(idat.length));
            table.write(u32((int) crc("IHDR", ihdr)));
            idats.write(idat);
        }
        // The sheet header is two zero bytes, the frame count and the value 8.
        return concat(new byte[]{0, 0, (byte) frames, 8}, table.toByteArray(), u16(palette.length), new byte[]{1},
                palette, idats.toByteArray());
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(9);
        deflater.setInput(data);
        deflater.finish();
        // One deflate call into a buffer 64 bytes larger than the input; the result is trimmed to
        // the length produced.
        byte[] buffer = new byte[data.length + 64];
        int length = deflater.deflate(buffer);
        byte[] out = new byte[length];
        System.arraycopy(buffer, 0, out, 0, length);
        return out;
    }

    static byte[] chunk(String type, byte[] data) {
        // A PNG chunk: u32 data length, four type letters, the data, then a CRC over type and
        // data.
        return concat(u32(data.length), type.getBytes(StandardCharsets.US_ASCII), data, u32((int) crc(type, data)));
    }

    static long crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        return crc.getValue();
    }

    // ---- pictures and tune -------------------------------------------------------------------

    static void picture(String name, int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "png", new File(OUT, name));
    }

    /** A standard MIDI file, format 0, with a short rising phrase. */
    static byte[] tune() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta time 0, then a program change on channel 0 to program 73.
        track.write(new byte[]{0, (byte) 0xC0, 73});
        int[] notes = {67, 69, 72, 74, 76, 74, 72, 69};
        for (int note : notes) {
            // For each note, a note-on with velocity 80 at delta 0, then a note-off 96 ticks
            // later, one quarter note at this file's division; 96 fits a single-byte delta.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 80, 96, (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event, required at the end of every MIDI track.
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes("MThd");
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter note.
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        data.writeBytes("MTrk");
        data.writeInt(track.size());
        data.write(track.toByteArray());
        return out.toByteArray();
    }

    // ---- bytes -------------------------------------------------------------------------------

    static void section(ByteArrayOutputStream out, byte[] data) throws IOException {
        // The u16 length prefix cannot express more than 65535, so larger blocks are refused.
        if (data.length > 65535) {
            throw new IOException("a section holds at most 65535 bytes");
        }
        out.write(u16(data.length));
        out.write(data);
    }

    /**
     * Keeps only the low 16 bits: 65536 would write as 0, 0.
     */
    static byte[] u16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    static byte[] u32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
