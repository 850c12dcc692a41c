// Stand-in for the DynamoDB mapper library (not served) and its server: items live in memory.
// Each table is a map from hash key to the item's attributes, shared by every mapper of the process.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamoDBMapper
{
	private static final Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<String, Map<Object, Map<String, Object>>>();

	/**
	 * The client is ignored. The library's mapper sends each call to the DynamoDB service, but
	 * this stub keeps every item in the static tables map of the running process.
	 */
	public DynamoDBMapper(AmazonDynamoDBClient client)
	{
	}

	public void save(Object item)
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		for (Method getter : mappedGetters(item.getClass()))
			attributes.put(attributeName(getter), copy(invoke(getter, item)));
		synchronized (tables)
		{
			table(item.getClass()).put(hashKey(item), attributes);
		}
	}

	public void delete(Object item)
	{
		synchronized (tables)
		{
			table(item.getClass()).remove(hashKey(item));
		}
	}

	/**
	 * Only one "attribute = :value" filter with a string value is understood. Results come back as
	 * a fully loaded list, whereas the library accepts full filter expressions and returns a
	 * lazily paged PaginatedScanList.
	 */
	public <T> List<T> scan(Class<T> cls, DynamoDBScanExpression expression)
	{
		String attribute = null;
		String wanted = null;
		if (expression.filterExpression != null)
		{
			String[] parts = expression.filterExpression.split("=");
			attribute = parts[0].trim();
			wanted = expression.expressionAttributeValues.get(parts[1].trim()).getS();
		}
		List<T> result = new ArrayList<T>();
		synchronized (tables)
		{
			for (Map<String, Object> attributes : table(cls).values())
			{
				if (attribute != null && !wanted.equals(String.valueOf(attributes.get(attribute)))) continue;
				result.add(load(cls, attributes));
			}
		}
		return result;
	}

	private static <T> T load(Class<T> cls, Map<String, Object> attributes)
	{
		try
		{
			T item = cls.newInstance();
			for (Method getter : mappedGetters(cls))
			{
				String property = getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3);
				cls.getMethod("set" + property, getter.getReturnType()).invoke(item, copy(attributes.get(attributeName(getter))));
			}
			return item;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Map<Object, Map<String, Object>> table(Class<?> cls)
	{
		String name = cls.getAnnotation(DynamoDBTable.class).tableName();
		Map<Object, Map<String, Object>> table = tables.get(name);
		if (table == null)
		{
			table = new LinkedHashMap<Object, Map<String, Object>>();
			tables.put(name, table);
		}
		return table;
	}

	private static List<Method> mappedGetters(Class<?> cls)
	{
		List<Method> getters = new ArrayList<Method>();
		for (Method m : cls.getMethods())
			if (m.isAnnotationPresent(DynamoDBHashKey.class) || m.isAnnotationPresent(DynamoDBAttribute.class))
				getters.add(m);
		return getters;
	}

	private static String attributeName(Method getter)
	{
		DynamoDBHashKey key = getter.getAnnotation(DynamoDBHashKey.class);
		return key != null ? key.attributeName() : getter.getAnnotation(DynamoDBAttribute.class).attributeName();
	}

	private static Object hashKey(Object item)
	{
		for (Method getter : mappedGetters(item.getClass()))
			if (getter.isAnnotationPresent(DynamoDBHashKey.class)) return invoke(getter, item);
		throw new IllegalArgumentException("no hash key on " + item.getClass());
	}

	private static Object invoke(Method getter, Object item)
	{
		try
		{
			return getter.invoke(item);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Object copy(Object value)
	{
		return value instanceof byte[] ? Arrays.copyOf((byte[]) value, ((byte[]) value).length) : value;
	}
}
