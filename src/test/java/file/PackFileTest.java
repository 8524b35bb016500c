package file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import dict.BigDict;
import dict.DictLoaderTest;
import dict.TestDict;

/**
 * J15: files read from disk, or from packages in the format CPackageBase and CPackFile read, whose
 * blocks are stored raw, zlib-compressed or LZO1X-compressed. The LZO blocks under
 * src/test/resources/file were made once by liblzo2 2.10 (Debian's liblzo2-dev): lzo1x_1_compress
 * on each 64 KiB block of the file, and lzo1x_999_compress for far999.bin and m1.bin.
 */
public class PackFileTest
{
	/**
	 * The root that CPackFileTool resolves relative names and package paths against.
	 */
	static File s_cRoot;
	/** Block headers written in the first chunk of the table, the rest in a chained one; 0 for one chunk. */
	static int s_nFirstChunk = 0;
	/**
	 * Insertion order fixes the order of the entries and file bodies in each written package.
	 */
	static final Map<String, byte[]> FILES = new LinkedHashMap<String, byte[]>();

	static byte[] lcg(int nSeed, int n)
	{
		byte[] b = new byte[n];
		long x = nSeed;
		for (int i = 0; i < n; ++i)
		{
			// A fixed LCG with the result kept to 31 bits, so the same seed always gives the same
			// bytes. Seed 1: x = 1103527590, x >> 16 = 16838, byte -58.
			x = (x * 1103515245L + 12345L) & 0x7fffffffL;
			b[i] = (byte) (x >> 16);
		}
		return b;
	}

	/** short.bin: no repeats, all literal; far.bin: far matches, long literal runs, long matches. */
	static void makeContents() throws Exception
	{
		// The LZO resources were made from exactly these bytes, so any change here breaks
		// lzoBlocks.
		try (InputStream in = PackFileTest.class.getResourceAsStream("/dict/test.xml"))
		{
			FILES.put("dict/test.xml", in.readAllBytes());
		}
		FILES.put("dict/big.xml", BigDict.content().getBytes(StandardCharsets.UTF_8));
		byte[] shortBin = new byte[150];
		for (int i = 0; i < shortBin.length; ++i)
			shortBin[i] = (byte) (i * 37 % 251);
		FILES.put("data/short.bin", shortBin);
		StringBuilder t1 = new StringBuilder(), t2 = new StringBuilder();
		for (int i = 0; i < 350; ++i)
			t1.append(String.format("entry %05d of the first table\n", i));
		for (int i = 0; i < 700; ++i)
			t2.append(String.format("record %05d in the second part\n", i));
		ByteArrayOutputStream far = new ByteArrayOutputStream();
		far.write(t1.toString().getBytes(StandardCharsets.US_ASCII));
		far.write(t1.substring(0, 2000).getBytes(StandardCharsets.US_ASCII));
		far.write(lcg(1, 400));
		far.write(t2.toString().getBytes(StandardCharsets.US_ASCII));
		far.write(t1.substring(0, 1000).getBytes(StandardCharsets.US_ASCII));
		far.write("a".repeat(2000).getBytes(StandardCharsets.US_ASCII));
		far.write(lcg(2, 268));
		far.write(("-" + "b".repeat(284) + "-").getBytes(StandardCharsets.US_ASCII));
		FILES.put("data/far.bin", far.toByteArray());
		// The same bytes as far.bin; only its stored LZO blocks differ.
		FILES.put("data/far999.bin", far.toByteArray());
		// a 3-byte match 2500 back right after a literal run
		byte[] r = lcg(3, 6000);
		ByteArrayOutputStream m1 = new ByteArrayOutputStream();
		m1.write(r, 0, 3000);
		// r[500..503) written at position 3000, 2500 back; r[3000..3003) is skipped so the match
		// cannot run on.
		m1.write(r, 500, 3);
		m1.write(r, 3003, 997);
		// Likewise r[1500..1503) at position 4000, again 2500 back, skipping r[4003..4006).
		m1.write(r, 1500, 3);
		m1.write(r, 4006, 1994);
		FILES.put("data/m1.bin", m1.toByteArray());
	}

