/*
 * Indexes an ISO 9660 file system in a BIN or ISO image, first resolving a CUE sheet to its BIN if
 * given one. It finds the sector layout from the primary volume descriptor at sector 16, walks the
 * path table to list the directories, and then reads each directory's records into file entries
 * with their start sector and byte size. Along the way it sets a region label from known
 * executable names and collects stage names from WSTAG*.PRO files. An image with no matching
 * volume id or no stage file is rejected with IOException.
 */
package dw3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class DiscIndex {
	public record Entry(String path, long sector, long bytes) {}
	public record Index(Path image, String volume, String region, List<Entry> entries, Set<String> stages) {}
	/**
	 * Little-endian readers. Masking with 255L keeps a high byte from sign-extending; the bytes 00
	 * 08 00 00 give 2048.
	 */
	private static long u32(byte[] b, int o) { return (b[o] & 255L) | (b[o+1] & 255L) << 8 | (b[o+2] & 255L) << 16 | (b[o+3] & 255L) << 24; }
	private static int u16(byte[] b, int o) { return (b[o] & 255) | (b[o+1] & 255) << 8; }
	public static Index read(Path selected) throws IOException {
		Path image = selected.toAbsolutePath();
		if (image.toString().toLowerCase(Locale.ROOT).endsWith(".cue")) {
			String cue = Files.readString(image);
			// Takes the first FILE line of type BINARY, case-insensitively.
			Matcher m = Pattern.compile("(?im)^\\s*FILE\\s+\"([^\"]+)\"\\s+BINARY").matcher(cue);
			if (!m.find()) throw new IOException("The CUE must name a BIN image.");
			// The BIN is looked up relative to the CUE. If it is missing, the only .bin in that
			// folder is used instead, and with zero or several candidates the unresolved path is
			// left in place.
			image = image.getParent().resolve(m.group(1)).normalize();
			if (!Files.isRegularFile(image)) {
				try (Stream<Path> s = Files.list(selected.toAbsolutePath().getParent())) {
					List<Path> bins = s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bin")).toList();
					if (bins.size() == 1) image = bins.get(0);
				}
			}
		}
		try (RandomAccessFile f = new RandomAccessFile(image.toFile(), "r")) {
			int stride = 0, offset = 0; byte[] pvd = null;
			// Tries raw 2352-byte sectors with a 24-byte header, then raw sectors with a 16-byte
			// header, then plain 2048-byte sectors. A layout is only tried when the file holds at
			// least 17 sectors, and it is accepted when sector 16 reads CD001 at bytes 1 to 5. For
			// example, the first layout reads at 16*2352+24 = 37656.
			for (int[] c : new int[][] {{2352, 24}, {2352, 16}, {2048, 0}}) if (f.length() >= 17L * c[0]) {
				byte[] s = sector(f, 16, c[0], c[1]);
				if (new String(s, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) { stride = c[0]; offset = c[1]; pvd = s; break; }
			}
			if (pvd == null) throw new IOException("This is not a supported PS1 BIN/ISO image.");
			String volume = new String(pvd, 40, 32, StandardCharsets.US_ASCII).strip();
			if (!volume.startsWith("DMW")) throw new IOException("This disc is not Digimon World 3 / 2003 (" + volume + ").");
			// Path table byte size at offset 132 and the little-endian path table sector at offset
			// 140.
			long size = u32(pvd, 132), start = u32(pvd, 140);
			if (size < 10 || size > 4_000_000) throw new IOException("Invalid disc path table.");
			byte[] table = read(f, start, (int) size, stride, offset);
			List<Directory> dirs = new ArrayList<>();
			for (int o = 0; o < table.length;) {
				// Each record holds a name length, the extent sector at 2, the 1-based parent
				// number at 6 and the name at 8, padded to an even length. For example, n=5
				// advances by 8+5+1 = 14.
				int n = table[o] & 255; if (n == 0 || o + 8 + n > table.length) throw new IOException("Truncated path table.");
				dirs.add(new Directory(new String(table, o + 8, n, StandardCharsets.US_ASCII), u32(table, o + 2), u16(table, o + 6)));
				o += 8 + n + (n & 1);
			}
			List<Entry> entries = new ArrayList<>(); Set<String> stages = new TreeSet<>(); String region = "Unknown";
			for (int i = 0; i < dirs.size(); i++) {
				Directory d = dirs.get(i);
				// The data length at offset 10 of the directory's first record gives how many
				// bytes to read.
				long dsize = u32(sector(f, d.sector, stride, offset), 10);
				if (dsize < 34 || dsize > 16_000_000) throw new IOException("Invalid disc directory.");
				byte[] b = read(f, d.sector, (int) dsize, stride, offset); String prefix = directoryPath(dirs, i, new HashSet<>());
				for (int o = 0; o < b.length;) {
					int n = b[o] & 255;
					// A zero length byte means the rest of the 2048-byte block is padding, so
					// reading jumps to the next block; o=2100 moves to 4096.
					if (n == 0) { o = (o / 2048 + 1) * 2048; continue; }
					if (n < 34 || o + n > b.length) throw new IOException("Invalid disc file entry.");
					// Entries with the directory flag (bit 2) are skipped, since directories come
					// from the path table.
					int e = o; o += n; if ((b[e + 25] & 2) != 0) continue;
					int u = b[e + 32] & 255; if (33 + u > n) throw new IOException("Invalid disc filename.");
					// Drops the ";1" style version suffix.
					String name = new String(b, e + 33, u, StandardCharsets.US_ASCII).split(";", 2)[0];
					entries.add(new Entry(prefix + name, u32(b, e + 2), u32(b, e + 10)));
					if (name.equals("SLUS_014.36")) region = "USA · SLUS-01436";
					if (name.equals("SLES_039.36")) region = "Europe · SLES-03936";
					if (name.startsWith("SLPS_")) region = "Japan · " + name;
					// Stores the stage name without ".PRO", in lower case.
					if (name.matches("WSTAG[0-9A-Z]+\\.PRO")) stages.add(name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT));
				}
			}
			if (stages.isEmpty()) throw new IOException("No DW3 stage table found in this disc.");
			return new Index(image, volume, region, List.copyOf(entries), Set.copyOf(stages));
		}
	}
	/**
	 * Index 0 is the root and adds no prefix. Parent numbers are 1-based, hence the -1. The seen
	 * set stops a loop in the parent chain.
	 */
	private static String directoryPath(List<Directory> dirs, int index, Set<Integer> seen) throws IOException {
		if (index == 0) return "";
		if (index < 0 || index >= dirs.size() || !seen.add(index)) throw new IOException("Invalid directory parent.");
		Directory d = dirs.get(index);
		return directoryPath(dirs, d.parent - 1, seen) + d.name + "/";
	}
	private static byte[] sector(RandomAccessFile f, long sector, int stride, int offset) throws IOException {
		long pos = sector * stride + offset;
		// Rejects any read that would go past the end of the image.
		if (pos < 0 || pos + 2048 > f.length()) throw new IOException("Disc sector outside image.");
		byte[] b = new byte[2048]; f.seek(pos); f.readFully(b); return b;
	}
	private static byte[] read(RandomAccessFile f, long start, int size, int stride, int offset) throws IOException {
		byte[] out = new byte[size];
		// Assumes the extent is contiguous. Whole sectors are read in turn, and only the needed
		// bytes are copied from the last one.
		for (int done = 0; done < size; done += 2048) System.arraycopy(sector(f, start + done / 2048, stride, offset), 0, out, done, Math.min(2048, size - done));
		return out;
	}
	private record Directory(String name, long sector, int parent) {}
}
