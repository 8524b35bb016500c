/*
 * Lets a caller size a buffer with getSize, fill it, then hand it to parse.
 */
package file;

interface IPackFileObject
{
	boolean parse(byte []buf);
	int getSize();
}
