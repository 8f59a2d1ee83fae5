/*
 * Holds a compression level for compressing filters; Bundle stores it and its fluent level setter
 * returns the concrete type through me().
 */
package org.obberen.trans.comp;

public
interface CompConf extends TransformConf
{
    int level();

    public abstract static
    class Bundle<T extends CompConf>
	extends TransformConf.Bundle<T> implements CompConf
    {
	protected int level;

	public Bundle(int compLevel)
	{
	    this.level = compLevel;
	}

	public Bundle(CompConf other)
	{
	    super(other);

	    this.level = other.level();
	}

	public T level(int n)
	{
	    this.level = n;
	    return me();
	}

	public int level()
	{
	    return this.level;
	}
    }
}
