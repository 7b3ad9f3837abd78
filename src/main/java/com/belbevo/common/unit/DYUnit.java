/*
 * Keeps a global registry of components attached to owner objects. Each owner maps to a table of
 * DYUnitBase instances keyed by component class name, so an owner holds at most one component per
 * class. addUnit builds, attaches and loads a component, and getUnit looks it up. removeUnit and
 * removeAllUnits call onDestroy before dropping entries. Owners stay reachable from the static map
 * until removeAllUnits runs for them.
 */
package com.belbevo.common.unit;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * DYUnit
 * 组件对象
 */
public class DYUnit {
	/* ======================== 函数定义 ======================== */
	/**
	 * 添加一个组件
	 *
	 * @param target
	 *            拥有此组件的对象实例
	 * @param cls
	 *            此组件的类描述
	 */
	public static <T> T addUnit(Target target, Class<T> cls) {
		// The owner's table is created before instantiation, so a failed newInstance still leaves
		// an empty table registered and the method returns null.
		HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
		if ( targetUnits == null ) {
			targetUnits = new HashMap<String, DYUnitBase>();
			mTargets.put(target, targetUnits);
		}

		T unitRet = null;
		try {
			// Needs an accessible no-argument constructor; a class that is not a DYUnitBase
			// subclass fails this cast with a ClassCastException, which is not caught here.
			DYUnitBase unit = (DYUnitBase) (cls.newInstance());
			// The target is set before onLoad so that onLoad can already use getTarget.
			unit.setTarget(target);
			unit.onLoad();
			// An existing component of the same class is replaced in the table by this put.
			targetUnits.put(cls.getName(), unit);
			unitRet = (T) unit;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return unitRet;
	}

	/**
	 * 获取一个既有组件
	 *
	 * @param target
	 *            拥有此组件的对象实例
	 * @param cls
	 *            此组件的类描述
	 */
	public static <T> T getUnit(Target target, Class<T> cls) {
		HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
		if ( targetUnits == null ) {
			return null;
		} else {
			// Unchecked cast; returns null when the owner has no table or the table has no entry
			// for this class name.
			return (T) (targetUnits.get(cls.getName()));
		}
	}

	/**
	 * 删除一个组件
	 *
	 * @param target
	 *            拥有此组件的对象实例
	 * @param cls
	 *            此组件的类描述
	 */
	public static <T> void removeUnit(Target target, Class<T> cls) {
		HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
		if ( targetUnits != null ) {
			DYUnitBase unit = targetUnits.get(cls.getName());
			if ( unit != null) {
				unit.onDestroy();
				targetUnits.remove(cls.getName());
			}
		}
	}

	/**
	 * 删除所有组件
	 *
	 * @param target
	 *            拥有此组件的对象实例
	 */
	public static void removeAllUnits(Target target) {
		HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
		if ( targetUnits != null ) {
			for (Map.Entry<String, DYUnitBase> entry : targetUnits.entrySet()) {
				DYUnitBase unit = entry.getValue();
				// Every component is destroyed before the table is cleared and the owner removed,
				// so later getUnit calls for this owner return null.
				unit.onDestroy();
			}
			targetUnits.clear();
			mTargets.remove(target);
		}
	}

	/* ======================== 内置定义 ======================== */
	/**
	 * 组件拥有者
	 */
	public interface Target {
		View findView(int id);
	}

	/* ======================== 成员变量 ======================== */
	// 载入的所有对象
	protected static HashMap<Object, HashMap<String, DYUnitBase> > mTargets = new HashMap<Object, HashMap<String, DYUnitBase> >();
}
