package file;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPackageBase {
	
	/**
	 * Bit 31 of the header flag selects whole-package compression. Clear means per-block
	 * compression.
	 */
	static final int PACKETFLAG_LZR = 0; //分块压缩
	static final int PACKETFLAG_ZIP = 0x80000000;		//数据库本身进行压缩
	public static final int PACKET_CURR_VER = 0x0112; //Pack File Version
	
	private static final Logger logger = LoggerFactory.getLogger(CPackageBase.class);
	
	private String m_szFileName;	//Pack File Name
	private boolean m_bOpened = false;		//is successfully opened
	private static boolean m_bNeedRealFile = false;	//is the power that we allow use real file(outside) if file not found in myfiles(inside)
	private long m_dwFileEndPos = -1;		//空松的存放位置	
	
	/**
	 * Two global package slots, for indices 0 and 1.
	 */
	private static CPackageBase []m_pPackManage=new CPackageBase[2]; //global 
	private static int m_dwActivatePacket=0;
	
	private CFileOperate m_File;						//File Ptr
	private HashMap<Long, BLOCKHEADER> m_pBlk = new HashMap<>();		//File Name and Offset Hash Table

	private int m_dwBlockHeaderSize;		//byte number of BLKINFO
	private PACKETHEADER m_sutFileHeader = new PACKETHEADER();		//File Header
	
	private LinkedList<FREEBLOCK> m_FreeBlockList = new LinkedList<>();		//Recycle Bin
	private long m_dwLastBlockHeaderOff;

	private Object m_csContext = new Object();
	
	public static boolean IsNeedRealFile(){
		return m_bNeedRealFile;
	}
	
	public static void setUseRealFileFirst(boolean bEnable) {
		m_bNeedRealFile = bEnable;
	}
	
	public Object getLockContext(){
		return m_csContext;
	}
	
	/**
	 * 得到压缩包的压缩类型
	 */
	int getPackMode()
	{
		if((m_sutFileHeader._dwFlag & PACKETFLAG_ZIP) != 0)
			return PACKETFLAG_ZIP;
		else
			return PACKETFLAG_LZR;
	}
	
	/*General Package File Process*************************************************
	功能：Open a Package File and read out data
	输出：bool
	********************************************************************************/
	public boolean Init()
	{
		if(!OpenPackage(m_szFileName))
		{
			logger.error("Can't Open MainData Cab file {}",m_szFileName);
			m_bOpened = false;
			return false;
		}
		m_bOpened = true;
		return true;
	}
	
	public boolean OpenPackage(String lpPackName)
	{	
		if (m_pBlk != null && m_pBlk.size() > 0)
			ClosePackage();
		if(m_File == null){
			try {
				m_File = new CFileOperate(lpPackName);
				
			} catch (IOException e) {
				logger.error("Can't Open Package file {}", lpPackName);
				return false;
			}
		}
		else if (!m_File.Open(lpPackName)){
			logger.error("Can't Open Package file {}", lpPackName);
			return false;
		}
		
		if (m_sutFileHeader.load(m_File) == false)
		{
			m_File.close();
			return false;	
		}
		
		// check validness
		String szHeader = new String(m_sutFileHeader._bySymbol);
		// Only these three 4-byte signatures are accepted. The bytes are decoded with the platform
		// charset.
		if (!szHeader.equals("PACK") &&
			!szHeader.equals("SAVE") &&
			!szHeader.equals("CAB.")
		)
		{
			logger.error("The Package file {} 's format is invalid", lpPackName);
			m_File.close();
			return false;
		}
		
		// A package newer than this reader is refused. Older or equal versions load.
		if (CPackageBase.PACKET_CURR_VER < m_sutFileHeader._dwFileVer)
		{
			logger.error("The version of the packet file is too highly to this gamelib!!");
			m_File.close();
			return false;
		}

		int dwRead = 0;
		//read out data file cfg
		int dwPos;
		// Total expected size of all block headers. It bounds the chained reads below.
		m_dwBlockHeaderSize = BLOCKHEADER.getSize() * m_sutFileHeader._dwFileNum;
		try{
			do
			{
				int k;
				int dwSize = m_File.readInt();
				// Each chunk starts with a size and then the offset of the next chunk. A next
				// offset of 0 ends the chain. Each chunk holds as many headers as its size gives,
				// and headers with the same id overwrite earlier ones.
				if(dwSize > m_dwBlockHeaderSize) return false;
				m_dwLastBlockHeaderOff = m_File.Tell();
				dwPos = m_File.readInt();
				for (k = 0; k < dwSize / BLOCKHEADER.getSize(); k++)
				{
					BLOCKHEADER b = new BLOCKHEADER();
					if (!b.load(m_File)) return false;
					m_pBlk.put(b._dwFileID, b);
					dwRead += BLOCKHEADER.getSize();

				}
				if(dwPos == 0)
					break;
				
				m_File.Seek(dwPos, CFileOperate.FILE_SEEK.FILE_BEGIN);
			}while (dwRead < m_dwBlockHeaderSize);
		}catch(IOException e){
			logger.error("file read failed!!");
			return false;
		}		
		m_szFileName = lpPackName;
		m_bOpened = true;
		
		LoadFreeBlock(); 		//初始化已删除文件列表
		
		return true;			//Read Successfully
	}

	/*General Package File Process*************************************************
	功能：Close a Package File
	********************************************************************************/
	public void ClosePackage()
	{
		if (m_bOpened == false) return;
		
		m_File.close();
		m_pBlk.clear();
		m_sutFileHeader._dwFileNum = 0;
		m_dwBlockHeaderSize = 0;
		m_bOpened = false;
		m_dwFileEndPos = -1;
		m_dwLastBlockHeaderOff = -1;
		m_FreeBlockList.clear();
	}
	
	protected boolean LoadFreeBlock()
	{
		if(!m_bOpened) return false;
		// The file tail holds [marker][count] when a free-block list exists. The list of FREEBLOCK
		// entries sits just before those 8 bytes.
		m_File.Seek(8, CFileOperate.FILE_SEEK.FILE_END);
		try{
			int dwFreeBlockCount = m_File.readInt();
			
			if (dwFreeBlockCount == 0x80803020)
			{
				dwFreeBlockCount = m_File.readInt();
				// With 3 free blocks, the list starts 8+24 bytes from the end, before the marker and
				// the count. m_dwFileEndPos marks where data ends. push puts entries in reverse
				// order.
				m_File.Seek(8 + dwFreeBlockCount * FREEBLOCK.getSize(), CFileOperate.FILE_SEEK.FILE_END);
				m_dwFileEndPos = m_File.Tell();
				int dwRead = 0;
				while (dwRead < dwFreeBlockCount)
				{
					FREEBLOCK pFreeBlock = new FREEBLOCK();
					pFreeBlock.load(m_File);
					m_FreeBlockList.push(pFreeBlock);
					dwRead++;
				}
			}
			else
				m_dwFileEndPos = m_File.getSize();
		}catch(IOException e){
			return false;
		}
		return true;
	}

	/*General Package File Process*************************************************
	功能：Get Content File Number of Package
	********************************************************************************/
	public int GetFileNumber()
	{
		if (!m_bOpened) return 0;
		return m_sutFileHeader._dwFileNum;
	}
	
	// pos是filesize或filesize+1表示到了文件的尽头
	public boolean Eof(int dwPos)
	{
		boolean bRet;
		synchronized(m_csContext)
		{
			bRet = dwPos >= m_File.getSize();
		}
		return bRet;
	}
	
	public boolean Scan(String FileName, int []pOffsetLen)
	{
		synchronized(m_csContext)
		{
			if(m_bOpened == false || m_sutFileHeader._dwFileNum == 0)
				return false;
			//调用该函数的参数为推荐使用的路径包路径的函数 
			String PathName = GetPackPathName(FileName);
			long id = CPackFileTool.Name2ID(PathName);
			BLOCKHEADER block = m_pBlk.get(id);
			if (block == null)
			{
				return false;
			}
			// Fills [offset, length] into the caller's two-element array. Only this call takes the
			// lock for the lookup.
			pOffsetLen[0] = block._dwFileOffset;
			pOffsetLen[1] = block._dwFileLen;
			return true;
		}
	}
		
	/*General Package File Process*************************************************
	功能：Read out a data block 
	算法：pBuffer dest buf, off offset in pBuffer, dwLen length to read
	********************************************************************************/
	protected int read(byte[] pBuffer, long off, int dwLen, long dwReadPos)
	{
		synchronized(m_csContext)
		{
			if(!m_bOpened) return 0;
			if(dwReadPos >= 0)
				m_File.Seek(dwReadPos, CFileOperate.FILE_SEEK.FILE_BEGIN); 
			return m_File.read(pBuffer, off, dwLen);
		}
	}
	/*General Package File Process*************************************************
	功能：Read out a block of special size
	********************************************************************************/
	protected int read(IPackFileObject pBuffer, long dwReadPos)
	{
		synchronized(m_csContext)
		{
			if(!m_bOpened) return 0;
			
			if(dwReadPos != -1)
				m_File.Seek(dwReadPos, CFileOperate.FILE_SEEK.FILE_BEGIN);
			int dwLen = pBuffer.getSize();
			byte []buf = new byte[dwLen];
			int nSize = read(buf, 0, dwLen, -1);
			// A short read leaves the object unparsed and returns 0.
			if(nSize != dwLen) return 0;
			pBuffer.parse(buf);
			return nSize;
		}
	}
	
	/*General Package File Process*************************************************
	功能：Move file point to special position 
	********************************************************************************/
	protected long Seek(long Offset, CFileOperate.FILE_SEEK Method)
	{
		synchronized(m_csContext)
		{
			if(!m_bOpened) return 0;
			return m_File.Seek(Offset,Method);
		}
	}
	
	protected long Tell()
	{
		synchronized(m_csContext)
		{
			if(!m_bOpened) return -1;
			return m_File.Tell();
		}
	}
	
	/*General Package File Process*************************************************
	功能：Set File Package Name
	********************************************************************************/
	public void SetPackageName(String lpName)
	{
		if(lpName == null || lpName.length() == 0)
			return;
		
		m_szFileName = lpName;
	}
	
	/*-----------------------------------------------------------------------------
	函数：GetPackPathName
	功能：输出打包时使用的文件名
	输出：String
	-----------------------------------------------------------------------------*/
	protected String GetPackPathName(String FileName)
	{
		String szCurrPath = CPackFileTool.g_FuncGetCurrFilePath();		
		
		String PathName;										//路径的处理
		// This path uses backslashes where CPackFileTool uses '/', and lower-cases to match
		// Name2ID input.
		if (FileName.charAt(0) == '\\')
			PathName = FileName.substring(1);
		else if(szCurrPath == null || szCurrPath.length() == 0){
			PathName = FileName;
		}
		else
		{
			if(szCurrPath.length() > 0 && szCurrPath.charAt(0) == '\\')
				PathName = szCurrPath.substring(1);
			else
				PathName = szCurrPath.substring(0);
			PathName += FileName;
		}
		PathName = PathName.toLowerCase();
		return PathName;
	}
	
	public static void SetActivatePacket(int nIdx,CPackageBase pPackage)
	{
		// A negative index throws, and an index of 2 or above is ignored.
		if (nIdx < 2)
			m_pPackManage[nIdx] = pPackage;
	}
	
	public static CPackageBase getInstance(int nIndex){
		return ((nIndex < 2)?m_pPackManage[nIndex]:null);
	}
}
