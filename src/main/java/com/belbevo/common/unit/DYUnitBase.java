package com.belbevo.common.unit;

/**
 * DYUnitBase
 * 组件基类
 */
public abstract class DYUnitBase
{
	/* ======================== 函数定义 ======================== */
	protected DYUnitBase()
	{
	}

	/**
	 * 设置所有者
	 *
	 * @param target
	 *            所有者
	 */
	public void		setTarget(DYUnit.Target target)
	{
		// DYUnit.addUnit sets this before onLoad, so onLoad may rely on getTarget.
		mTarget = target;
	}

	/**
	 * 获取所有者
	 *
	 * @return 返回组件所有者
	 */
	public DYUnit.Target	getTarget()
	{
		return mTarget;
	}

    /**
     * 虚函数: 组件被加载
     */
    public abstract void onLoad();

    /**
     * 虚函数: 组件被销毁
     */
    public abstract void onDestroy();

    /* ======================== 成员变量 ======================== */
    // 所有者
    private DYUnit.Target	mTarget	= null;
}
