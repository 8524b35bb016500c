/*
 * Handler given the remote object of type T when a client connects.
 */
package dnode;

public interface ClientHandler <T>{
	public void onConnect( T remote );

}
