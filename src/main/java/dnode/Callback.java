/*
 * Callback that takes any number of StringBuilder arguments.
 */
package dnode;

public interface Callback {

	
    public void call(StringBuilder ...args) throws RuntimeException;
}
