/*
 * Fills an object's annotated fields from an XML dictionary file by reflection, driven by the
 * DictColumn, DictParentNode and DictMothod annotations. Loader resolves the file name, opens the
 * file through CPackFile, parses it with DOM and passes the root element to OnLoadDictFile.
 * OnLoadDictFile walks the class and its superclasses field by field. For each field,
 * onLoadOneDeclaredFields picks the child element and dispatches by type: scalars go to SetValue,
 * Point to SetPoint, List to ProcessArrayList, HashMap to ProcessHashmap, arrays to ProcessArray,
 * IDictLoader types to their own OnLoad, and other classes back into OnLoadDictFile. Static fields
 * can be loaded on their own through bOnlyStatic, and they are skipped on nested objects of a
 * matching class.
 */
package dict;

import base.CommonTools;

import com.google.protobuf.ByteString;

import file.CPackFile;

import java.awt.Point;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.ServerServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses declare the fields to fill. The field walk in OnLoadDictFile stops at this class, so
 * none of this class's own fields is read as dictionary data.
 */
public class CDictLoader
{
	/**
	 * the defines and methods for load x.xml
	 */
	private static final Logger logger = LoggerFactory.getLogger(CDictLoader.class);
	
	/**
	 * Set by the file-based Loader once the name is resolved. After that it is used only in log
	 * messages; the Element-based Loader leaves it as it was.
	 */
	private String m_szFileName = null;
	public String getFileName()
	{
		return m_szFileName;
	}
	
	/**
	 * Shared by every loader instance. Warnings about missing optional elements need a level above
	 * 1, and other load warnings need a level above 0.
	 */
	private static int m_nDebugLevel = 1;
	public static void setDebugInfoLevel(int nLevel){ m_nDebugLevel = nLevel;};
	public static int getDebugInfoLevel()
	{
		// Outside debug mode this returns 0, which silences every level-gated warning whatever
		// value is stored.
		return (ServerServiceBase.isDebug()) ? m_nDebugLevel:0;
	}
	
