package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for a sound device, for machines that have none (no mixer at all).
 * Not part of the game: it sits on the classpath of the tests and of the start command.
 * Its one mixer hands out a SourceDataLine that takes the audio and drops it at the
 * pace of its format, so Java's MIDI synthesizer (and with it MMAPI's Player) can run.
 * Only what Java Sound calls does real work; the rest answers plainly.
 */
public final class SilentMixerProvider extends MixerProvider
{
    static final Mixer.Info INFO = new Mixer.Info( "Silent", "ValvaFen stubs", "Descarta o audio", "1.0" ) {};
    static final Line.Info LINE = new Line.Info( SourceDataLine.class );

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer( Mixer.Info info )
    {
        if ( info != INFO )
            throw new IllegalArgumentException( "no mixer " + info );
        return new SilentMixer();
    }

    /** The mixer: it has source lines only, as many as asked for. */
    static final class SilentMixer extends Silent implements Mixer
    {
        SilentMixer() { super( new Line.Info( Mixer.class ) ); }
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo( Line.Info info ) { return isLineSupported( info ) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo( Line.Info info ) { return getTargetLineInfo(); }
        public boolean isLineSupported( Line.Info info ) { return LINE.matches( info ); }
        public int getMaxLines( Line.Info info ) { return isLineSupported( info ) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize( Line[] lines, boolean maintainSync ) { throw new IllegalArgumentException(); }
        public void unsynchronize( Line[] lines ) {}
        public boolean isSynchronizationSupported( Line[] lines, boolean maintainSync ) { return false; }

        public Line getLine( Line.Info info )
        {
            if ( !isLineSupported( info ) )
                throw new IllegalArgumentException( "not supported: " + info );
            return new SilentLine();
        }
    }

    /** The line: write() returns after the time its bytes would take to play. */
    static final class SilentLine extends Silent implements SourceDataLine
    {
        AudioFormat format = new AudioFormat( 44100f, 16, 2, true, false );
        int bufferSize;
        boolean running;
        long frames;

        SilentLine() { super( LINE ); }

        public void open( AudioFormat f, int size )
        {
            format = f;
            bufferSize = size > 0 ? size : f.getFrameSize() * (int) f.getFrameRate() / 2;
            open = true;
        }
        public void open( AudioFormat f ) { open( f, AudioSystem.NOT_SPECIFIED ); }
        public void open() { open( format ); }

        public int write( byte[] b, int off, int len )
        {
            len -= len % format.getFrameSize();
            frames += len / format.getFrameSize();
            try
            {
                Thread.sleep( (long) ( len / format.getFrameSize() * 1000 / format.getFrameRate() ) );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public void drain() {}
        public void flush() {}
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) ( frames * 1000000L / format.getFrameRate() ); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }

    /** What a line of this device is: open or not, and no controls. */
    abstract static class Silent implements Line
    {
        final Line.Info info;
        boolean open;

        Silent( Line.Info info ) { this.info = info; }
        public Line.Info getLineInfo() { return info; }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported( Control.Type type ) { return false; }
        public Control getControl( Control.Type type ) { throw new IllegalArgumentException( "no control " + type ); }
        public void addLineListener( LineListener listener ) {}
        public void removeLineListener( LineListener listener ) {}
    }
}
