/*
 * Converts objects and protobuf messages to and from nested string-keyed maps and lists, driven by
 * the fields declared in each message descriptor. SerialProtobufObj and SerialProtoBufListData
 * recurse through message fields, creating maps and lists only through the caller's factory
 * interfaces. DeserializeProtobufObj walks a builder's descriptor, looks each field name up in a
 * map and sets the converted value. Both directions use isPrimitive to pick scalar types and
 * getPrimitive to turn text into a field's Java type; SerialObjData is a separate,
 * reflection-based path that flattens a plain object's fields into one map.
 */
package base;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CProtobufSerialize {
	protected static final Logger logger = LoggerFactory.getLogger(CProtobufSerialize.class);
	
	/**
	 * Lets callers choose the Map implementation the serializer builds; IProtobufNewListObj does
	 * the same for lists.
	 */
	public interface IProtobufNewHashObj {
		Map<String, Object> newInstance();
	}
	
	public interface IProtobufNewListObj {
		List<Object> newInstance();
	}
	
	/**
	 * @param out map 输出
	 * @param cData  
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * SerialObjData() 把Object中的非静态成员序列化到   Map<String, Object> out 中
	 */
	public static void SerialObjData(Map<String, Object> out, Object cData) throws IllegalArgumentException,
	IllegalAccessException {
		Object cThisValue;
		
		// getDeclaredFields reads only fields declared by the object's own class, not inherited
		// ones.
		Class<?> model = cData.getClass();

		// 如果基本类型,则直接返回
		if (model.isPrimitive()) {
			out.put(model.getSimpleName(), getPrimitive(model, cData));
			return;
		}
		Field[] fields = model.getDeclaredFields();

		int n = fields.length;
		for (int i = 0; i < n; i++) {
			Field f = fields[i];

			int nModifies = f.getModifiers();

			// Static fields are skipped; private fields are made accessible first.
			if (!f.isEnumConstant() && !Modifier.isStatic(nModifies)) {
				f.setAccessible(true);
				cThisValue = f.get(cData);
				
				// primitives, boxed values, strings and nulls are values of their own
				if (f.getType().isPrimitive() || cThisValue == null || cThisValue instanceof Number
						|| cThisValue instanceof String || cThisValue instanceof Boolean || cThisValue instanceof Character) {
					out.put(f.getName(), getPrimitive(f.getType(), cThisValue));
				} else {
					// Nested objects are flattened into the same map, so a field name repeated at
					// different levels overwrites the earlier value.
					SerialObjData(out, cThisValue);
				}
			}
		}
	}
	
	/**
	 * True for scalar and enum types, whose values getPrimitive can pass through or parse from
	 * text; strings, bytes, groups and messages need their own handling.
	 */
	private static boolean isPrimitive( Descriptors.FieldDescriptor.Type eType )
	{
		switch(eType)
		{
		case GROUP:	
		case MESSAGE:	
		case BYTES:
		case STRING:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parses a String into the Java type of the field type: "42" gives Integer 42 for INT32 and
	 * Long 42 for UINT64, and any non-String input comes back unchanged. Malformed numbers throw
	 * NumberFormatException from the parse call, while BOOL text other than "true" in any case
	 * gives false.
	 */
	private static Object getPrimitive( Descriptors.FieldDescriptor.Type eType, Object src )
	{
		switch(eType)
		{ 
		case BOOL: if (src instanceof String )
						return Boolean.parseBoolean((String)src);
					return src;
		case SFIXED32:
		case UINT32:
		case FIXED32:
		case SINT32:
		// ENUM is parsed to Integer here; DeserializeProtobufObj turns it into the field's
		// EnumValueDescriptor, which setField expects.
		case ENUM: 
		case INT32: 			
					if (src instanceof String )
							return Integer.parseInt((String)src);
						return src;
		case SINT64:
		case SFIXED64:
		case FIXED64:
		case INT64: 
		case UINT64: 
				if (src instanceof String )
					return Long.parseLong((String)src);
				return src;
				
		case FLOAT:	
				if (src instanceof String )
					return Float.parseFloat((String)src);
				return src;
				
		case DOUBLE: 
				if (src instanceof String )
					return Double.parseDouble((String)src);
				return src;
		
		case STRING: 
		case BYTES: 
				if (src instanceof String )
					return src;
				return src.toString();
		}
		
		return src;
	}
	
	/**
	 * The Class argument is not used; the value passes through as is.
	 */
	private static Object getPrimitive(Class<?> model, Object v) {
		return v;
	}
	
	/**
	 * Names of every declared field of the message type, in descriptor order, whether set or not.
	 */
	public static Collection<String> getProtobufKey( Descriptors.Descriptor cMsgType  )
	{
		List<String> o = new ArrayList<String>();
		
		List<Descriptors.FieldDescriptor> allFields = cMsgType.getFields();

		int n = allFields.size();
		
		for( int i = 0; i < n; ++i )
		{
			Descriptors.FieldDescriptor desc = allFields.get(i);
			
			o.add( desc.getName() );
		}
		return o;
	}
	
	/**
	 * @param out map, key 是消息中成员的名称，值即是成员itme.
	 * @param cData 输入参数
	 * @param hNewHashInstance map 工厂函数
	 * @param hNewListInstance  List 工厂函数
	 * @param bIncludeRoot 是否以消息名为根节点
	 * SerialProtobufObj() 将 MessageOrBuilder cData 序列化到 map 中, 这里的key 是pb 中的定义的成员名称
	 */
	public static void SerialProtobufObj(Map<String, Object> out, MessageOrBuilder cData,  
				IProtobufNewHashObj hNewHashInstance, IProtobufNewListObj hNewListInstance,  
				boolean bIncludeRoot )   {
		Descriptors.Descriptor cMsgType = cData.getDescriptorForType();
		
		Map<String, Object> o;
		// With bIncludeRoot, a message named Req with field id 5 adds {"Req": {"id": 5}} to out;
		// without it, id goes straight into out.
		if( bIncludeRoot ) {
			o = hNewHashInstance.newInstance();
			out.put( cMsgType.getName(), o );
		}
		else {
			o = out;
		}
		
		List<Descriptors.FieldDescriptor> allFields = cMsgType.getFields();

		int n = allFields.size();
		for( int i = 0; i < n; ++i ) {
			Descriptors.FieldDescriptor desc = allFields.get(i); // 取消息的成员描述
			
			Descriptors.FieldDescriptor.Type eType = desc.getType(); //取得 消息的成员类型
			
			boolean bExist;
			
			// Repeated fields count as present only with at least one element, and singular ones
			// through hasField, so absent fields leave no key.
			if (desc.isRepeated()) // 判断成员是否有效
				bExist = cData.getRepeatedFieldCount(desc)>0;
			else
				bExist = cData.hasField(desc);
						
			if( !bExist )
					continue;
			
			Object v = cData.getField(desc);
					
			// Bytes are stored as UTF-8 decoded text, one string per element for a repeated field.
			if( eType == Descriptors.FieldDescriptor.Type.BYTES ) {
				if (desc.isRepeated()) {
					List<Object> cValue = hNewListInstance.newInstance();
					for (Object b : (List<?>)v)
						cValue.add( ((ByteString)b).toStringUtf8() );
					o.put( desc.getName(), cValue );
				}
				else
				o.put( desc.getName(),  ((ByteString)v).toStringUtf8() );
			}else if( eType == Descriptors.FieldDescriptor.Type.STRING ) {
				o.put( desc.getName(), v ); // a String, or a list of them for a repeated field
			}
			else if( eType == Descriptors.FieldDescriptor.Type.MESSAGE ) {
				if (desc.isRepeated())
				{
					List<Object> cValue = hNewListInstance.newInstance();
					
					// SerialProtoBufListData passes bIncludeRoot true, so each element of a
					// repeated field of type Item is wrapped as {"Item": {...}};
					// DeserializeProtobufObj unwraps that name again.
					SerialProtoBufListData( cValue, (List<MessageOrBuilder>)v, hNewHashInstance, hNewListInstance);
					
					o.put( desc.getName(), cValue ); // 递归，序列化消息
				}
				else {
					Map<String, Object> cValue = hNewHashInstance.newInstance();
					
					// A single nested message is written without its own root key.
					SerialProtobufObj( cValue, (MessageOrBuilder)v, hNewHashInstance, hNewListInstance, false );
					
					o.put( desc.getName(), cValue ); // 递归，序列化消息
				}
			}
			else if( isPrimitive(eType) )
				o.put( desc.getName(), getPrimitive( eType, v ) ); // 序列化原子类型
			else
				logger.warn( "The member(type:{}) of message({}) is not support!", desc.getName(), cMsgType.getName() );
		}
	}
		
	public static void SerialProtoBufListData(List<Object> out, List<MessageOrBuilder> cDataList,  
			IProtobufNewHashObj hNewInstance, IProtobufNewListObj hNewListInstance)
	{
		int n = cDataList.size();
	    for( int i = 0; i < n; ++i ) {       
	    	Map<String, Object> obj = hNewInstance.newInstance();
	    	
	        MessageOrBuilder cData = cDataList.get(i);
	    	
	        SerialProtobufObj( obj, cData, hNewInstance, hNewListInstance, true  );
	        
	        out.add(obj);
	    }
	}
	
	/**
	 * @param out GeneratedMessage.Builder 输出
	 * @param src map 输入
	 * DeserializeProtobufObj() 将map格式的输入转换为 GeneratedMessage.Builder 输出
	 */
	public static void DeserializeProtobufObj(GeneratedMessage.Builder<?> out, Map<String, Object> src) {
		Descriptors.Descriptor cMsgType = out.getDescriptorForType();
		
		List<Descriptors.FieldDescriptor> allFields = cMsgType.getFields();

		int n = allFields.size();
	
		// A map keyed by the message type name, as written with bIncludeRoot, is unwrapped first;
		// otherwise field names are looked up directly in src.
		if( src.containsKey(cMsgType.getName()) )
			src = (Map<String, Object>)src.get(cMsgType.getName());
		
		for( int i = 0; i < n; ++i ) {
			Descriptors.FieldDescriptor desc = allFields.get(i);
			
			Descriptors.FieldDescriptor.Type eType = desc.getType();
			
			Object s = src.get( desc.getName() );
			
			// Missing keys and null values leave the builder field untouched.
			if( s == null )
					continue;  //不需要赋值
			
			if( eType == Descriptors.FieldDescriptor.Type.BYTES ) {
				if( s instanceof String )
					out.setField( desc, ByteString.copyFromUtf8((String)s) );
				else if( desc.isRepeated() && s instanceof List ) {
					// Each element must be a String and is stored as its UTF-8 bytes.
					for( Object b : (List<?>)s )
						out.addRepeatedField( desc, ByteString.copyFromUtf8((String)b) );
				}
				else
					logger.warn("the type({}) of the field is not ute8 string!", 
							s.getClass().getTypeName(), desc.getName() );  
			}
			else if( eType == Descriptors.FieldDescriptor.Type.STRING ) {
				// A list for a repeated string field goes to setField whole.
				if( s instanceof String || (desc.isRepeated() && s instanceof List) )
					out.setField( desc, s );
				else
					logger.warn("the type({}) of the field is not string!", 
							s.getClass().getTypeName(), desc.getName() ); 
			}			
			else if( eType == Descriptors.FieldDescriptor.Type.MESSAGE ) {
				if( desc.isRepeated() ) {
					// Each element must be a map, built through a fresh sub-builder and added; a
					// value that is not a list is skipped without a warning.
					if( s instanceof List ) {
						for( Map<String, Object> o : (List<Map<String, Object>>)s ) {
							// Cast because the recursive call takes a GeneratedMessage.Builder
							// while newBuilderForField returns a Message.Builder.
							Message.Builder cBuilder = out.newBuilderForField(desc);     
							
							//类型的检查与序列化在 DeserializeProtobufObj 函数中完成
							DeserializeProtobufObj( (GeneratedMessage.Builder<?>)cBuilder, o );
							out.addRepeatedField(desc, cBuilder.build());
						}
					}
				}
				else {
					if( s instanceof Map ) {
						Message.Builder cBuilder = out.newBuilderForField(desc);     
						
						//类型的检查与序列化在 DeserializeProtobufObj 函数中完成
						DeserializeProtobufObj( (GeneratedMessage.Builder<?>)cBuilder, (Map<String, Object>)s );
						out.setField(desc, cBuilder.build());
					}else
						logger.warn("the type({}) of the field is not Map!",
								s.getClass().getTypeName(), desc.getName()); 
				}
			}
			else if( eType == Descriptors.FieldDescriptor.Type.ENUM && !desc.isRepeated() && !(s instanceof Descriptors.EnumValueDescriptor) ) {
				// an enum value given by its name, or by its number as text or a number
				Descriptors.EnumValueDescriptor e = s instanceof String ? desc.getEnumType().findValueByName((String)s) : null;
				// A name is tried first, so "RED" matches by name; otherwise the value goes
				// through getPrimitive, so "2" or Integer 2 select the value numbered 2, and an
				// unknown name fails in Integer.parseInt.
				out.setField( desc, e != null ? e : desc.getEnumType().findValueByNumber(((Number)getPrimitive( eType, s )).intValue()) );
			}
			else if( isPrimitive(eType) )
				out.setField( desc, getPrimitive( eType, s ) ); // 序列化原子类型
			else
				logger.warn( "The member(type:{}) of message({}) is not support!", 
						desc.getName(), cMsgType.getName() ); 
		}
	}
}
