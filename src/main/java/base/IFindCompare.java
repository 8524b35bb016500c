package base;

/**
 * Ordering callback comparing a search condition with a stored element.
 */
public interface IFindCompare {
	/**
	 * 比较函数
	 * @param conditon 条件
	 * @param compare 容器内部数据
	 * @return 0，-1，1
	 */
	public int call(Object conditon, Object compare);

}
