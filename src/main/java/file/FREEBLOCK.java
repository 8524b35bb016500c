/*
 * An 8-byte offset and size pair that load reads in that order, returning false on any read
 * exception.
 */
package file;

class FREEBLOCK{
	int _dwOffset;	//同样是相对文件开始的位置
	int _dwSize;
	public static int getSize(){return 8;}
	public boolean load(CFileOperate cFile){
		try{
			_dwOffset = cFile.readInt();
			_dwSize = cFile.readInt();
			return true;
		}catch(Exception e){
			return false;
		}		
	}
}
