/*
 * Holds two ints with no behaviour; both start at zero.
 */
package valvafen;

final class Pair
{
	int first;
	int second;
}
