/*
 * A 12-byte record of three 32-bit values. parse reads the first one unsigned into a long, so
 * bytes FF FF FF FF give 4294967295 rather than -1. load reads from the file; parse reads from a
 * buffer and fails when that buffer is shorter than 12 bytes.
 */
package file;

class PACKFILEHEADER implements IPackFileObject
{
	long	_dwExistSize;		//文件占用空间大小
	int	_dwDataBlockCount;						
	int _dwFileDataOff;			
	
	public int getSize(){
		return 4 * 3;
	}
	public boolean load(CFileOperate cFile){
		try{
			_dwExistSize = cFile.readUint();
			_dwDataBlockCount = cFile.readInt();
			_dwFileDataOff = cFile.readInt();
			return true;
		}catch(Exception e){
			return false;
		}		
	}
	@Override
	public boolean parse(byte []buf){
		if(buf.length < getSize()) return false;
		_dwExistSize = CPackFileTool.readUint(buf, 0);
		_dwDataBlockCount = CPackFileTool.readInt(buf, 4);
		_dwFileDataOff = CPackFileTool.readInt(buf, 8);
		return true;
	}
}
