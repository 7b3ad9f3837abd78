/*
 * A component that caches its owner's views by ID and asks the owner's findView only on a cache
 * miss.
 */
package com.belbevo.common.unit;

import android.util.SparseArray;
import android.view.View;

/**
 * DYWidgetUnit
 * 控件组件对象
 */
public class DYWidgetUnit extends DYUnitBase
{
	/* ======================== 函数定义 ======================== */
	@Override
	public void onLoad()
	{

	}

	@Override
	public void onDestroy()
	{

	}

	/**
	 * 获取控件对象
	 *
	 * @param id
	 *            控件ID
	 * @return 返回控件对象
	 */
	public View getView(int id)
	{
		View view = mViews.get(id);
		// A null from findView is stored too, and get still returns null for it, so the lookup
		// repeats on each later call.
		if ( view == null )
		{
			// The target comes from DYUnit.addUnit; a unit created without it throws
			// NullPointerException here.
			DYUnit.Target target = getTarget();
			view = target.findView(id);
			mViews.put(id, view);
		}
		return view;
	}

	/* ======================== 成员变量 ======================== */
	// 控件列表
	protected SparseArray<View> mViews = new SparseArray<View>();
}
