/*
 * Presents one file as an InputStream, read either from a plain file on disk or from inside a
 * package reached through CPackageBase. Open chooses the source. For a packaged file, OnLoad reads
 * the headers and builds a table of per-block stored lengths. read turns the position into a 64 KB
 * block and an offset in it, ReadBlock decompresses the block into m_Buffer, and ReadVirtualFile
 * pulls stored bytes across a chain of data block headers. Disk files go through RealRead with a 4
 * KB cache.
 */
package file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPackFile extends InputStream {
    private static final Logger logger = LoggerFactory
            .getLogger(CPackFile.class);
    // 当前管理的文件
    private CFileOperate m_RealFile = null;
    /**
     * True when the file is read from disk rather than from a package; it picks the branch in
     * length, available, read and RealClose.
     */
    private boolean m_bRealRead;

    // 文件在包中的偏移，文件长度
    private long m_FileOfs;
    /**
     * Briefly the block table's byte length, then the file header's _dwFileDataOff.
     */
    private long m_dwFirstDataOffset;
    private long m_FileLen;
    /**
     * Package mode: logical offset within the file. Disk mode: index of the next unread byte in
     * m_Buffer.
     */
    private long m_FilePos;

    /**
     * Package mode: absolute pack offset of the next stored byte ReadVirtualFile reads. Disk mode:
     * count of valid bytes in m_Buffer.
     */
    private long m_DataPos;
    /**
     * Stored length of each compressed block; 0 marks a block stored raw as BLOCK_SIZE bytes.
     */
    private long[] m_Blocks;



    private byte[] m_Buffer;
    private int m_dwCurrDataBlock;
    /**
     * Set false in RealOpen and RealClose; when true, RealRead bypasses the cache.
     */
    private boolean m_bWriteMode;

    /**
     * The current header in the chain of stored segments; ReadVirtualFile overwrites it with each
     * child header it reaches.
     */
    private DATABLOCKHEADER m_DataHeader = new DATABLOCKHEADER();

    private CPackageBase m_pPackCab;

    public long length() {
        return m_bRealRead ? m_RealFile.getSize() : m_FileLen;
    }

    /*
     * @param szFileName 打开的文件名 @param bUseDefCfg 是否使用默认配置 @param pPackCab
     * 打开包文件时指定的操作符
     */
    public boolean Open(String szFileName, boolean bUseDefCfg,
                        CPackageBase pPackCab) {
        if (szFileName == null || szFileName.length() == 0)
            return false;

        try {
            // close must run before m_pPackCab is set, since it clears that field.
            close();
        } catch (IOException e) {
        }
        // 如果指定了需要操作的包文件，那么就不用再遍历《包操作》
        if (pPackCab != null) {
            m_pPackCab = pPackCab;
        } else {
            m_pPackCab = CPackageBase.getInstance(0);
        }

        // 如果是没有初始化过的，那么就用真实文件
        if (m_pPackCab == null) {
            // No package instance exists, so only a disk file can be opened.
            return RealOpen(szFileName, bUseDefCfg);
        }

        // 如果默认需要从真实路径下读取文件，那么就先尝试
        if (CPackageBase.IsNeedRealFile() && RealOpen(szFileName, bUseDefCfg)) {
            return true;
        }

        pPackCab = m_pPackCab;
        int[] opts = new int[2];
        // Scan fills opts with the file's offset in the pack and its length.
        if (!m_pPackCab.Scan(szFileName, opts)) {
            int i = 0;
            // If a caller's pack missed, the search starts at instance 0; if instance 0 already
            // missed, it starts at 1.
            if (m_pPackCab != CPackageBase.getInstance(0)) {
                i = 0;
            } else {
                i = 1;
            }

            for (; i < 2; i++) {
                m_pPackCab = CPackageBase.getInstance(i);
                if (m_pPackCab != null) {
                    pPackCab = m_pPackCab;
                    if (m_pPackCab.Scan(szFileName, opts)) {
                        m_FileOfs = opts[0];
                        m_FileLen = opts[1];
                        return OnLoad();
                    }
                }
            }

            // The disk file is tried here only when it was not already tried first.
            if (!CPackageBase.IsNeedRealFile() && RealOpen(szFileName, bUseDefCfg)) {
                return true;
            }

            return false;
        }

        m_FileOfs = opts[0];
        m_FileLen = opts[1];
        return OnLoad();
    }

    /*
     * @brief 文件加载，CPackFile::Open调用
     */
    private boolean OnLoad() {
        PACKFILEHEADER FileHeader = new PACKFILEHEADER();
        m_Buffer = new byte[BLOCK_SIZE];
        // Seeks to the file's entry and reads its data block header, then follows _dwDataOffset to
        // the file header; m_DataPos ends just past that header, where ReadVirtualFile starts.
        m_DataPos = m_pPackCab.Seek(m_FileOfs, CFileOperate.FILE_SEEK.FILE_BEGIN);
        m_pPackCab.read(m_DataHeader, m_DataPos);


        m_DataPos = m_pPackCab.Tell();
        m_DataPos = m_pPackCab.Seek(m_DataHeader._dwDataOffset, CFileOperate.FILE_SEEK.FILE_BEGIN);
        m_pPackCab.read(FileHeader, m_DataPos);
        m_DataPos = m_pPackCab.Tell();

        // A file header claiming fewer bytes than Scan's length fails the open and releases
        // everything.
        if (FileHeader._dwExistSize < m_FileLen) {
            try {
                close();
            } catch (IOException e) {
            }
            return false;
        }

        // 获取每个地址
        int b = FileHeader._dwDataBlockCount;
        m_Blocks = new long[b];
        // The table takes 4 bytes per block and is read through ReadVirtualFile, so it may span
        // chained segments.
        byte[] by = new byte[b * 4];
        m_dwFirstDataOffset = b * 4;
        Arrays.fill(m_Blocks, 0);
        ReadVirtualFile(m_DataHeader, by, 0, (int) m_dwFirstDataOffset);
        for (int i = 0; i < b; i++) {
            m_Blocks[i] = CPackFileTool.readUint(by, i * 4);
        }

        m_dwFirstDataOffset = FileHeader._dwFileDataOff;
        // 地址处理
        for (int i = 0; i < b; i++) {
            if (m_Blocks[i] != 0) {
                m_Blocks[i] = (m_Blocks[i] & 0x00FF00FF);
                // Keeps bytes 2 and 0 and packs them into 16 bits: 0x12345678 masks to 0x00340078
                // and becomes 0x3478.
                m_Blocks[i] = (m_Blocks[i] & 0x00FF0000) >> 8 | (m_Blocks[i] & 0x000000FF);
            }
        }

        m_FilePos = 0;
        return true;
    }

    @Override
    public int available() throws IOException {
        // A plain file's position is its stream's, less what the cache still holds.
        if (m_bRealRead && !m_bWriteMode)
            return (int) (length() - (m_RealFile.Tell() - m_DataPos + m_FilePos));
        return (int) (length() - m_FilePos);
    }

    /*
     * 释放读取包文件的文件句柄、分配的内存空间，
     * 一个加载于包内的文件被读完，再用Open方法读取其他文件，那么前一个读取的文件就相当于被先Close了
     */
    @Override
    public void close() throws IOException {
        RealClose();
        m_Blocks = null;
        m_Buffer = null;
        m_pPackCab = null;
        // After close, package reads return 0 because m_Blocks is null.
        m_dwCurrDataBlock = -1;
    }

    /*
     * @brief 关闭真实映射文件
     */
    private void RealClose() {
        // Does nothing in package mode; close clears those fields itself.
        if (m_bRealRead) {
            m_Buffer = null;

            if (m_RealFile != null) {
                m_RealFile.close();
                m_RealFile = null;
            }

            m_bRealRead = false;
            m_DataPos = 0;
            m_FilePos = 0;
            m_bWriteMode = false;
        }
    }

    /*
     * @brief 打开真实文件
     */
    boolean RealOpen(String szFileName, boolean bUseDefCfg) {
        try {
            // 支持Linux使用Windows下的路径分割符，包括Linux下
            m_RealFile = new CFileOperate(szFileName);
            if (m_RealFile == null)
                return false;

            m_bRealRead = true;
            m_bWriteMode = false;

            if (m_bRealRead) {
                m_Buffer = new byte[CACHESIZE];
                // Primes the cache: m_DataPos holds how many bytes came in, 0 for an empty file.
                m_DataPos = m_RealFile.read(m_Buffer, 0, CACHESIZE);
                m_FilePos = 0;
            }

            return m_bRealRead;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int read() throws IOException {
        // A byte is returned as 0..255, and -1 at the end, as InputStream does.
        byte[] buf = new byte[2];
        int n = read(buf, 0, 1);
        if (n == -1)
            return -1;
        // A count of 0, as from a stream with no loaded file, becomes an IOException.
        if (n != 1) {
            throw new IOException("read failed!");
        }
        return buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int off, int size) throws IOException {
        if (size == 0)
            return 0;
        if (m_bRealRead)
            return (int) RealRead(buffer, off, size);

        if (null == m_Blocks || null == m_Buffer)
            return 0;

        int readsize;

        // 不够读，就读部分
        if (m_FilePos + size > m_FileLen) {
            size = (int) (m_FileLen - m_FilePos);
            readsize = size;
        } else {
            readsize = size;
        }

        // A position at or past m_FileLen is the end of the stream.
        if (size <= 0)
            return -1;

        // Position 70000 gives block 1 and offset 4464 inside it.
        int block = (int) (m_FilePos >> 16);
        int blockpos = (int) (m_FilePos & 0xFFFF);

        // Only a read that decoded this block leaves the position off a block boundary, so
        // m_Buffer already holds it here.
        if (blockpos != 0)
        {
            //  剩下的够读
            if (blockpos + size <= BLOCK_SIZE) {
                CPackFileTool.copyBytes(buffer, off, m_Buffer, blockpos, size);
                m_FilePos += size;
                return size;
            }

            // 读取起始的一小部分
            CPackFileTool.copyBytes(buffer, off, m_Buffer, blockpos, BLOCK_SIZE - blockpos);
            // From position 65000 with size 1000, 536 bytes come from the cached block, the
            // position moves to 65536, and 464 remain for block 1.
            off += (BLOCK_SIZE - blockpos);
            block++;
            m_FilePos = block << 16;
            size -= (BLOCK_SIZE - blockpos);
        }

        // 若还有整块，就读整块
        while (size > BLOCK_SIZE - 1) {
            // 块读不出来，就报错；块先解到缓存，再拷到调用者的偏移处
            if (!ReadBlock(m_Buffer, 0, block))
                throw new IOException("read block failed!");
            CPackFileTool.copyBytes(buffer, off, m_Buffer, 0, BLOCK_SIZE);

            off += BLOCK_SIZE;
            block++;
            m_FilePos = block << 16;
            size -= BLOCK_SIZE;
        }

        // 已没有剩余
        if (size == 0)
            return readsize;

        // 没整块的、剩余的读到缓存buff中，从块的开始位置读
        if (!ReadBlock(m_Buffer, 0, block))
            throw new IOException("read block failed!");

        CPackFileTool.copyBytes(buffer, off, m_Buffer, 0, size);
        // Leaving the position mid-block keeps this decoded block for the next read.
        m_FilePos += size;
        return readsize;
    }

    /*
     * @brief 真实文件读取
     */
    protected long RealRead(byte[] buffer, int off, int size) {
        if (m_bRealRead) {
            if (m_bWriteMode) {
                // Write mode reads straight from the file and takes the file's own position.
                int dwRet = m_RealFile.read(buffer, size);

                m_FilePos = m_RealFile.Tell();
                return dwRet;
            } else {
                // 第一种情况,没有必要从映射文件读数据了
                if ((long) size <= (m_DataPos - m_FilePos)) {
                    // 从内存中copy到buffer
                    CPackFileTool.copyBytes(buffer, off, m_Buffer, m_FilePos, size);
                    m_FilePos += size;
                    return size;
                } else {
                    // 第二种情况，buffer可以容纳从映射文件读取的所有数据
                    long nLastSize;

                    nLastSize = m_DataPos - m_FilePos;
                    // 从内存中copy到buffer
                    CPackFileTool.copyBytes(buffer, off, m_Buffer, m_FilePos, nLastSize);
                    off += nLastSize;
                    nLastSize = size - nLastSize;

                    // A remainder of at least CACHESIZE goes straight from the file to the caller,
                    // and then the cache is refilled; a short file read lowers the count, and 0 or
                    // less becomes -1.
                    if (nLastSize >= CACHESIZE) {
                        nLastSize -= m_RealFile.read(buffer, off, (int) nLastSize);
                        m_DataPos = m_RealFile.read(m_Buffer, CACHESIZE);
                        m_FilePos = 0;

                        int n = (int) (size - nLastSize);
                        return n <= 0 ? -1 : n;
                    } else {
                        // 第三种情况，buffer中有大量空间闲置
                        do {
                            m_DataPos = m_RealFile.read(m_Buffer, CACHESIZE);
                            m_FilePos = 0;
                            // 如果缓冲中的数据足够剩余部分
                            if (nLastSize <= m_DataPos) {
                                CPackFileTool.copyBytes(buffer, off, m_Buffer, 0, nLastSize);
                                m_FilePos = nLastSize;
                                nLastSize = 0;

                                // 如果整个buffer都用完了，则再读一次
                                if (m_FilePos == m_DataPos) {
                                    m_DataPos = m_RealFile.read(m_Buffer, CACHESIZE);
                                    m_FilePos = 0;
                                }
                                break;
                            } else {
                                CPackFileTool.copyBytes(buffer, off, m_Buffer, 0, m_DataPos);
                                nLastSize -= m_DataPos;
                                off += m_DataPos;
                            }
                        } while (m_DataPos > 0 && nLastSize > 0);

                        int n = (int) (size - nLastSize);
                        // Nothing copied means end of file, reported as -1.
                        return n == 0 ? -1 : n;
                    }
                }
            }
        }

        return 0;

    }


    /*
     * @brief 读取并解压指定的数据块
     */
    protected boolean ReadBlock(byte[] buf, int off, int block) {
        if (null == m_Blocks || null == m_pPackCab)
            return false;

        // m_byCacheBuffer is static, shared by every CPackFile, and is only touched inside this
        // lock taken from the pack.
        synchronized (m_pPackCab.getLockContext()) {
            // 为防止解压函数出错，这里强行清0
            Arrays.fill(m_byCacheBuffer, (byte) 0);
            // 读取指定的数据块
            m_dwCurrDataBlock = block;

            // 如果此块没有压缩数据，就直接读取原始数据
            if (m_Blocks[block] == 0) {
                ReadVirtualFile(m_DataHeader, buf, off, BLOCK_SIZE);
                return true;
            } else {
                // Stored bytes come from the current m_DataPos, not from a per-block offset, so
                // blocks must be asked for in order from 0, each once, which read's forward-only
                // position provides.
                ReadVirtualFile(m_DataHeader, m_byCacheBuffer, 0, (int) m_Blocks[block]);

                // 解码，解压缩，初始化头
                try {
                    // PACKETFLAG_ZIP as pack mode selects zlib inflate; any other mode uses
                    // g_Decode with a limit of CACHE_SIZE.
                    if (m_pPackCab.getPackMode() == CPackageBase.PACKETFLAG_ZIP) {
                        ByteArrayInputStream in = new ByteArrayInputStream(m_byCacheBuffer);
                        InflaterInputStream s = new InflaterInputStream(in);
                        int nDone = 0;
                        // Inflate can return fewer bytes than asked, so it loops until the block
                        // is full or the stream ends; a full block may still have the stream's
                        // end unread.
                        do {
                            int nRet = s.read(buf, nDone, BLOCK_SIZE - nDone);
                            if (nRet < 0)
                                break;
                            nDone += nRet;
                        } while (nDone < BLOCK_SIZE && s.available() > 0);
                        s.close();
                        in.close();
                        // A last block shorter than BLOCK_SIZE still returns true; read copies
                        // only bytes within m_FileLen.
                        return true;
                    } else {
                        int nRet = CPackFileTool.g_Decode(m_byCacheBuffer, (int) m_Blocks[block], buf, CACHE_SIZE);
                        if (-1 == nRet) {
                            logger.error("TPackFileBase::ReadBlock() failed!!!!!!");
                            return false;
                        }

                        return true;
                    }
                } catch (Exception e) {
                    logger.error("TPackFileBase::ReadBlock() failed!!!!!!");
                    return false;
                }
            }

        }

    }

    /**
     * Reads dwSize stored bytes from m_DataPos onward, crossing into child segments, and returns
     * how many it got; it falls short when the chain ends or a child header read returns a count
     * other than getSize().
     */
    protected int ReadVirtualFile(DATABLOCKHEADER pDataHeader, byte[] pBufer, long offset, int dwSize) {
        // e0. 计算当前数据块中剩余的数据量
        int dwLastSize = (int) (pDataHeader._dwDataSize - (m_DataPos - pDataHeader._dwDataOffset));
        int dwReadSize;

        // e1. 如果剩余的数据已能满足
        if (dwSize <= dwLastSize) {
            dwReadSize = m_pPackCab.read(pBufer, offset, dwSize, m_DataPos);
            m_DataPos = m_pPackCab.Tell();

            return dwReadSize;
        }

        // e2. 剩余的数据不能满足
        // e21 .先读剩余的数据
        dwReadSize = m_pPackCab.read(pBufer, offset, dwLastSize, m_DataPos);
        m_DataPos = m_pPackCab.Tell();

        // e22. 如果后面已无数据块
        if (pDataHeader._dwChildPos == 0)
            return dwReadSize;

        // e23. 读下一个数据块头
        m_DataPos = pDataHeader._dwChildPos;
        if (pDataHeader.getSize() != m_pPackCab.read(pDataHeader, m_DataPos))
            return dwReadSize;

        m_DataPos = m_pPackCab.Tell();
        // e24. 递归继续读余下的数据
        return dwReadSize + ReadVirtualFile(pDataHeader, pBufer, offset + dwReadSize, dwSize - dwReadSize);
    }

    /**
     * Size of the shared compressed-block buffer; a block's stored length must not exceed it.
     */
    public static final int CACHE_SIZE = 0x12000;
    public static final int CACHESIZE = 0x1000;
    /**
     * read splits positions with >> 16 and & 0xFFFF, which match only this block size.
     */
    public static final int BLOCK_SIZE = 0x10000;

    static byte[] m_byCacheBuffer = new byte[CACHE_SIZE];

}
