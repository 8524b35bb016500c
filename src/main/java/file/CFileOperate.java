/*
 * Reads a disk file in sequence through a FileInputStream while keeping its own byte position,
 * which read and Seek update and Tell reports. Open resolves the name through CPackFileTool, turns
 * backslashes into slashes and records the size. The int readers decode little-endian values and
 * throw when fewer bytes arrive. Seek moves by skipping the stream, and after close, reads return
 * 0 and Seek returns -1.
 */
package file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CFileOperate {
    private File m_RealFile;
    private FileInputStream m_RealStream;
    /**
     * Bytes consumed so far; Open resets it and read and Seek move it.
     */
    private long m_nReadPos = 0;

    /**
     * Taken from available() right after opening, as an int.
     */
    private int m_nSize = 0;

    /**
     * Each character is weighted by its 1-based index and added to the running value, which is
     * reduced modulo 2147483659 and multiplied by 0xFFFFFFEF; the long product may wrap, and the
     * last value is XORed with 0x12345678.
     */
    public static long Name2ID(String szName) {
        long Id = 0;
        int nLen = szName.length();
        for (long i = 0; i < nLen; i++) {
            Id = (Id + (i + 1) * szName.charAt((int) i)) % 2147483659L * 0xFFFFFFEFL;
        }
        return Id ^ 0x12345678L;
    }

    public CFileOperate(String szFileName) throws IOException {
        if (!Open(szFileName)) {
            throw new IOException("The file " + szFileName + " is open failed!");
        }
    }

    public boolean Open(String szFileName) {
        szFileName = CPackFileTool.g_FuncGetFullPathName(szFileName);

        // 把\转化为/
        szFileName = szFileName.replace('\\', '/');

        m_nReadPos = 0;

        try {
            m_RealFile = new File(szFileName);
            if (null == m_RealFile)
                return false;

            m_RealStream = new FileInputStream(m_RealFile);
            m_nSize = m_RealStream.available();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public int getSize() {
        return m_nSize;
    }

    public long Tell() {
        return m_nReadPos;
    }

    /**
     * Returns 0, not -1, at end of stream, on an I/O error or with no open stream, so 0 means
     * nothing was read for any reason; the position moves by the count read.
     */
    public int read(byte[] b, long off, int len) {
        if (null == m_RealStream)
            return 0;

        try {
            int n = m_RealStream.read(b, (int) off, len);
            if (n <= 0)
                return 0;
            m_nReadPos += n;
            return n;
        } catch (IOException e) {
            return 0;
        }
    }

    public int read(byte[] b, int len) {
        return read(b, 0, len);
    }

    /**
     * Each byte becomes one char through a signed cast, so byte 0xE9 gives char 0xFFE9, not
     * 0x00E9.
     */
    public int read(char[] b, int len) {
        byte[] bytes = new byte[len];
        int n = read(bytes, 0, len);
        if (n <= 0)
            return 0;
        for (int i = 0; i < n; i++) {
            b[i] = (char) bytes[i];
        }
        return n;
    }

    public int readInt() throws IOException {
        byte[] b = new byte[4];
        int n = read(b, 0, 4);
        if (n < 4) {
            throw new IOException("read failed!");
        }
        // Little-endian: bytes 01 02 03 04 give 0x04030201. A short read still advances the
        // position before the throw.
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8)
                | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    public long readUint() throws IOException {
        byte[] b = new byte[4];
        int n = read(b, 0, 4);
        if (n < 4) {
            throw new IOException("read failed!");
        }
        // Masking with 0xFFL keeps the result in 0..4294967295 instead of letting it go negative.
        return (b[0] & 0xFFL) | ((b[1] & 0xFFL) << 8)
                | ((b[2] & 0xFFL) << 16) | ((b[3] & 0xFFL) << 24);
    }

    public long readInt64() throws IOException {
        byte[] b = new byte[8];
        int n = read(b, 0, 8);
        if (n < 8)
            throw new IOException("read failed!");

        return (b[0] & 0xFFL) | ((b[1] & 0xFFL) << 8) |
                ((b[2] & 0xFFL) << 16) | ((b[3] & 0xFFL) << 24) |
                ((b[4] & 0xFFL) << 32) | ((b[5] & 0xFFL) << 40) |
                ((b[6] & 0xFFL) << 48) | ((b[7] & 0xFFL) << 56);
    }

    /**
     * Returns the new position, or -1 with no open file, a negative FILE_END offset or an I/O
     * error.
     */
    public long Seek(long nOffset, FILE_SEEK Method) {
        if (null == m_RealFile || null == m_RealStream)
            return -1;

        try {
            switch (Method) {
                case FILE_BEGIN:
                    if (nOffset == m_nReadPos)
                        return m_nReadPos;

                    // A target before the current position skips backwards, which a file's stream
                    // allows; the reported position is updated whatever skip actually did.
                    m_RealStream.skip(nOffset - m_nReadPos);
                    m_nReadPos = nOffset;
                    break;

                case FILE_CURRENT:
                    m_RealStream.skip(nOffset);
                    m_nReadPos += nOffset;
                    break;

                case FILE_END:
                    if (nOffset < 0)
                        return -1;

                    // Counts back from the end: a size of 100 and an offset of 24 give position
                    // 76.
                    nOffset = (m_nSize - nOffset);
                    if (nOffset == m_nReadPos)
                        return m_nReadPos;

                    m_RealStream.skip(nOffset - m_nReadPos);
                    m_nReadPos = nOffset;
                    break;

                default:
                    break;
            }
        } catch (IOException e) {
            return -1;
        }

        return m_nReadPos;
    }

    public void close() {
        m_RealFile = null;
        if (null != m_RealStream) {
            try {
                m_RealStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_RealStream = null;
        }
    }

    public enum FILE_SEEK {
        FILE_BEGIN,   //From file begin
        FILE_CURRENT, //From file current pos
        FILE_END      //From file end
    }

}
