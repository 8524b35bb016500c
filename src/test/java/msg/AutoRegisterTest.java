package msg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * J11: @MsgHandlerMark classes found in a jar on the class path.
 */
public class AutoRegisterTest
{
	@Test
	public void handlersInAJarAreRegistered() throws Exception
	{
		File dir = Files.createTempDirectory("jarhandler").toFile();
		File src = new File(dir, "JarHandler.java");
		Files.writeString(src.toPath(), "package jarpkg;\n@msg.MsgHandlerMark public class JarHandler {\n"
				+ "\t@msg.MsgCmdMark(77) void on(int n, com.google.protobuf.ByteString b, Object c) {}\n}\n");
		assertTrue(0 == ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", dir.getPath(), src.getPath()));
		File jar = new File(dir, "handlers.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry("jarpkg/"));
			out.putNextEntry(new JarEntry("jarpkg/JarHandler.class"));
			out.write(Files.readAllBytes(new File(dir, "jarpkg/JarHandler.class").toPath()));
		}
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, old))
		{
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> c = Class.forName("jarpkg.JarHandler", false, loader);
			CMessageHandler<Object> h = new CMessageHandler<Object>(null);
			assertFalse(h.isRegisterMsgHandler(c));
			CMessageHandler.AutoRegisterAllMessageHandler("jarpkg");
			assertTrue(h.isRegisterMsgHandler(c));
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(old);
		}
	}
}
