/*
 * Posts a call to a named public method that takes one String, running it on the activity's UI
 * thread or GL thread. The method is looked up by reflection only when the posted task runs. The
 * instance variants invoke it on the given object, and the static variants invoke it on the class
 * with a null receiver. When BelbeVo.theActivity is null, nothing is posted and the call is
 * dropped without notice.
 */
package com.belbevo.common;

import java.lang.reflect.Method;

// 线程辅助类
public class DYThreadHelper {
	// 在UI线程运行函数
	public static void runOnUIThread(final Object tInstance, final String strMethod, final String strParam) {
		if (BelbeVo.theActivity != null) {
			BelbeVo.theActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Any lookup or invocation failure, such as a wrong name, a non-public
						// method or a different parameter type, is printed and swallowed, so the
						// caller is never told.
						Method method = tInstance.getClass().getMethod(strMethod, new Class[]{String.class});
						method.invoke(tInstance, strParam);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void runStaticFunctionOnUIThread(final Class<?> clazz, final String strMethod, final String strParam) {
		if (BelbeVo.theActivity != null) {
			BelbeVo.theActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Method method = clazz.getMethod(strMethod, new Class[]{String.class});
						// Passing null as the receiver requires the named method to be static;
						// with an instance method, invoke throws NullPointerException, which the
						// catch below swallows.
						method.invoke(null, strParam);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	// 在GL线程运行函数
	public static void runOnGLThread(final Object tInstance, final String strMethod, final String strParam) {
		if (BelbeVo.theActivity != null) {
			BelbeVo.theActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					try {
						Method method = tInstance.getClass().getMethod(strMethod, new Class[]{String.class});
						method.invoke(tInstance, strParam);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void runStaticFunctionOnGLThread(final Class<?> clazz, final String strMethod, final String strParam) {
		if (BelbeVo.theActivity != null) {
			BelbeVo.theActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					try {
						Method method = clazz.getMethod(strMethod, new Class[]{String.class});
						method.invoke(null, strParam);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
