// Stand-in for the atlas builder: reads the stand-in sample disc (an ISO/BIN/CUE holding the stand-in
// stage files WSTAGnnn.PRO) and writes the companion's atlas directory from them.
// Usage: atlas-builder <disc image> <atlas dir>
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import dw3.DiscIndex;

/**
 * Builds an atlas directory from a disc image. DiscIndex lists the disc's files and stage ids, and
 * the files named WSTAG…PRO are keyed by their lower-cased name without the extension. layout()
 * finds the sector stride and data offset by probing for CD001 at sector 16, and read() then
 * copies each stage file up to 2048 bytes per sector. Each stage is parsed by StageData and
 * written as a properties file, a PNG and quarter-scale PGM grids for every floor, plus a switch
 * grid when any cell holds a switch. index.properties, listing the stages in sorted order, is
 * written last, and a stage file that is missing from the disc, or no stages at all, ends the
 * build with an IOException.
 */
public final class AtlasBuilder {
	private AtlasBuilder() {}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: atlas-builder <disc image> <atlas dir>");
			System.exit(1);
		}
		try {
			int maps = build(Path.of(args[0]), Path.of(args[1]));
			System.out.println("Atlas ready · " + maps + " maps");
		} catch (Exception e) {
			System.err.println(e.getMessage() == null ? e.toString() : e.getMessage());
			System.exit(1);
		}
	}

	/** Builds the atlas and returns the number of maps written. */
	public static int build(Path disc, Path atlas) throws IOException {
		System.out.println("Reading disc…");
		DiscIndex.Index index = DiscIndex.read(disc);
		TreeMap<String, DiscIndex.Entry> files = new TreeMap<>();
		for (DiscIndex.Entry entry : index.entries()) {
			String name = entry.path().substring(entry.path().lastIndexOf('/') + 1);
			if (name.matches("WSTAG[0-9A-Z]+\\.PRO"))
				files.putIfAbsent(name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT), entry);
		}
		Files.createDirectories(atlas);
		List<String> ids = new ArrayList<>();
		try (RandomAccessFile f = new RandomAccessFile(index.image().toFile(), "r")) {
			int[] layout = layout(f);
			for (String id : new TreeSet<>(index.stages())) {
				DiscIndex.Entry entry = files.get(id);
				if (entry == null)
					throw new IOException("Stage file missing on the disc: " + id);
				byte[] bytes = read(f, entry.sector(), entry.bytes(), layout[0], layout[1]);
				StageData stage;
				try {
					stage = StageData.parse(id, new String(bytes, StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					throw new IOException("Unreadable stage " + e.getMessage(), e);
				}
				System.out.println("Stage " + id + " · " + stage.name);
				write(stage, atlas);
				ids.add(id);
			}
		}
		if (ids.isEmpty())
			throw new IOException("No DW3 stage table found in this disc.");
		Files.writeString(atlas.resolve("index.properties"),
				"format=2\nstages=" + String.join(",", ids) + "\n", StandardCharsets.ISO_8859_1);
		return ids.size();
	}

	private static void write(StageData stage, Path atlas) throws IOException {
		StringBuilder p = new StringBuilder();
		p.append("name=").append(escape(stage.name)).append('\n');
		p.append("width=").append(stage.width).append('\n');
		p.append("height=").append(stage.height).append('\n');
		p.append("exits=").append(stage.doors.size()).append('\n');
		for (int i = 0; i < stage.doors.size(); i++) {
			StageData.Door d = stage.doors.get(i);
			p.append("exit.").append(i).append('=').append(d.x()).append(',').append(d.y()).append(',').append(d.direction())
					.append(',').append(d.target()).append(',').append(d.targetX()).append(',').append(d.targetY()).append(',')
					.append(d.targetFacing()).append('\n');
		}
		p.append("actors=").append(stage.actors.size()).append('\n');
		for (int i = 0; i < stage.actors.size(); i++) {
			StageData.Actor a = stage.actors.get(i);
			p.append("actor.").append(i).append('=').append(a.id()).append(',').append(a.x()).append(',').append(a.y()).append('\n');
		}
		for (StageData.Actor a : stage.actors)
			if (a.id() == 20) {
				p.append("healer=").append(a.x()).append(',').append(a.y()).append('\n');
				break;
			}
		p.append("climbs=").append(stage.climbs.size()).append('\n');
		for (int i = 0; i < stage.climbs.size(); i++) {
			StageData.Climb c = stage.climbs.get(i);
			p.append("climb.").append(i).append('=').append(c.fromX()).append(',').append(c.fromY()).append(',')
					.append(c.direction()).append(',').append(c.toX()).append(',').append(c.toY()).append(',').append(c.up())
					.append('\n');
		}
		Files.writeString(atlas.resolve(stage.id + ".properties"), p, StandardCharsets.ISO_8859_1);
		BufferedImage picture = stage.picture();
		if (!ImageIO.write(picture, "png", atlas.resolve(stage.id + ".png").toFile()))
			throw new IOException("Cannot write the picture of " + stage.id);
		int w = stage.width / 4, h = stage.height / 4;
		boolean switches = false;
		for (int z = 0; z < stage.floors(); z++) {
			byte[] layer = new byte[w * h], walk = new byte[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					layer[y * w + x] = (byte) (stage.walkable(z, x, y) ? 255 : stage.terrain(z, x, y) ? 128 : 0);
					walk[y * w + x] = (byte) (stage.walkable(z, x, y) ? 255 : 0);
					switches |= stage.switchTo(x, y) != 0;
				}
			pgm(atlas.resolve(stage.id + "-" + z + ".pgm"), w, h, layer);
			// The companion's Atlas takes any non-zero layer sample as open unless a walk layer restricts it,
			// so blocked terrain (128) is marked closed here.
			pgm(atlas.resolve(stage.id + "-walk-" + z + ".pgm"), w, h, walk);
		}
		if (switches) {
			byte[] layer = new byte[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					layer[y * w + x] = (byte) stage.switchTo(x, y);
			pgm(atlas.resolve(stage.id + "-switch.pgm"), w, h, layer);
		}
	}

	private static void pgm(Path path, int width, int height, byte[] samples) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(samples);
		Files.write(path, out.toByteArray());
	}

	private static String escape(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray())
			if (c == '\\' || c == '=' || c == ':' || c == '#' || c == '!')
				s.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				s.append(String.format("\\u%04x", (int) c));
			else
				s.append(c);
		return s.toString();
	}

	/** The same sector layout probe as DiscIndex: {stride, offset} where sector 16 holds CD001. */
	private static int[] layout(RandomAccessFile f) throws IOException {
		for (int[] c : new int[][] {{2352, 24}, {2352, 16}, {2048, 0}})
			if (f.length() >= 17L * c[0]) {
				byte[] s = new byte[6];
				f.seek(16L * c[0] + c[1]);
				f.readFully(s);
				if (new String(s, 1, 5, StandardCharsets.US_ASCII).equals("CD001"))
					return c;
			}
		throw new IOException("This is not a supported PS1 BIN/ISO image.");
	}

	private static byte[] read(RandomAccessFile f, long start, long size, int stride, int offset) throws IOException {
		if (size < 0 || size > 16_000_000)
			throw new IOException("Invalid disc file size.");
		byte[] out = new byte[(int) size];
		for (int done = 0; done < size; done += 2048) {
			long pos = (start + done / 2048) * stride + offset;
			int n = (int) Math.min(2048, size - done);
			if (pos < 0 || pos + n > f.length())
				throw new IOException("Disc sector outside image.");
			f.seek(pos);
			f.readFully(out, done, n);
		}
		return out;
	}
}
