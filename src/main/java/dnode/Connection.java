package dnode;

/**
 * Transport used to send serialized replies.
 */
public interface Connection {
	
	/**
	* Close a Connection.
	*/
	public void close();
	 
	/**
	* Write a message to the connection.
	*
	* @param szoutput the output to write
	*/
	public void write(StringBuilder szoutput);
}