	@BeforeClass
	public static void writeFiles() throws Exception
	{
		s_cRoot = Files.createTempDirectory("pack").toFile();
		makeContents();
		new File(s_cRoot, "data").mkdir();
		Files.write(new File(s_cRoot, "data/disk.txt").toPath(), "on disk".getBytes(StandardCharsets.US_ASCII));
		CPackFileTool.g_FuncSetRootFilePath(s_cRoot.getPath());
	}

	/**
	 * Clears package slot 0 and the real-file-first flag, so one test's package does not leak into
	 * the next.
	 */
	@After
	public void reset()
	{
		CPackageBase.SetActivatePacket(0, null);
		CPackageBase.setUseRealFileFirst(false);
	}

	/**
	 * Low four bytes, least significant first: 0x01020304 is written 04 03 02 01. Takes a long so
	 * the high half of an id can be passed shifted.
	 */
	static void putInt(ByteArrayOutputStream out, long n)
	{
		for (int i = 0; i < 4; ++i)
			out.write((int) (n >> (8 * i)));
	}

	/** The stored blocks of one file: compressed as the mode says, or raw when mode is null. */
	static List<byte[]> blocks(String szName, byte[] data, String szMode) throws Exception
	{
		List<byte[]> l = new ArrayList<byte[]>();
		// Block i covers [i * BLOCK_SIZE, min(length, (i + 1) * BLOCK_SIZE)); an empty file gives
		// no blocks.
		for (int i = 0; i * CPackFile.BLOCK_SIZE < data.length; ++i)
		{
			byte[] raw = Arrays.copyOfRange(data, i * CPackFile.BLOCK_SIZE, Math.min(data.length, (i + 1) * CPackFile.BLOCK_SIZE));
			if ("zip".equals(szMode))
			{
				Deflater d = new Deflater();
				d.setInput(raw);
				d.finish();
				byte[] buf = new byte[CPackFile.CACHE_SIZE];
				l.add(Arrays.copyOf(buf, d.deflate(buf)));
				d.end();
			}
			else if ("lzo".equals(szMode))
			{
				// The name after the first '/', then the block index: block 1 of dict/big.xml is
				// /file/big.xml.1.lzo.
				String szRes = "/file/" + szName.substring(szName.indexOf('/') + 1) + "." + i + ".lzo";
				try (InputStream in = PackFileTest.class.getResourceAsStream(szRes))
				{
					l.add(in.readAllBytes());
				}
			}
			else
				l.add(raw);
		}
		return l;
	}

