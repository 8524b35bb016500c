package msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

import com.google.protobuf.Message;

import net.MessageHeaderProto.MsgHeader;

/**
 * J11: @MsgHandlerMark classes found in a class folder and in a jar on the class path; J1: queued
 * messages reaching the direct processer.
 */
public class AutoRegisterTest
{
	/** Registers the handlers of szClass's package with a class loader over path, the way a caller's class path holds them. */
	static void checkRegistered(File path, String szClass) throws Exception
	{
		// The compiled handlers are visible only through the new loader, so it is the context
		// loader during registration and the old one is restored afterwards.
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { path.toURI().toURL() }, old))
		{
			Thread.currentThread().setContextClassLoader(loader);
			// false: the class is loaded without running its static initialisers.
			Class<?> c = Class.forName(szClass, false, loader);
			CMessageHandler<Object> h = new CMessageHandler<Object>(null);
			// Checked first so that registration is shown to come from the package scan alone.
			assertFalse(h.isRegisterMsgHandler(c));
			CMessageHandler.AutoRegisterAllMessageHandler(c.getPackageName());
			assertTrue(h.isRegisterMsgHandler(c));
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	@Test
	public void handlersInAFolderAndAJarAreRegistered() throws Exception
	{
		// a class folder whose path holds '+'
		File dir = Files.createTempDirectory("handler+dir").toFile();
		File src = new File(dir, "JarHandler.java"), dirSrc = new File(dir, "DirHandler.java");
		Files.writeString(src.toPath(), "package jarpkg;\n@msg.MsgHandlerMark public class JarHandler {\n"
				+ "\t@msg.MsgCmdMark(77) void on(int n, com.google.protobuf.ByteString b, Object c) {}\n}\n");
		Files.writeString(dirSrc.toPath(), "package dirpkg;\n@msg.MsgHandlerMark public class DirHandler {\n"
				+ "\t@msg.MsgCmdMark(78) void on(int n, com.google.protobuf.ByteString b, Object c) {}\n}\n");
		// Compiled against the test class path so the msg annotations and protobuf types resolve;
		// 0 means success.
		assertTrue(0 == ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", dir.getPath(), src.getPath(), dirSrc.getPath()));
		checkRegistered(dir, "dirpkg.DirHandler");
		File jar = new File(dir, "handlers.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			// The directory entry comes before the class it holds.
			out.putNextEntry(new JarEntry("jarpkg/"));
			out.putNextEntry(new JarEntry("jarpkg/JarHandler.class"));
			out.write(Files.readAllBytes(new File(dir, "jarpkg/JarHandler.class").toPath()));
		}
		checkRegistered(jar, "jarpkg.JarHandler");
	}

	@Test
	public void pushedIdReachesTheDirectProcesser()
	{
		CMessageHandler<Message> h = new CMessageHandler<Message>(null);
		List<Integer> ids = new ArrayList<Integer>();
		h.PushNewMessage(77, MsgHeader.getDefaultInstance(), null);
		// the first pass flips the queue, the second processes it
		h.ProcessAllMessage((nMsgID, cMsg) -> ids.add(nMsgID));
		// Only the second pass delivers id 77; a third message would need two more passes.
		h.ProcessAllMessage((nMsgID, cMsg) -> ids.add(nMsgID));
		assertEquals(List.of(77), ids);
	}
}
