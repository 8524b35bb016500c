/*
 * Supplies new items of a CDoubleLink_Item subtype through allocNew.
 */
package base;

public interface IDoubleAlloc<T extends CDoubleLink_Item> {
	T allocNew();
}