	/**
	 * Writes a package: the 64-byte header, the block header table, then a file a entry, each
	 * in two chained data blocks (DATABLOCKHEADER, then its data): the PACKFILEHEADER, the block
	 * size table (0 for a raw block, else the compressed size with its high byte in byte 2), the
	 * blocks.
	 */
	static void writePackage(String szPackName, String szSymbol, int nVersion, int nFlag, String szMode) throws Exception
	{
		CPackageBase names = new CPackageBase();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		// The 64-byte header, an 8-byte chunk header (two when the table is split), then 24 bytes
		// per file. Six files in one chunk: 64 + 8 + 144 = 216.
		int nHeaderEnd = 64 + (s_nFirstChunk > 0 ? 16 : 8) + 24 * FILES.size();
		for (Map.Entry<String, byte[]> e : FILES.entrySet())
		{
			List<byte[]> l = blocks(e.getKey(), e.getValue(), szMode);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			putInt(data, e.getValue().length);
			putInt(data, l.size());
			// Where the block data starts inside the PACKFILEHEADER: three ints plus one size per
			// block, so 20 for two blocks.
			putInt(data, 12 + 4 * l.size());
			for (byte[] b : l)
				putInt(data, szMode == null ? 0 : ((b.length >> 8) & 0xFF) << 16 | (b.length & 0xFF));
			for (byte[] b : l)
				data.write(b);
			byte[] d = data.toByteArray();
			int nOffset = nHeaderEnd + body.size();
			// The first data block holds a third of the data; each DATABLOCKHEADER is five ints,
			// 20 bytes.
			int nFirst = d.length / 3;
			int nChild = nOffset + 20 + nFirst;
			// The first header has 0 in its first int and the second block's offset in its second;
			// the second block's first int points back to nOffset and its second is 0.
			putInt(body, 0);
			putInt(body, nChild);
			putInt(body, nFirst);
			putInt(body, nFirst);
			putInt(body, nOffset + 20);
			body.write(d, 0, nFirst);
			putInt(body, nOffset);
			putInt(body, 0);
			putInt(body, d.length - nFirst);
			putInt(body, d.length - nFirst);
			putInt(body, nChild + 20);
			body.write(d, nFirst, d.length - nFirst);

			// Each entry is 24 bytes: size, offset, the 64-bit id in low then high half, size
			// again, 0.
			putInt(table, e.getValue().length);
			putInt(table, nOffset);
			long id = CPackFileTool.Name2ID(names.GetPackPathName(e.getKey()));
			putInt(table, id);
			putInt(table, id >> 32);
			putInt(table, e.getValue().length);
			putInt(table, 0);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(szSymbol.getBytes(StandardCharsets.US_ASCII));
		putInt(out, nVersion);
		putInt(out, FILES.size());
		putInt(out, nFlag);
		// Pads the header to 64 bytes: 4 symbol bytes, three ints, 48 zeros. A symbol of any other
		// length shifts every offset.
		out.write(new byte[48]);
		byte[] t = table.toByteArray();
		// With s_nFirstChunk = 2 the first chunk holds 48 bytes and the second chunk's header sits
		// at 64 + 8 + 48 = 120.
		int nFirst = s_nFirstChunk > 0 ? 24 * s_nFirstChunk : t.length;
		putInt(out, nFirst);
		putInt(out, s_nFirstChunk > 0 ? 64 + 8 + nFirst : 0);
		out.write(t, 0, nFirst);
		if (s_nFirstChunk > 0)
		{
			putInt(out, t.length - nFirst);
			putInt(out, 0);
			out.write(t, nFirst, t.length - nFirst);
		}
		body.writeTo(out);
		Files.write(new File(s_cRoot, szPackName).toPath(), out.toByteArray());
	}

	static byte[] readAll(String szName) throws Exception
	{
		CPackFile f = new CPackFile();
		assertTrue(szName, f.Open(szName, false, null));
		try
		{
			return f.readAllBytes();
		}
		finally
		{
			f.close();
		}
	}

	static void checkPackage(String szMode, int nFlag) throws Exception
	{
		writePackage(szMode + ".pak", "PACK", CPackageBase.PACKET_CURR_VER, nFlag, szMode);
		CPackageBase p = new CPackageBase();
		assertTrue(p.OpenPackage("/" + szMode + ".pak"));
		CPackageBase.SetActivatePacket(0, p);
		for (Map.Entry<String, byte[]> e : FILES.entrySet())
			assertArrayEquals(szMode + " " + e.getKey(), e.getValue(), readAll(e.getKey()));

		// a file of more than one block, read in pieces: at a non-zero offset, across a block
		byte[] big = FILES.get("dict/big.xml");
		byte[] buf = new byte[big.length + 5];
		CPackFile f = new CPackFile();
		assertTrue(f.Open("dict/big.xml", false, null));
		// 70000 bytes pass the end of the first 64 KiB block; they land at offset 5 of buf.
		assertEquals(70000, f.read(buf, 5, 70000));
		assertEquals(1000, f.read(buf, 70005, 1000));
		// Asks for more than is left and gets only the remaining bytes.
		assertEquals(big.length - 71000, f.read(buf, 71005, big.length));
		assertEquals(-1, f.read(buf, 0, 10));
		f.close();
		assertArrayEquals(big, Arrays.copyOfRange(buf, 5, buf.length));
		// byte by byte: 0..255, then -1 at the end
		f = new CPackFile();
		assertTrue(f.Open("data/short.bin", false, null));
		for (byte b : FILES.get("data/short.bin"))
			assertEquals(b & 0xFF, f.read());
		assertEquals(-1, f.read());
		f.close();

		// the tables, read whole by the XML loader from the package only
		TestDict d = new TestDict();
		assertTrue(d.Loader("dict/test", false));
		DictLoaderTest.checkTestDict(d);
		BigDict b = new BigDict();
		assertTrue(b.Loader((String) null, false));
		assertEquals(2000, b.items.size());
		assertEquals("item number 1999", b.items.get(1999).name);
	}

	@Test(timeout = 20000)
	public void rawBlocks() throws Exception
	{
		// the block header table in two chained chunks
		s_nFirstChunk = 2;
		try
		{
			checkPackage(null, 0);
		}
		finally
		{
			// Restored here so later tests write the table in one chunk.
			s_nFirstChunk = 0;
		}
	}

	@Test(timeout = 20000)
	public void zlibBlocks() throws Exception
	{
		// a full block whose zlib data ends a few bytes into the inflater's next 512-byte read
		byte[] b = null;
		for (int nSeed = 1; b == null; ++nSeed)
		{
			byte[] t = lcg(nSeed, CPackFile.BLOCK_SIZE);
			// Only 16 distinct letters, so the block compresses but still varies with the seed.
			for (int i = 0; i < t.length; ++i)
				t[i] = (byte) ('a' + (t[i] & 0x0f));
			// Zip mode does not use the name; only lzo mode builds a resource name from it.
			int n = blocks("", t, "zip").get(0).length % 512;
			if (n >= 1 && n <= 4)
				b = t;
		}
		FILES.put("data/letters.bin", b);
		try
		{
			checkPackage("zip", CPackageBase.PACKETFLAG_ZIP);
		}
		finally
		{
			// Removed so other tests' packages do not carry this file.
			FILES.remove("data/letters.bin");
		}
	}

	@Test(timeout = 20000)
	public void lzoBlocks() throws Exception
	{
		checkPackage("lzo", CPackageBase.PACKETFLAG_LZR);
	}

	@Test(timeout = 20000)
	public void diskFilesAndPackageChoice() throws Exception
	{
		assertArrayEquals("on disk".getBytes(StandardCharsets.US_ASCII), readAll("data/disk.txt"));
		// a seek back to the start reads the file again
		CFileOperate cFile = new CFileOperate("data/disk.txt");
		byte[] b = new byte[2];
		cFile.read(b, 2);
		// The second two-byte read must again give "on", not the next bytes.
		assertEquals(0, cFile.Seek(0, CFileOperate.FILE_SEEK.FILE_BEGIN));
		cFile.read(b, 2);
		cFile.close();
		assertArrayEquals("on".getBytes(StandardCharsets.US_ASCII), b);
		writePackage("choice.pak", "PACK", CPackageBase.PACKET_CURR_VER, 0, null);
		CPackageBase p = new CPackageBase();
		assertTrue(p.OpenPackage("/choice.pak"));
		CPackageBase.SetActivatePacket(0, p);
		// Different contents from the packaged short.bin, so each read shows which copy was taken.
		Files.write(new File(s_cRoot, "data/short.bin").toPath(), "disk copy".getBytes(StandardCharsets.US_ASCII));
		try
		{
			// a name not in the package falls back to disk; realFileFirst takes the disk copy first
			assertArrayEquals("on disk".getBytes(StandardCharsets.US_ASCII), readAll("data/disk.txt"));
			assertArrayEquals(FILES.get("data/short.bin"), readAll("data/short.bin"));
			CPackageBase.setUseRealFileFirst(true);
			assertArrayEquals("disk copy".getBytes(StandardCharsets.US_ASCII), readAll("data/short.bin"));
		}
		finally
		{
			// Deleted so only disk.txt remains under data on disk.
			new File(s_cRoot, "data/short.bin").delete();
		}
		// a bad signature or a newer version refuses the package
		writePackage("bad.pak", "PACX", CPackageBase.PACKET_CURR_VER, 0, null);
		assertFalse(new CPackageBase().OpenPackage("/bad.pak"));
		writePackage("new.pak", "PACK", CPackageBase.PACKET_CURR_VER + 1, 0, null);
		assertFalse(new CPackageBase().OpenPackage("/new.pak"));
	}
}
