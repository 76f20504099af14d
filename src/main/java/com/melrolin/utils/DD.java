/*
 * Debug helpers that either show a short toast or write one debug log line under the tag MELROLIN.
 * Both do nothing unless SHOW is true, and the d overloads, which take one to eight arguments, all
 * pass straight into log.
 */
package com.melrolin.utils;

import android.content.Context;
import android.widget.Toast;

public class DD
{
	/**
	 * Private and never assigned in this class, so it keeps Java's default of false and toast and
	 * log return at once.
	 */
	private static boolean SHOW;
	private static String TAG = "MELROLIN";

	public static void toast(Context context, String text)
	{
		if (!SHOW) return;
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void d(Object obj1)
	{
		log(obj1);
	}

	public static void d(Object obj1, Object obj2)
	{
		log(obj1, obj2);
	}

	public static void d(Object obj1, Object obj2, Object obj3)
	{
		log(obj1, obj2, obj3);
	}

	public static void d(Object obj1, Object obj2, Object obj3, Object obj4)
	{
		log(obj1, obj2, obj3, obj4);
	}

	public static void d(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5)
	{
		log(obj1, obj2, obj3, obj4, obj5);
	}

	public static void d(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6)
	{
		log(obj1, obj2, obj3, obj4, obj5, obj6);
	}

	public static void d(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7)
	{
		log(obj1, obj2, obj3, obj4, obj5, obj6, obj7);
	}

	public static void d(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, Object obj8)
	{
		log(obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8);
	}

	private static void log(Object... objects)
	{
		if (!SHOW || objects.length < 1) return;
		StringBuilder str = new StringBuilder();
		str.append("--> ");
		for (int c = 0; c < objects.length; c++)
		{
			Object obj = objects[c];
			// A null argument is dropped along with its separator, so d("a", null, 3) logs "--> a
			// 3 " with a trailing space.
			if (obj == null) continue;
			str.append(obj.toString());
			str.append(' ');
		}
		android.util.Log.d(TAG, str.toString());
	}
}
