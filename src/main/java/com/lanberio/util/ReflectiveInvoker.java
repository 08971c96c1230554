package com.lanberio.util;

import com.tm.monitoring.CoreMediator;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;

public class ReflectiveInvoker
{
	private Object target;
	private Class targetClass;
	private final String tag = "RO.Reflection.Test";
	private HashSet<String> missingMethods = null;

	public ReflectiveInvoker(Object object, Class class_)
	{
		this.target = object;
		this.targetClass = class_;
		missingMethods = new HashSet<String>();
	}
	public Object getTarget()
	{
		return target;
	}

	public Method findMethod(String methodName, Class[] paramTypes)
	{
		if (missingMethods == null) return null;
		if (missingMethods.contains(methodName))
		{
			Logger.verbose(tag, "HashSet for NoSuchMethodException contains method name: " + methodName);
			// list the methods known to be unavailable
			Iterator<String> i = missingMethods.iterator();
			while (i.hasNext())
			{
				Logger.verbose(tag, "HashSet for NoSuchMethodException element: " + i.next());
			}
			return null;
		}
		else
		{
			try
			{
				Method method = targetClass.getDeclaredMethod(methodName, paramTypes);
				Logger.verbose(tag, "method >>" + methodName + "<< available");
				return method;
			}
			catch (NoSuchMethodException nsme)
			{
				missingMethods.add(methodName);
				Logger.verbose(tag, "getMethod() failed with method name: " + methodName);
				Logger.verbose(tag, nsme.toString());
			}
		}
		return null;
	}

	public Object invokeMethod(String methodName, Object receiver)
	{
		final Class[] params = new Class[] {};
		return invokeMethodWithTypes(methodName, params, receiver);
	}
	public Object invokeMethodWithTypes(String methodName, Class[] params, Object receiver)
	{
		Object ret;
		try
		{
			Method m = findMethod(methodName, params);
			m.setAccessible(true);
			ret = m.invoke(receiver);
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
			ret = new Object();
		}
		return ret;
	}

}
