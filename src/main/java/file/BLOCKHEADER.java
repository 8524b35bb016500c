/*
 * Holds a 24-byte header record, read in field order from a CFileOperate.
 */
package file;

class BLOCKHEADER
{
	int _dwFileLen;
	int _dwFileOffset;
	long _dwFileID;
	int _dwRealDataSize;
	
	public static int getSize()
	{
		return 24;
	}
	
	public boolean load(CFileOperate cFile)
	{
		try {
			_dwFileLen = cFile.readInt();
			_dwFileOffset = cFile.readInt();
			_dwFileID = cFile.readInt64();
			_dwRealDataSize = cFile.readInt();
			// 20 bytes are read above; skipping the other 4 leaves the cursor getSize() bytes on.
			cFile.Seek(4, CFileOperate.FILE_SEEK.FILE_CURRENT);
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}
}
