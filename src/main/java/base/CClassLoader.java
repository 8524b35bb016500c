/*
 * Collects the Class objects of a package and its subpackages from every classpath root that the
 * context class loader reports for the package path. Directory roots are walked recursively and
 * jar roots are scanned by entry name. Classes are loaded without running their static
 * initializers. The first exception stops the whole scan and is logged, and the classes found up
 * to then are returned.
 */
package base;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.ServerServiceBase;

// 查找类路径上某个包(含子包)的所有类，包括目录和jar中的类
public class CClassLoader
{
	public static List<Class<?>> getClasses(String szPackageName)
	{
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Resource lookup uses slash paths, so "a.b" becomes "a/b".
		String szPath = szPackageName.replace('.', '/');
		try
		{
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Enumeration<URL> dirs = loader.getResources(szPath);
			while (dirs.hasMoreElements())
			{
				URL url = dirs.nextElement();
				// Roots with any other protocol are skipped without a message.
				if ("file".equals(url.getProtocol()))
				{
					findInFolder(szPackageName, new File(url.toURI()), loader, classes);
				}
				else if ("jar".equals(url.getProtocol()))
				{
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					findInJar(szPath, jar, loader, classes);
				}
			}
		}
		catch (Exception e)
		{
			CommonTools.OutputException(e, ServerServiceBase.getLogger());
		}
		return classes;
	}

	private static void findInFolder(String szPackageName, File dir, ClassLoader loader, List<Class<?>> classes) throws ClassNotFoundException
	{
		File[] files = dir.listFiles();
		// listFiles gives null when the path is not a readable directory, so that root contributes
		// nothing.
		if (files == null)
			return;
		for (File f : files)
		{
			String szName = f.getName();
			if (f.isDirectory())
				findInFolder(szPackageName + "." + szName, f, loader, classes);
			else if (szName.endsWith(".class"))
				classes.add(Class.forName(szPackageName + "." + szName.substring(0, szName.length() - 6), false, loader));
		}
	}

	private static void findInJar(String szPath, JarFile jar, ClassLoader loader, List<Class<?>> classes) throws ClassNotFoundException
	{
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements())
		{
			String szName = entries.nextElement().getName();
			// The added slash keeps a sibling such as "a/bc" out when scanning "a/b". All deeper
			// entries still match, so "a/b/c/D.class" yields "a.b.c.D".
			if (szName.startsWith(szPath + "/") && szName.endsWith(".class"))
				classes.add(Class.forName(szName.substring(0, szName.length() - 6).replace('/', '.'), false, loader));
		}
	}
}
