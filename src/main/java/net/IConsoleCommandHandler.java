/*
 * Callback receiving a console command as variadic string arguments.
 */
package net;

public interface IConsoleCommandHandler
{
    public void ProcessComand(String ...cmd);
}
