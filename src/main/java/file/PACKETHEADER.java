/*
 * A file header of 64 bytes as getSize counts them: a 4-byte symbol, three ints, then 32 and 16
 * units for the creator and password fields. load returns false if fewer than 4 symbol bytes
 * arrive or a later read throws.
 */
package file;

class PACKETHEADER{
	byte[]	 	_bySymbol = new byte[4];
	int			_dwFileVer;
	int			_dwFileNum;
	int			_dwFlag;
	char[]		_szCreater = new char[32];
	char[]		_szPassword = new char[16];

	public static int getSize(){
		return 4 * 4 + 32 + 16;
	}
	
	public boolean load(CFileOperate cFile){
		int n = cFile.read(_bySymbol, 4);
		if(n < 4)
			return false;
		try{
			_dwFileVer = cFile.readInt();
			_dwFileNum = cFile.readInt();
			_dwFlag = cFile.readInt();
			cFile.read(_szCreater, 32);
			cFile.read(_szPassword, 16);
			return true;
		}catch(Exception e){
			return false;
		}
	}
}
