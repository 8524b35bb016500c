/*
 * Callback handed a single string result through invoke.
 */
package net;

public interface IHttpResponseReturn {
    public void invoke(String ret);
}
