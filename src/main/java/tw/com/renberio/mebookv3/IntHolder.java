/*
 * Mutable holder for three package-visible int values.
 */
package tw.com.renberio.mebookv3;

public class IntHolder
{
    int firstValue;
    int secondValue;
	int thirdValue;
};
