/*
 * Holds one map object's pixel position and sprite frame index.
 */
package valvafen;

final class TrackMarker
{
	int posX, posY;
	byte frame;
}//class
