/*
 * Holds a 20-byte record of five int fields in the order declared. load fills it from the open
 * file and parse fills it from a buffer, read little-endian. Both return false instead of
 * throwing: load on any read exception, parse when the buffer is shorter than getSize.
 */
package file;

class DATABLOCKHEADER implements IPackFileObject {
	public int			_dwParentPos;			//父目录
	public int			_dwChildPos;			//子目录
	public int			_dwDataSize;				
	public int			_dwSpaceSize;
	public int			_dwDataOffset;
	public int getSize(){
		return 4 * 5;
	}
	public boolean load(CFileOperate cFile){
		try{
			_dwParentPos = cFile.readInt();
			_dwChildPos = cFile.readInt();
			_dwDataSize = cFile.readInt();
			_dwSpaceSize = cFile.readInt();
			_dwDataOffset = cFile.readInt();
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public boolean parse(byte[] buf){
		if(buf.length < getSize()) return false;
		_dwParentPos = CPackFileTool.readInt(buf, 0);
		_dwChildPos = CPackFileTool.readInt(buf, 4);
		_dwDataSize = CPackFileTool.readInt(buf, 8);
		_dwSpaceSize = CPackFileTool.readInt(buf, 12);
		_dwDataOffset = CPackFileTool.readInt(buf, 16);
		return true;
	}
}