	/**
	 * Types stored straight from an attribute string through GetValue or SetValue rather than
	 * being built from child elements.
	 */
	private boolean isBaseType(Class<?> eMemberType)
	{
		// Wrapper classes other than Boolean pass through the Number test. Character is neither a
		// Number nor listed here, so it is not a base type.
		if(Object.class == eMemberType 		|| 
		   Enum.class.isAssignableFrom(eMemberType) ||
		   Number.class.isAssignableFrom(eMemberType) || 
		   eMemberType.isPrimitive() 		|| 
		   eMemberType == String.class 		||
		   eMemberType == Boolean.class 	||
		   eMemberType == Enum.class 		||
		   eMemberType == ByteString.class 	
		   )
			return true;
		return false;
	}
	// load filename
	public boolean Loader(String szFileName, boolean bOnlyStatic)
	{
		// The start time is taken only in debug mode, because the elapsed time is logged only
		// then.
		long lNow = 0; 
		if (ServerServiceBase.isDebug())  lNow = System.currentTimeMillis();
		
		// The annotation on the concrete subclass supplies the default file name and the
		// OnlyStatic flag.
		DictFileName nameSet = this.getClass().getAnnotation(DictFileName.class);

		logger.info("the {} is loading ...", szFileName);
		// An empty or null name falls back to the annotation. With neither, the load fails before
		// any file is opened.
		if(szFileName == null || szFileName.length() == 0)
		{
			if(nameSet == null) 
			{
				logger.error("the filename or DictFileName must be set!!! and load dict file(class:{}) failed!", this.getClass().getName());
				return false;
			}
			szFileName = nameSet.value(); 
		}
		// The annotation can only force static-only loading on; it never turns a caller's true
		// back to false.
		if(nameSet != null && nameSet.OnlyStatic()) bOnlyStatic = true;
		if(szFileName == null) 
		{
			logger.error("the {} is load dict file failed!", this.getClass().getName());
			return false;
		}
		// ".xml" is appended only when "xml" appears nowhere in the name, so "items" becomes
		// "items.xml" while "xmldata" is left unchanged.
		if(-1 == szFileName.indexOf("xml")) szFileName = szFileName + ".xml";
		
		m_szFileName = szFileName;
		
		CPackFile packFile = new CPackFile();
		try
		{
			// The three features turn off external general entities, external parameter entities
			// and external DTD loading, so parsing reads only the content of the packed file.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 得到DOM解析器的工厂实例
			// no external entities or external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// 从DOM工厂中获得DOM解析器
			if(!packFile.Open(szFileName, false, null))
			{
				// The pack file is closed before throwing, so a failed Open does not leave the
				// handle open.
				packFile.close();
				throw  new FileNotFoundException("there are miss DocumentElement in file:"+m_szFileName);
			}
			Document document;
			try
			{
				document = db.parse(packFile);
			}
			finally
			{
				// The finally block closes the pack file once parsing ends, whether parse returns
				// or throws.
				packFile.close();
			}
			
			Element elem = document.getDocumentElement();
			if(elem == null) throw new Exception("there are miss DocumentElement in file:"+m_szFileName); 
			// The root name is captured before any descent, so logged paths start at the document
			// root even when DictParentNode moves elem deeper.
			String szRoot = elem.getNodeName();
			DictParentNode rootSet = this.getClass().getAnnotation(DictParentNode.class);
			if(rootSet != null) 
			{
				String szElemName  = rootSet.value();
				// Only direct children are searched. If none matches, elem becomes null and
				// OnLoadDictFile returns false.
				if(szElemName != null) elem = this.getFirstElemByName(elem, szElemName);
			}
			// bFirst is true here, so the static fields of the top-level object are loaded rather
			// than skipped.
			boolean bRet = OnLoadDictFile(this.getClass(), this , szRoot, elem, null, true, bOnlyStatic); 

			if (ServerServiceBase.isDebug()) 
			{
				long spended = System.currentTimeMillis() - lNow;
				logger.info("the {} is load done! elapsed {}ms", szFileName,spended);
			}
			else logger.info("the {} is load done!", szFileName);
			return bRet;
		}
		catch (FileNotFoundException e) 
		{
			// A missing file logs only its message; other failures also log the class and file
			// name. Both paths return false instead of propagating the exception.
			logger.error(e.getMessage());
			CommonTools.OutputException(e, logger);
			return false;
		} 
		catch (Exception e) 
		{
			logger.error("the {} is load dict file({}) failed!", this.getClass().getName(), szFileName);
			logger.error(e.getMessage());
			CommonTools.OutputException(e, logger);
			return false;
		}
	}
	/**
	 * Reads straight from a caller-supplied element. The class's DictFileName and DictParentNode
	 * annotations are not consulted on this path.
	 */
	public boolean Loader(Element elem, boolean bOnlyStatic)
	{
		try
		{
			if(elem == null) throw new Exception("there are miss DocumentElement in file:"+m_szFileName); 
			
			String szRoot = elem.getNodeName();
			boolean bRet = OnLoadDictFile(this.getClass(), this , szRoot, elem, null, true, bOnlyStatic); 
			return bRet;
		}
		catch (Exception e) 
		{
			logger.error("the {} is load dict file failed!", this.getClass().getName());
			logger.error(e.getMessage());
			CommonTools.OutputException(e, logger);
			return false;
		}		
	}
	private Class<?> TranslatePrimitiveClass(String szClassType)throws Exception
	{
		// Maps the six listed primitive names to their TYPE classes. Any other name, including
		// "boolean" and "char", is resolved with Class.forName as a binary class name.
		if(szClassType.compareTo("int")==0) return Integer.TYPE;
		else if (szClassType.compareTo("short")==0) return Short.TYPE;
		else if (szClassType.compareTo("byte")==0) return Byte.TYPE;
		else if (szClassType.compareTo("float")==0) return Float.TYPE;
		else if (szClassType.compareTo("double")==0) return Double.TYPE;
		else if (szClassType.compareTo("long")==0) return Long.TYPE;
		else return Class.forName(szClassType);
	}
	/*
	 <people players = "xxxxx,x,xx">
		<player name=''  />
	 </people>
	 */
	private boolean ProcessArrayListSetting(Object pThis, Element root, Field f, String szRootPath, boolean bSkipSameClass)throws Exception
	{
		// An existing list is reused, so entries are appended to what the field already holds. A
		// new list is created and stored only when the field is null.
		List<Object> sets = (List<Object>) f.get(pThis);
		if(sets == null)
		{
			sets = new ArrayList<Object>();
			f.set(pThis, sets);
		}

		// The generic type name gives the element type between the outer angle brackets. For
		// example, "java.util.List<foo.Item>" yields "foo.Item". lastIndexOf keeps nested generics
		// whole. A raw List has no '<' and returns false.
		Type t = f.getGenericType();
		String szTypeName = t.getTypeName();
		int nStart = szTypeName.indexOf('<'); 
		int nEnd = szTypeName.lastIndexOf('>');
		
		if(nStart > 0 && nEnd > 0)
		{
			String szClass = szTypeName.substring(nStart + 1, nEnd).trim();
			// DictColumn.className names the attribute of each element that may give its class
			// (getUserDefineClass), so the list's own element type stays the declared one.
			return ProcessArrayList(szClass, root,  sets,  szRootPath, f, pThis, pThis.getClass(), bSkipSameClass);
		}
		return false;
	}
	/**
	 * Reads a run of sibling elements, starting at the first one named szNodeName, and adds one
	 * value per element to sets. The value's form depends on szClass: a HashMap, an array or an
	 * object or base type.
	 */
	private boolean ProcessArrayList(String szClass, Element root, 
									List<Object> sets, 
									String szRootPath, 
									Field f,
									Object cParentObj,
									Class<?> cParent,
									boolean bSkipSameClass)
									throws Exception
	{
		Class<?> c = null;
		Class<?> cOld = null;
		Class<?> cOutClass = null;

		// "elem" is the element name used when no annotation supplies one.
		String szNodeName = "elem";
		Element elem = null;
		int nPos = 0;
		boolean bArray = false;
		// xml元素对象列表
		String szCurClass = null;
		DictColumn column = f.getAnnotation(DictColumn.class);
		if(szClass.indexOf("HashMap") != -1 ) 
		{
			// For HashMap elements, the element name comes from DictColumn.name rather than
			// elemName.
			c  = HashMap.class;
			if(f != null && column != null)
			{
				String s = column.name();
				if(s != null && s.length() > 0) szNodeName = s;
			}
			int s = szClass.indexOf('<');
			int e = szClass.lastIndexOf('>');
			// Strips the outer generics. For example, "java.util.HashMap<java.lang.Integer,
			// foo.Item>" becomes "java.lang.Integer, foo.Item", which is the form ProcessHashmap
			// expects.
			if(s != -1 && e != -1) szClass = szClass.substring(s + 1, e);
			cOld = c;
		}
		else
		{
			// An element type such as "foo.Item[]" becomes "foo.Item", and each element is then
			// read as a whole array through ProcessArray.
			nPos = szClass.indexOf("[]");
			if(nPos != -1)
			{
				szCurClass = szClass.substring(0,nPos);
				bArray = true;
			}
			else szCurClass = szClass;
			c = TranslatePrimitiveClass(szCurClass);
			// When skipping same-class data, a list whose element class equals the parent class is
			// left unread, and the call reports success.
			if(bSkipSameClass && c == cParent) return true;
			cOld = c;
			// A DictParentNode on the element class takes priority over DictColumn.elemName.
			DictParentNode rootSet = c.getAnnotation(DictParentNode.class);
			if(rootSet != null) szNodeName = rootSet.value();
			else if(f != null && column != null)
			{
				String s = column.elemName();
				if(s != null && s.length() > 0) szNodeName = s;
			}
			// A '$' marks a nested class. For a non-static one its declaring class is loaded so
			// the enclosing instance can be passed to the constructor.
			nPos = szCurClass.indexOf('$');
			if(nPos != -1 && !Modifier.isStatic(c.getModifiers()))
			{
				String szOutClass = szCurClass.substring(0, nPos);
				cOutClass = Class.forName(szOutClass);
			}
			szClass = szCurClass;
		}
		// root itself is taken as the first element when it already carries the element name.
		// Otherwise the first direct child with that name is used.
		if(szNodeName.equals(root.getNodeName())) elem = root;
		else elem  = this.getFirstElemByName(root, szNodeName);
		
		// A missing element is not an error: the list is left unchanged and true is returned.
		if(elem == null) 
		{
			if(getDebugInfoLevel() > 1) logger.warn("There are miss the ({}.{}) in file \"{}\"!!!code:class {} value({} {})", 
					szRootPath, 
					szNodeName,  
					m_szFileName,
					this.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
			return true;
		}
		szRootPath = szRootPath + "."+szNodeName;

		Object v = null;
		String szSortName = null;
		int nFillNull = 0;
		if(f != null)
		{
			DictColumn a = f.getAnnotation(DictColumn.class);
			if(a != null) 
			{
				// ArraySort names an attribute that holds each entry's index, and ArrayFillEmpty
				// decides what happens to the gaps this leaves.
				szSortName = a.ArraySort();
				nFillNull = a.ArrayFillEmpty();
			}
		}
		do
		{
			if(bArray)
			{
				v = null;
				// The current element is handed to ProcessArray as its root. v stays null when no
				// array is produced.
				HashMap<String, Object> ret = ProcessArray(szClass, cParentObj, elem, f, szRootPath, bSkipSameClass);
				Object l = ret.get("list");
				if(l != null) v = l; 
			}
			else if(c == HashMap.class)
			{
				v = new HashMap<Object,Object>();
				ProcessHashmap(szClass, cParentObj, v, elem, f, szRootPath, cParent, bSkipSameClass);
			}
			else
			{
				// Per element, the attribute named by DictColumn.className may give the class to
				// instantiate in place of the declared type.
				Class<?> cUser = getUserDefineClass(column, elem);
				if(cUser != null) { v = cUser.newInstance(); c = cUser; }
				else if(cOutClass != null)
				{
					if (c.getDeclaredConstructors()==null)
					{
						logger.warn("There class ({},path:{}) must have one Constructors!!!" , szClass, szRootPath);
						return false;				
					}
					@SuppressWarnings("unchecked")
					Constructor<Object> ctor = (Constructor<Object>) 
							c.getDeclaredConstructors()[0];
	                ctor.setAccessible(true);
	                // A non-static inner class's constructor takes the enclosing instance as its
	                // first argument. The parent object is used when it is of the outer class;
	                // otherwise a fresh outer instance is created.
	                if(cOutClass.isAssignableFrom(cParentObj.getClass())) v = ctor.newInstance(new Object[] {cParentObj});
	                else v = ctor.newInstance(new Object[] {cOutClass.newInstance()});
				}
				else if(!isBaseType(c)) v =  c.newInstance();
				
				// IDictLoader values read themselves from the element. A false result is logged,
				// and the value is still added.
				if(IDictLoader.class.isAssignableFrom(c))
				{
					IDictLoader loader = (IDictLoader)v;
					if(!loader.OnLoad(elem))
						logger.warn("The \"{}\" is load failed in file({})!!!", szRootPath, m_szFileName);
				}
				else if(this.isBaseType(c))
				{
					// A base-type value comes from the attribute named by valueName, or by name
					// when that is empty. A missing value returns false at once, which keeps the
					// elements already added and ignores the rest.
					String szName = column.valueName();
					if(szName.length() == 0) szName = column.name();
					String szValue = elem.getAttribute(szName);
					if(szValue == null || szValue.length() == 0)
					{
						if(getDebugInfoLevel() > 0) logger.warn("There are miss {} in file({})!!!code:class {} value({} {})" 
								, szName, szRootPath, this.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
						return false;
					}
					v = GetValue(c, szValue);
				}
				else if(c == Point.class)
					v = GetPoint(elem, f, szRootPath);
				else
					OnLoadDictFile(c, v, szRootPath, elem, cParentObj, cParent != cOld, false);
			}
			
			// Example with sets holding 2 entries: nSort 1 replaces index 1, nSort 2 appends, and
			// nSort 5 adds nulls at 2, 3 and 4 before placing v at 5. A missing sort attribute
			// makes parseInt throw.
			if(szSortName != null && szSortName.length() > 0)
			{
				String szValue = elem.getAttribute(szSortName);
				int nSort = Integer.parseInt(szValue);
				if(nSort < sets.size())  sets.set(nSort, v);
				else if(nSort != sets.size())
				{
					for(int k = sets.size(); k < nSort; k++) sets.add(null);
					sets.add(v);
				}
				else  sets.add(v);
			}
			else sets.add(v);
			elem = this.getNextSibling(elem);
		}while(elem != null);
		
		if(szSortName != null && szSortName.length() > 0 && sets.size() > 0)
		{
			// With ArrayFillEmpty 0, nulls are removed and later entries shift down, so [a, null,
			// b] becomes [a, b]. The i-- recheck is needed because removal moves the next entry
			// into slot i.
			if(nFillNull == 0)
			{
				for(int i = 0; i < sets.size(); i++)
				{
					v = sets.get(i);
					if(v == null)
					{
						sets.remove(i);
						i--;
					}
				}
			}
			else if(nFillNull == 2)	
			{
				// With value 2, each null is replaced by the nearest earlier non-null, so [a,
				// null, null, b] becomes [a, a, a, b]. Any other value keeps the nulls.
				Object pre = sets.get(0);
				for(int i = 0; i < sets.size(); i++)
				{
					v = sets.get(i);
					if(v == null) sets.set(i, pre);
					else pre = v;
				}
			}
		}
		return true;
	}
	
	/**
	 * The built array is assigned only when one was produced; otherwise the field keeps its
	 * previous value.
	 */
	private boolean ProcessArraySetting(Object pThis, Element root, Field f, 
			String szRootPath,
			boolean bSkipSameClass)throws Exception
	{
		HashMap<String, Object> ret = ProcessArray(null, pThis, root, f, szRootPath, bSkipSameClass);

		Object l = ret.get("list");
		if(l != null) f.set(pThis, l);
		return  (Boolean) ret.get("ret");
	}

	/**
	 * Returns a map holding "ret" (success) and "list" (the built array or null). Element classes
	 * are read from repeated child elements. Numbers, primitives, String and Object are parsed
	 * from one attribute string by CommonTools.
	 */
	private HashMap<String, Object> ProcessArray(String szClass, Object pThis, 
			Element root, 
			Field f, 
			String szRootPath,
			boolean bSkipSameClass)
			throws Exception
	{
		Type t = f.getGenericType();
		String szTypeName = t.getTypeName();
		// The field's type name must contain "[]", as in "foo.Item[]"; otherwise failure is
		// reported.
		int nStart = szTypeName.indexOf("[]") ;
		if(nStart == -1) return new HashMap<String, Object>(){{
			put("ret", false);
			put("list", null);
		}};
		
		DictColumn columnSet =  f.getAnnotation(DictColumn.class);
		if(szClass == null) szClass = szTypeName.substring(0, nStart);
		// Here DictColumn.className, when set, replaces the element class for the whole array. In
		// ProcessArrayList it instead names a per-element attribute.
		String szSetValue = columnSet.className();
		if(szSetValue != null && szSetValue.length() > 0) szClass = szSetValue;

		Class<?> c = null;
		Class<?> cOutClass = null;
		c =  TranslatePrimitiveClass(szClass);
		Class<?> cOld = c;

		int nPos = szClass.indexOf('$');
		if(nPos != -1 && !Modifier.isStatic(c.getModifiers()))
		{
			String szOutClass = szClass.substring(0, nPos);
			cOutClass = Class.forName(szOutClass);
		}
		
		// xml元素对象列表
		List<?> list = new ArrayList<Object>();
		// This branch reads one element per array entry. Primitives, Number subclasses, String and
		// Object take the single-attribute branch below.
		if(!Number.class.isAssignableFrom(c) && !c.isPrimitive() 
			&& c != String.class && c != Object.class)
		{
			if(bSkipSameClass && pThis.getClass() == c) return new HashMap<String, Object>(){{
				put("ret", true);
				put("list", null);
			}};
			
			// The container element name is DictColumn.name, else value, else the field name.
			String szName = columnSet.name();
			if(szName == null || szName.length() == 0)
			{
				szName = columnSet.value();
				if(szName == null || szName.length() == 0) szName = f.getName();
			}
			if(!root.getNodeName().equals(szName)) root = this.getFirstElemByName(root, szName);
			// A missing container reports success with no list, which leaves the field unchanged.
			if(root == null) 
			{
				if(getDebugInfoLevel() > 1) logger.warn("There are miss \"{}.{}\" in define!code: class {} value({} {})!", szRootPath, szName, this.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
				return new HashMap<String, Object>(){{
					put("ret", true);
					put("list", null);
				}}; 
			}
			Element elem;
			// 这里是个棘手的问题
			// 如果Java对象生命为数组，我们都默认它为xml中的list, 
			// 同时也0认是有父元素的结构
			// 如: 
			/*
				 <people players = "xxxxx,x,xx">
					<player name=''  />
				 </people>
			*/
			// 如果我们让这个数组就属于children元素中，
			// 就会变成2层父结点
			//<children>
			//<elems>
			// ..
			//   </elems>
			//</children>
			// 所以我们默认只需要第一层结构
			DictParentNode rootSet = c.getAnnotation(DictParentNode.class);
			if(rootSet == null) 
			{
				DictColumn dc = f.getAnnotation(DictColumn.class);
				szName = null;
				if(dc != null)
				{
					szName = dc.elemName();
					if(szName == null || szName.length() == 0) szName = dc.name();
				}
				// Entry elements are named by elemName, else name, else "elem", unless the element
				// class carries DictParentNode.
				if(szName == null || szName.length() == 0) szName = "elem";
				if(!root.getNodeName().equals(szName))
					elem = this.getFirstElemByName(root, szName);
				else elem = root;	
			}
			else
			{
				if(!root.getNodeName().equals(rootSet.value())) 
					elem = this.getFirstElemByName(root, rootSet.value());
				else elem = root;
			}
			// A container with no matching entry element reports failure.
			if(elem == null) 
			{
				if(getDebugInfoLevel() > 0) logger.warn("There are miss the ({}.{}) in file \"{}\"!!!code:class {} value({} {})", 
						szRootPath, 
						columnSet.value(),  
						m_szFileName,
						this.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
				return new HashMap<String, Object>(){{
					put("ret", false);
					put("list", null);
				}};
			}
			szRootPath = szRootPath + "."+elem.getNodeName();
			do
			{
				Object v = null;
				if(cOutClass != null)
				{
					if (c.getDeclaredConstructors()==null)
					{
						logger.warn("There class ({},path:{}) must have one Constructors!!!" , szClass, szRootPath);	
						return new HashMap<String, Object>(){{
							put("ret", false);
							put("list", null);
						}};
					}
					@SuppressWarnings("unchecked")
					Constructor<Object> ctor = (Constructor<Object>) 
							c.getDeclaredConstructors()[0];
	                ctor.setAccessible(true);
	                if(cOutClass.isAssignableFrom(pThis.getClass())) v = ctor.newInstance(new Object[] {pThis});
	                else v = ctor.newInstance(new Object[] {cOutClass.newInstance()});
				}
				else if(!this.isBaseType(c)) v = c.newInstance();
				
				if(IDictLoader.class.isAssignableFrom(c))
				{
					IDictLoader loader = (IDictLoader)v;
					if(!loader.OnLoad(elem))
						logger.warn("The \"{}\" is load failed in file({})!!!", szRootPath, m_szFileName);
				}
				else if(this.isBaseType(c))
				{
					DictColumn column = f.getAnnotation(DictColumn.class);
					String szAttrName = column.valueName();
					if(szAttrName.length() == 0) szAttrName = column.name();
					String szValue = elem.getAttribute(szAttrName);
					if(szValue == null || szValue.length() == 0)
					{
						if(getDebugInfoLevel() > 0) logger.warn("There are miss {} in file({})!!!code:class {} value({} {})" 
								, szClass, szRootPath, this.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
						// skip this element
						elem = this.getNextSibling(elem);
						continue;
					}
					v = GetValue(c, szValue);
				}
				else if(c == Point.class) v = GetPoint(elem, f, szRootPath);
				else if(!OnLoadDictFile(c, v , szRootPath, elem, pThis, pThis.getClass() != cOld, false))
				{
					if(getDebugInfoLevel() > 0)
						logger.warn("The value({} {} of class {} is load failed! path:{} !!!)" , 
										f.getType().getSimpleName(),
										f.getName(),
										pThis.getClass().getSimpleName(),
										szRootPath);

				}
				((List<Object>)list).add(v);
				
				elem = this.getNextSibling(elem);
			}while(elem != null);
		}
		else
		{
			// Simple-type arrays are left untouched when skipping same-class data, such as static
			// fields on nested objects.
			if(bSkipSameClass) return new HashMap<String, Object>(){{
				put("ret", true);
				put("list", null);
			}}; 
			// this is get value of the attribute
			String szName = columnSet.name();
			// The attribute holding the list is named by DictColumn.name, else valueName, else the
			// field name.
			if(szName == null || szName.length() == 0)
			{
				szName = columnSet.valueName();
				if(szName == null || szName.length() == 0) szName = f.getName();
			}
			String szValue = root.getAttribute(szName);
			if(szValue == null) 
			{
				if(getDebugInfoLevel() > 0) logger.warn("There are miss \"{}.{}\" in define!code: class {} value({} {})!", 
						szRootPath, szName, this.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
				return new HashMap<String, Object>(){{
					put("ret", false);
					put("list", null);
				}}; 
			}
			// String arrays are filled as strings, and every other simple type is filled through
			// the Number path.
			if(c == String.class) CommonTools.FillStringValueFromString(szValue, (List<String>)list);
			else CommonTools.FillValueFromString(szValue, (List<Number>)list);
		}
		
		// For a primitive c this creates a primitive array, and Array.set unwraps each boxed entry
		// into it.
		Object l = Array.newInstance(c, list.size());
		for(int i = 0; i < list.size(); i++)
		{
			Object v = list.get(i);
			Array.set(l, i, v);
		}
		return new HashMap<String, Object>(){{
			put("ret", true);
			put("list", l);
		}}; 
	}
	
	/*
	 <people players = "xxxxx,x,xx">
		<player name=''  />
	 </people>
	 */
	private boolean ProcessHashmapSetting(Object pThis, Element root, Field f, String szRootPath, boolean bSkipSameClass)throws Exception
	{
		// For "java.util.HashMap<java.lang.Integer, foo.Item>", this passes "java.lang.Integer,
		// foo.Item" on.
		Type t = f.getGenericType();
		String szTypeName = t.getTypeName();
		
		int nStart = szTypeName.indexOf('<');
		int nEnd = szTypeName.lastIndexOf('>');
		if(nStart < 0 || nEnd < 0) return false;
		String szClass = szTypeName.substring(nStart + 1, nEnd);
		
		return ProcessHashmap(szClass, pThis, f.get(pThis), root, f, szRootPath, pThis.getClass(), bSkipSameClass);
	}
	
	/**
	 * szClass holds "Key, Value". The value part may be "SomeList<X>", "X[]" or a plain class, and
	 * each form reads the entries differently.
	 */
	private boolean ProcessHashmap(String szClass, Object pThis, Object cHashmap, Element root, Field f, String szRootPath, Class<?> cParentClass, boolean bSkipSameClass)throws Exception
	{

		if(szClass == null || szClass.length() == 0) return false;
		
		HashMap<Object,Object> cMaps = null;
		// The split is at the first comma. For example, "java.lang.Integer,
		// java.util.List<foo.Item>" gives the key class "java.lang.Integer" and the value
		// "java.util.List<foo.Item>".
		int nStart = szClass.indexOf(',');
		if(nStart == -1) 
		{
			logger.warn("The field({},parent:{}) of the dict is not valid hashmap \"{}\"!!!", f.getName(), szRootPath, m_szFileName);
			return false;
		}
		String szKeyClass = szClass.substring(0, nStart).trim();
		szClass = szClass.substring(nStart + 1,szClass.length()).trim();
		
		DictColumn column = f.getAnnotation(DictColumn.class);
		Class<?> c = null;
		boolean bArray = false;
		nStart = szClass.indexOf('<');
		Class<?> cOutClass = null;
		Class<?> cOld = null;

		if(nStart != -1)
		{
			// For "java.util.List<foo.Item>", c becomes the List class and szClass becomes
			// "foo.Item", the type each list entry is built from.
			String szListClass = szClass.substring(0, nStart);
			c = TranslatePrimitiveClass(szListClass);
			int nEnd = szClass.indexOf('>', nStart);
			if(nEnd == -1) return false;
			szClass = szClass.substring(nStart + 1, nEnd).trim();
			cOld = c;
		}
		else
		{
			nStart = szClass.indexOf("[]");
			if(nStart != -1) 
			{
				bArray = true;
				szClass = szClass.substring(0, nStart);
			}
			
			c = TranslatePrimitiveClass(szClass);
			cOld = c;

			int nPos = szClass.indexOf('$');
			if(nPos != -1 && !Modifier.isStatic(c.getModifiers()))
			{
				String szOutClass = szClass.substring(0, nPos);
				cOutClass = TranslatePrimitiveClass(szOutClass);
			}
		}
		
		if(bSkipSameClass) 
		{
			// The map is left unread when its value class is the parent class or the current
			// object's class.
			if(cParentClass == c || (pThis != null && c == pThis.getClass())) 
				return true;
		}
		
		// An existing map is reused, so new entries merge into it. A null field gets a new map
		// stored in it.
		cMaps = (HashMap<Object,Object>) cHashmap;
		if(cMaps == null)
		{
			cMaps = new HashMap<Object,Object>();
			f.set(pThis, cMaps);
		}

		String szElemName = "";
		String szKeyName = "";
		String szValueName = "";
		boolean bSimple = false;
		
		// Simple values use one element per entry, with the key in the keyName attribute and the
		// value in the valueName attribute.
		if(Number.class.isAssignableFrom(c) || c.isPrimitive() || c == String.class || c == ByteString.class)
		{
			// two column
			if(bSkipSameClass) return true;

			bSimple = true;
			szElemName = column.elemName();
			szKeyName = column.keyName();
			szValueName = column.valueName();			
		}
		
		else if(List.class.isAssignableFrom(c))
		{
			// List values are read from elements named by valueName, else elemName, else "elem".
			// Each element's keyName attribute gives its key.
			szElemName = column.valueName();
			szKeyName = column.keyName();
			if(szElemName == null || szElemName.length() == 0)
			{
				szElemName = column.elemName();
				if(	szElemName == null || szElemName.length() == 0) szElemName = "elem";
			}
		}
		else
		{
			// keyName is read only for array values. Object entries are keyed by the IDictHashMap
			// getters instead.
			if(bArray) szKeyName = column.keyName();
			DictParentNode rootSet = c.getAnnotation(DictParentNode.class);
			if(rootSet != null) szElemName = rootSet.value();
			else
			{
				szElemName = column.valueName();
				if(szElemName == null || szElemName.length() == 0) szElemName = column.elemName();
				if(szElemName == null || szElemName.length() == 0) szElemName = column.name();
				if(szElemName == null || szElemName.length() == 0) szElemName = column.value();
			}
		}
		
		Element elem;
		// Only a direct child of root is found. Its absence is not an error.
		elem = this.getFirstElemByName(root, szElemName);
		if(elem == null) 
		{
			if(getDebugInfoLevel() > 1) logger.warn("There are miss the ({},parent:{}) of \"{}\"!!! code:class {} value({} {})", 
					szElemName, 
					szRootPath, 
					m_szFileName,
					this.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
			return true;
		}
		szRootPath = szRootPath + "."+ szElemName;

		do
		{
			// For array values, each element becomes one array stored under its key attribute. The
			// key class goes through Class.forName, so it must be a class name such as
			// "java.lang.Integer", not "int".
			if(bArray)
			{
				HashMap<String, Object> ret = ProcessArray(szClass, pThis, elem, f, szRootPath, bSkipSameClass);
				if(!(Boolean)ret.get("ret")) 
				{
					logger.warn("The \"{}\"(parent:{}) is load failed in file({})!!!", column.value(), szRootPath, m_szFileName);
					return false;
				}
				Object array = ret.get("list");
				if(array != null)
				{
					String szKeyValue = elem.getAttribute(szKeyName);
					Class<?> cKeyClass = Class.forName(szKeyClass);
					Object cKey = this.GetValue(cKeyClass, szKeyValue);
					cMaps.put(cKey, array);
				}
			}
			else if(bSimple)
			{
				//special for map
				String szKeyValue = elem.getAttribute(szKeyName);
				String szValueValue = elem.getAttribute(szValueName);
				// The className attribute, when present, changes the class the value text is
				// converted to.
				Class<?> cUser = getUserDefineClass(column, elem);
				if(cUser == null) cUser = c;
				else c = cUser;
				
				Object v = GetValue(cUser, szValueValue);
				Class<?> cKeyClass = Class.forName(szKeyClass);
				Object cKey = this.GetValue(cKeyClass, szKeyValue);
				cMaps.put(cKey, v);
			}
			else if(List.class.isAssignableFrom(c))
			{
				String szKeyValue = elem.getAttribute(szKeyName);
				List<Object> sets = new ArrayList<Object>();
				// Each element's own children become one list, built with the same field
				// annotations, and stored under the element's key.
				ProcessArrayList(szClass, elem, sets, szRootPath, f, pThis, pThis.getClass(), bSkipSameClass);
				Class<?> cKeyClass = Class.forName(szKeyClass);
				Object cKey = this.GetValue(cKeyClass, szKeyValue);
				cMaps.put(cKey, sets);
			}
			else 
			{
				// Object values must implement IDictHashMap, since each new instance is cast to
				// it.
				IDictHashMap v = null;
				Class<?> cUser = getUserDefineClass(column, elem);
				if(cUser != null)
				{
					v = (IDictHashMap) cUser.newInstance();
					c = cUser;
				}
				else if(cOutClass != null)
				{
					if (c.getDeclaredConstructors()==null)
					{
						logger.warn("There class ({},path:{}) must have one Constructors!!!" , szClass, szRootPath);
						return false;				
					}
					@SuppressWarnings("unchecked")
					Constructor<Object> ctor = (Constructor<Object>) 
								c.getDeclaredConstructors()[0];
		            ctor.setAccessible(true);
		            if(cOutClass.isAssignableFrom(pThis.getClass())) v = (IDictHashMap) ctor.newInstance(new Object[] {pThis});
		            else v = (IDictHashMap) ctor.newInstance(new Object[] {cOutClass.newInstance()});	
				}
				else  v = (IDictHashMap) c.newInstance(); 
				
				// After loading, an entry is keyed by getKey when that is non-empty, else by
				// getID. A later element with the same key replaces the earlier one in the map.
				if(v != null)
				{
					if(IDictLoader.class.isAssignableFrom(c))
					{
						IDictLoader loader = (IDictLoader)v;
						if(!loader.OnLoad(elem))
							logger.warn("The \"{}\"(parent:{}) is load failed in file({})!!!", column.value(), szRootPath, m_szFileName);
					}
					else if(!OnLoadDictFile(c, v , szRootPath, elem, pThis, pThis.getClass() != cOld, false) 
							&& getDebugInfoLevel() > 0)
					{
						logger.warn("The \"{}\" of the {} is load failed in file({})!!! class {} value({} {})" 
								, column.value()
								, szRootPath
								, m_szFileName
								, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
					}
					
					// string or int
					if(v.getKey() != null && v.getKey().length() > 0)
						cMaps.put(v.getKey(), v);
					else
						cMaps.put(v.getID(), v);
				}
				else logger.warn("There class ({},path:{}) must be extends class IDictHashMap!!!" , szClass, szRootPath);
			}
			
			// Every following sibling element is read, whatever its name, not only those named
			// szElemName.
			elem = this.getNextSibling(elem);
		}while(elem != null);
		
		return true;
	}
	
	/**
	 * className names an attribute, and that attribute's value is the class name to use. null
	 * means no override, either because className is empty or because the attribute is missing.
	 */
	private Class<?> getUserDefineClass(DictColumn column, Element elem) throws Exception
	{
		String szClass = column.className();
		if(szClass == null || szClass.length() == 0) return null;
		String szName = elem.getAttribute(szClass);
		if(szName != null && szName.length() > 0)
		{
			return TranslatePrimitiveClass(szName);
		}
		return null;
	}
	
	/**
	 * Converts attribute text into type eMemberType. Any string containing "0x" is read as base 16
	 * without the prefix, so "0x1F" gives 31, while a bare "1F" is never treated as hex. An
	 * unsupported type yields null.
	 */
	private Object GetValue(Class<?> eMemberType, String szValue)
	{
		// Empty text yields null rather than a default value.
		if(szValue == null || szValue.length() == 0) return null;
		if(eMemberType == String.class) return szValue;
		else if(eMemberType == Integer.class || eMemberType == Integer.TYPE) 
		{
			if (szValue.indexOf("0x")!=-1) return Integer.parseInt(szValue.replace("0x", ""), 16);
			else return Integer.parseInt(szValue);
		}
		else if(eMemberType == Float.class || eMemberType == Float.TYPE) return Float.parseFloat(szValue);
		else if(eMemberType == Double.class || eMemberType == Double.TYPE) return Double.parseDouble(szValue);
		else if(eMemberType == Short.class    || eMemberType == Short.TYPE) 
		{
			if (szValue.indexOf("0x")!=-1) return Short.parseShort(szValue.replace("0x", ""), 16);
			else return Short.parseShort(szValue);
		} 
		else if(eMemberType == Long.class || eMemberType == Long.TYPE) 
		{
			if (szValue.indexOf("0x")!=-1) return Long.parseLong(szValue.replace("0x", ""), 16);
			else return Long.parseLong(szValue);
		}
		else if(eMemberType == Number.class || eMemberType == Object.class)
		{
			// A '.' selects Double; otherwise the text is an Integer. So "2.5" gives 2.5 and "12"
			// gives 12.
			if(szValue.indexOf('.') != -1) return Double.parseDouble(szValue );
			else if (szValue.indexOf("0x")!=-1) return Integer.parseInt(szValue.replace("0x", ""), 16);
			else  return Integer.parseInt(szValue);
		}
		else if(eMemberType == ByteString.class)
		{
			return ByteString.copyFromUtf8(szValue);
		}
		else if(eMemberType == Enum.class)
		{
			// Enum.valueOf needs the exact constant name and throws IllegalArgumentException for
			// any other text.
			Class t = (Class)eMemberType;
			return Enum.valueOf(t, szValue);
		}
		else if(Enum.class.isAssignableFrom(eMemberType) )
		{
			Class t = (Class)eMemberType;
			return Enum.valueOf(t, szValue);
		}
		return null;
	}

	/**
	 * Both x and y must be present as decimal integers. If either is missing, a warning is logged
	 * and null is returned.
	 */
	private Point GetPoint(Element elem, Field f, 	String szRootPath) throws Exception
	{
		{
			String szValue = elem.getAttribute("x");
			if(szValue == null || szValue.length() == 0) 
			{
				logger.warn("There are miss 'x' of the point (path:{})!!!", szRootPath);
				return null;
			}
			int x = Integer.parseInt(szValue);
			int y = 0;
			szValue = elem.getAttribute("y");
			if(szValue == null || szValue.length() == 0) 
			{
				logger.warn("There are miss 'y' of the point (path:{})!!!", szRootPath);
				return null;
			}
			y = Integer.parseInt(szValue);
			return new Point(x, y);
		}
	}
	/**
	 * On a null point the field is left unchanged and false is returned.
	 */
	private boolean SetPoint(Object pThis, Element elem, Field f, 	String szRootPath) throws Exception
	{
		{
			Point pt = GetPoint(elem, f, szRootPath);
			if(pt == null) return false;
			f.set(pThis, pt);
		}
		return true;
	}

	/**
	 * Reads the attribute named by DictColumn.name, or by the field name when that is empty. A
	 * missing or empty attribute leaves the field unchanged and still returns true. Only an
	 * unsupported type returns false.
	 */
	private boolean SetValue(Object pThis, Element elem, Field f,
			DictColumn column, String szRootPath) throws Exception
	{
		String szName = column.name();
		if(szName.length() == 0) szName = f.getName();
		String szValue = elem.getAttribute(szName);
		if(szValue != null && szValue.length() > 0)
		{
			Class<?> eMemberType = f.getType(); 
			if(eMemberType == String.class) 
			{
				// A positive maxValue truncates strings and adds "...". For example, nMax 3 turns
				// "abcdef" into "abc...".
				int nMax = column.maxValue();
				if(nMax > 0)
				{
					if(szValue.length() > nMax)
					{
						szValue = szValue.substring(0, nMax) + "...";
					}
					f.set(pThis, szValue);
				}
				else f.set(pThis, szValue);
			}
			else if(eMemberType == Integer.class || eMemberType == Integer.TYPE) 
			{
				if(szValue.length() > 0) 
				{
					int nMax = column.maxValue();
					if(nMax > 0)
					{
						// The cap only limits from above. With nMax 100, "250" is stored as 100
						// and "-5" stays -5. A maxValue of 0 or less disables the cap.
						int v = Integer.parseInt(szValue);
						if(v > nMax) v = nMax;
						f.set(pThis, v);
					}
					else f.set(pThis, Integer.parseInt(szValue));
				}
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else if(eMemberType == Long.class || eMemberType == Long.TYPE) 
			{
				if(szValue.length() > 0) 
				{
					int nMax = column.maxValue();
					if(nMax > 0)
					{
						long v = Long.parseLong(szValue);
						if(v > nMax) v = nMax;
						f.set(pThis, v);
					}
					else f.set(pThis, Long.parseLong(szValue));
				}
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else if(eMemberType == Float.class || eMemberType == Float.TYPE) 
			{
				if(szValue.length() > 0) 
				{
					int nMax = column.maxValue();
					if(nMax > 0)
					{
						float v = Float.parseFloat(szValue);
						if(v > nMax) v = nMax;
						f.set(pThis, v);
					}
					else f.set(pThis, Float.parseFloat(szValue));
				}
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else if(eMemberType == Double.class || eMemberType == Double.TYPE) 
			{
				if(szValue.length() > 0) 
				{
					int nMax = column.maxValue();
					if(nMax > 0)
					{
						double v = Double.parseDouble(szValue);
						if(v > nMax) v = nMax;
						f.set(pThis, v);
					}
					else f.set(pThis, Double.parseDouble(szValue));
				}
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else if(eMemberType == Short.class    || eMemberType == Short.TYPE) 
			{
				if(szValue.length() > 0) 
				{
					int nMax = column.maxValue();
					if(nMax > 0)
					{
						short v = Short.parseShort(szValue);
						if(v > nMax) v = (short)nMax;
						f.set(pThis, v);
					}
					else f.set(pThis, Short.parseShort(szValue));
				}
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else if(eMemberType == Enum.class || Enum.class.isAssignableFrom(eMemberType) ) 
			{
				if(szValue.length() > 0) 
				{
					Class t = (Class)eMemberType;
					// The text must match an enum constant name exactly.
					f.set(pThis, Enum.valueOf(t, szValue));
				}
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else if(eMemberType == ByteString.class)
			{
				if(szValue.length() > 0) f.set(pThis, ByteString.copyFromUtf8(szValue));
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else if(eMemberType == Object.class || eMemberType == Number.class)
			{
				try
				{
					// "3.5" is stored as a Double and "42" as an Integer. Text such as "abc"
					// reaches the catch.
					if(szValue.indexOf('.') != -1)
					{
						double d = Double.parseDouble(szValue);
						f.set(pThis, d);
					}
					else
					{
						int v = Integer.parseInt(szValue);
						f.set(pThis, v);
					}
				}
				catch(NumberFormatException e)
				{
					// Text that is not numeric is stored as the raw String in an Object field; a
					// Number field cannot hold it and is left as it was.
					if(eMemberType == Object.class) f.set(pThis, szValue);
					else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
				}
			}
			else if(eMemberType == Boolean.class || eMemberType == Boolean.TYPE)
			{
				// After lowercasing, only "true" gives true, so "TRUE" is true and "yes" is false.
				if(szValue.length() > 0) f.set(pThis, Boolean.parseBoolean(szValue.toLowerCase()));
				else logger.warn("The value of \"{}.{}\" is invalid in file {}!!!", szRootPath, szName, m_szFileName);
			}
			else 
			{
				logger.warn("The style ({}) of \"{}.{}\" is not supported in file {}!!!", eMemberType.getName(), szRootPath, szName, m_szFileName);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * getElementsByTagName searches all descendants in document order. The parent check keeps the
	 * first direct child and ignores deeper matches.
	 */
	private Element getFirstElemByName( Element root, 
			String szName)		
	{
		if(root == null) return null;
		NodeList re = root.getElementsByTagName(szName);
		if(re == null || re.getLength() == 0) return null;
		for(int i = 0; i < re.getLength(); i++)
		{
			Element elem = (Element)re.item(i);
			if(elem.getParentNode() == root) return elem;
		}
		return null;
	}
	private  Element getNextSibling(Element elem)
	{
		// Text, comment and other non-element nodes between elements are skipped.
		Node i = elem.getNextSibling();
		while (i != null) 
		{
			if (i.getNodeType() == Node.ELEMENT_NODE) 
				return (Element) i;
			i = i.getNextSibling();
		}
		return null;
	}

	/**
	 * Fills the fields declared on cModel and its superclasses up to CDictLoader or Object. It
	 * then calls the DictMothod methods declared on cModel alone, and finally returns the
	 * IDictNotify LoadDone result, or true.
	 */
	private boolean OnLoadDictFile(Class<?> cModel, 
			Object pThis, 
			String szRootPath, 
			Element curElem,
			Object cParent,
			boolean bFirst,
			boolean bOnlyStatic) throws Exception
	{
		if(curElem == null) return false;
		Class<?> clazz = cModel;

		while ((clazz != Object.class) && (clazz != CDictLoader.class))
		{
			Field[] declaredFields = clazz.getDeclaredFields();
			for (Field f : declaredFields)
			{
				// The per-field result is discarded, so one failing field does not stop the
				// others.
				onLoadOneDeclaredFields(f, pThis, szRootPath, curElem, cParent, bFirst, bOnlyStatic, cModel);
			}
			clazz = clazz.getSuperclass();
		}
		// Each DictMothod method is invoked with the element and the attribute text, which is ""
		// when the attribute is absent.
		{
			Method[] funcs = cModel.getDeclaredMethods();
			for(Method func: funcs)
			{
				DictMothod a = func.getAnnotation(DictMothod.class);
				if(a != null)
				{
					String szValue = curElem.getAttribute(a.value());
					if(szValue != null)
					{
						// The method is invoked with (Element, String) arguments, so annotated
						// methods must accept exactly those.
						func.invoke(pThis, curElem, szValue);
					}
				}
			}
		}
		if(IDictNotify.class.isAssignableFrom(cModel))
		{
			IDictNotify notifier = (IDictNotify)pThis;
			// LoadDone receives this loader and the parent object, and its result becomes the
			// return value.
			return notifier.LoadDone(curElem, this, cParent);
		}
		return true;
	}
	
	private boolean onLoadOneDeclaredFields(Field f, 
			Object pThis, 
			String szRootPath, 
			Element curElem,
			Object cParent,
			boolean bFirst,
			boolean bOnlyStatic, 
			Class<?> cRootClass) throws Exception
	{
		// read DictColumn annotation
		DictColumn column = f.getAnnotation(DictColumn.class);
		// Fields without DictColumn are never touched.
		if(column == null) return true;
			
		// Required so private fields can be read and written.
		f.setAccessible(true);
		
		boolean bStatic = false;
		int nModify = f.getModifiers();
		bStatic = ((nModify & Modifier.STATIC) != 0);
		boolean bSkipSameClass = bStatic;
		if(bOnlyStatic && !bStatic) return true;

		// On nested objects, a static field is skipped when the object's class matches the root
		// class, the field's type or its declaring class. Otherwise it is read with same-class
		// skipping on. On the top object, skipping is off.
		if(!bFirst && (bStatic))
		{
		 	if(cRootClass == pThis.getClass()) return true;
			if( f.getType() == pThis.getClass() ) return true;
			if( f.getDeclaringClass() == pThis.getClass() ) return true;
		}
		else bSkipSameClass = false;
		
		Class<?> eMemberType = f.getType();

		
		Element elem;
		String szElemName = null;
		String szCurPath = szRootPath;
		// The element name comes from the field's DictParentNode, else from DictColumn.value.
		DictParentNode rootSet = f.getAnnotation(DictParentNode.class);
		if(rootSet != null) szElemName = rootSet.value();
		else szElemName = column.value();
		// With the current node already named szElemName, no descent happens.
		if(!szElemName.equals(curElem.getNodeName()))
		{
			elem = this.getFirstElemByName(curElem, szElemName);
			if(elem == null)
			{
				if(getDebugInfoLevel() > 1) logger.warn("There are miss \"{}.{}\" in file({})!!! code: class {} value({} {})"
						, szRootPath
						, szElemName
						, m_szFileName
						, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
				// With CheckExist false, a missing element makes the field read from curElem
				// itself, so attributes on the parent fill it.
				if(!column.CheckExist()) elem = curElem;
				else if(curElem == null || curElem.getTagName() != szElemName) return true;
				else elem = curElem;
			}
			szCurPath = szRootPath + "."+elem.getNodeName();
		}
		else elem = curElem;
		
		// Collections are matched by exact class, so other List or Map implementations do not take
		// these branches.
		if(eMemberType == ArrayList.class || eMemberType == List.class)
		{
			if(!ProcessArrayListSetting(pThis, elem, f, szCurPath, bSkipSameClass))
				if(getDebugInfoLevel() > 0)
					logger.warn("The list \"{}\" of the {} is load failed in file({})!!! code: class {} value({} {})"
					, szElemName , szCurPath, m_szFileName, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
		}
		else if(eMemberType == HashMap.class)
		{
			if(!ProcessHashmapSetting(pThis, elem, f, szCurPath,  bSkipSameClass))
			{
				if(getDebugInfoLevel() > 0)
					logger.warn("The hashmap \"{}\" of the {} is load failed in file({})!!! code:class {} value({} {})"
						, szElemName
						, szCurPath
						,  m_szFileName
						, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
			}
		}
		else if (this.isBaseType(eMemberType))
		{
			if(!this.SetValue(pThis, elem, f, column, szCurPath))
			{
				if(getDebugInfoLevel() > 0)
					logger.warn("The enum \"{}\" of the {} is load failed in file({})!!! code:class {} value({} {})"
						, szElemName
						, szCurPath
						,  m_szFileName
						, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
			}
		}
		else if(eMemberType == Point.class) 
		{
			if(!this.SetPoint(pThis, elem, f, szCurPath))
			{
				if(getDebugInfoLevel() > 0)
					logger.warn("The point \"{}\" of the {} is load failed in file({})!!! code:class {} value({} {})"
					, szElemName
					, szCurPath
					,  m_szFileName
					, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
			}
		}
		else if(IDictLoader.class.isAssignableFrom(eMemberType))
		{
			// An existing IDictLoader instance is reused. Otherwise one is built with the
			// no-argument constructor and stored before OnLoad.
			IDictLoader loader = (IDictLoader)f.get(pThis);
			if(loader == null) 
			{
				loader = (IDictLoader)eMemberType.newInstance();
				f.set(pThis, loader);
			}
			if(!loader.OnLoad(elem)) 
			{
				if(getDebugInfoLevel() > 0)
				{
					String s = column.name();
					if(s == null || s.length() == 0) s  = f.getName();
					logger.warn("The IDictLoader \"{}\" of the {}.{} is load failed in file({})!!! code:class {} value({} {})"
						, szElemName
						, szCurPath
						, s
						, m_szFileName
						, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
				}
			}
		}
		else
		{
			String szTypeName = eMemberType.getTypeName();
			// Array fields are recognised by "[]" in their type name.
			if(szTypeName.indexOf("[]") != -1)
			{
				if(!ProcessArraySetting(pThis, elem, f, szCurPath,  bSkipSameClass))
				{
					if(getDebugInfoLevel() > 0)
						logger.warn("The array \"{}\" of the {} is load failed in file({})!!! code:class {} value({} {})"
								, szElemName
								, szCurPath
								,  m_szFileName
								, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
				}
			}
			else
			{
				if(bSkipSameClass)
				{
					// Under same-class skipping, a field whose type is the owner's own class is
					// left unread.
					if(f.getType() == pThis.getClass()) return true;
				}
				// An existing object is filled in place. Only a null field gets a new instance.
				Object cThis = f.get(pThis);
				if(cThis == null)
				{
					String szClass = eMemberType.getName();
					int pos = szClass.indexOf('$');
					if(pos != -1 && !Modifier.isStatic(eMemberType.getModifiers()))
					{
						String szOutClass = szClass.substring(0, pos);
						Class<?> cOutClass = Class.forName(szOutClass);
						if (eMemberType.getDeclaredConstructors()==null)
						{
							logger.warn("There class ({},path:{}) must have one Constructors!!!" , szClass, szRootPath);
							return false;				
						}
						@SuppressWarnings("unchecked")
						Constructor<Object> ctor = (Constructor<Object>) 
											eMemberType.getDeclaredConstructors()[0];
		                ctor.setAccessible(true);
		                // The enclosing instance is the field's owner when it is of the outer class,
		                // else the parent object, else a new outer instance.
		                if(cOutClass.isInstance(pThis)) cThis = ctor.newInstance(new Object[] {pThis});
		                else if(cOutClass.isInstance(cParent)) cThis = ctor.newInstance(new Object[] {cParent});
		                else cThis = ctor.newInstance(new Object[] {cOutClass.newInstance()});
					}
					else cThis = eMemberType.newInstance();
					
					f.set(pThis, cThis);
				}
				// The recursion uses bFirst false, so the nested object's static fields follow the
				// skip rules. The parent passed down is this object's own parent, not pThis.
				if(!OnLoadDictFile(eMemberType, cThis , szCurPath, elem, cParent, false, false))
				{
					if(getDebugInfoLevel() > 0)
						logger.warn("The \"{}\" of the {} is load failed in file({})!!! class {} value({} {})" 
								, szElemName
								, szCurPath
								, m_szFileName
								, pThis.getClass().getSimpleName(), f.getType().getSimpleName(), f.getName());
				}
			}
		}
		// Field-level failures are logged rather than returned. Only the constructor check above
		// returns false.
		return true;
	}
}
