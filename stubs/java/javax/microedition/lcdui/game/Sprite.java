package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STAND-IN for MicroEmulator 2.0.4's Sprite, whose pixel-level collidesWith reads frame f
 * of a strip from column f % rows, row f / rows: for the game's horizontal strips of car
 * frames it asks for pixels outside the image and throws, and the game loop ends.
 * Not part of the game: compiled with the tests, it stands before MicroEmulator's jar on
 * the classpath of the tests and of the start command. Written from MIDP 2.0's rules, with
 * only what the game calls: frames numbered left to right, then top to bottom.
 */
public class Sprite extends Layer
{
    private Image image;
    private int columns;
    private int frame;

    public Sprite( Image image, int frameWidth, int frameHeight )
    {
        super( 0, 0, frameWidth, frameHeight, true );
        setImage( image, frameWidth, frameHeight );
    }

    public void setImage( Image image, int frameWidth, int frameHeight )
    {
        this.image = image;
        columns = image.getWidth() / frameWidth;
        setSize( frameWidth, frameHeight );
    }

    public void setFrame( int index )
    {
        frame = index;
    }

    private int frameX()
    {
        return frame % columns * getWidth();
    }

    private int frameY()
    {
        return frame / columns * getHeight();
    }

    public final void paint( Graphics g )
    {
        g.drawRegion( image, frameX(), frameY(), getWidth(), getHeight(), 0, getX(), getY(), Graphics.TOP | Graphics.LEFT );
    }

    /** The two frames' boxes overlap and, with pixelLevel, some pixel there is opaque in both. */
    public final boolean collidesWith( Sprite s, boolean pixelLevel )
    {
        int left = Math.max( getX(), s.getX() );
        int top = Math.max( getY(), s.getY() );
        int width = Math.min( getX() + getWidth(), s.getX() + s.getWidth() ) - left;
        int height = Math.min( getY() + getHeight(), s.getY() + s.getHeight() ) - top;
        if ( width <= 0 || height <= 0 )
            return false;
        if ( !pixelLevel )
            return true;
        int[] mine = pixels( left, top, width, height );
        int[] theirs = s.pixels( left, top, width, height );
        for ( int i = 0; i < mine.length; i++ )
            if ( ( mine[ i ] >>> 24 ) != 0 && ( theirs[ i ] >>> 24 ) != 0 )
                return true;
        return false;
    }

    /** The frame's pixels under the given area of the screen. */
    private int[] pixels( int left, int top, int width, int height )
    {
        int[] argb = new int[ width * height ];
        image.getRGB( argb, 0, width, frameX() + left - getX(), frameY() + top - getY(), width, height );
        return argb;
    }
}
