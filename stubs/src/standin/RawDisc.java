// Stand-in disc tool used by stubs/build.sh: wraps each 2048-byte sector of an ISO image as a raw
// 2352-byte CD-ROM Mode 2 Form 1 sector (sync, header, subheader, data, EDC/ECC left as zeros),
// giving a BIN image like a PS1 disc dump.  Usage: RawDisc <input.iso> <output.bin>
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RawDisc {
	private RawDisc() {}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: RawDisc <input.iso> <output.bin>");
			System.exit(2);
		}
		long sectors = convert(Path.of(args[0]), Path.of(args[1]));
		System.out.println("Wrote " + args[1] + " · " + sectors + " raw sectors");
	}

	public static long convert(Path iso, Path bin) throws IOException {
		long length = Files.size(iso);
		if (length % 2048 != 0)
			throw new IOException("ISO size is not a multiple of 2048: " + iso);
		byte[] data = new byte[2048];
		byte[] raw = new byte[2352];
		long lba = 0;
		try (InputStream in = new BufferedInputStream(Files.newInputStream(iso));
				OutputStream out = new BufferedOutputStream(Files.newOutputStream(bin))) {
			for (; lba < length / 2048; lba++) {
				int n = in.readNBytes(data, 0, 2048);
				if (n != 2048)
					throw new IOException("Short read in " + iso);
				java.util.Arrays.fill(raw, (byte) 0);
				raw[0] = 0;
				for (int i = 1; i <= 10; i++)
					raw[i] = (byte) 0xFF;
				raw[11] = 0;
				long address = lba + 150;
				raw[12] = bcd((int) (address / 4500));
				raw[13] = bcd((int) (address / 75 % 60));
				raw[14] = bcd((int) (address % 75));
				raw[15] = 2; // mode 2
				// subheader (twice): file 0, channel 0, submode 0x08 = data, coding 0
				raw[18] = raw[22] = 0x08;
				System.arraycopy(data, 0, raw, 24, 2048);
				out.write(raw);
			}
		}
		return lba;
	}

	private static byte bcd(int value) {
		return (byte) (value / 10 << 4 | value % 10);
	}
}
