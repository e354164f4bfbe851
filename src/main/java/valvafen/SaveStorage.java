/*
 * Persists byte arrays in one RMS record store named by storeName. writeRecord appends a new
 * record and creates the store if needed, and readRecord returns the record whose ID equals the
 * record count. On any exception, a message is printed, the store is closed and reads yield null.
 */
package valvafen;

import javax.microedition.rms.RecordStore;

/**
 * Le e grava registros no RecordStore do aparelho.
 */
public final class SaveStorage
{
    public static String storeName = "B";

//----------------------------------------------------------------
    public SaveStorage()
    {
    }
//----------------------------------------------------------------
//----------------------------------------------------------------
    public final byte[] readRecord()
    {
        byte[] buf = null;
        RecordStore rs = null;

        try
        {
            // false means reading never creates the store; a missing store throws and leads to
            // null.
            rs = RecordStore.openRecordStore( storeName, false );

            int numRecords = rs.getNumRecords();
            // Record IDs start at 1, so with no deletions the ID numRecords is the newest record;
            // an empty store makes this throw, and null is returned.
            buf = rs.getRecord( numRecords );

            rs.closeRecordStore();

        }
        catch (Exception e)
        {
            buf = null;
            System.out.println( "Erro carregando registro." );
            closeStore( rs );
        }
        return buf;
    }
//----------------------------------------------------------------
    public final void writeRecord( byte[] buf )
    {
        RecordStore rs = null;
        
        try
        {
            rs = RecordStore.openRecordStore( storeName, true );
            
            // Each save adds a record instead of replacing one, so the store grows with every
            // write.
            rs.addRecord( buf, 0, buf.length );

            rs.closeRecordStore();
        }
        catch ( Exception e )
        {
            System.out.println( "Erro ao criar RecordStore" );
            closeStore( rs );
        }
    }
//----------------------------------------------------------------
    // fecha o RecordStore aberto antes de um erro
    private void closeStore( RecordStore rs )
    {
        try
        {
            // rs is null when the open itself failed; the resulting exception is swallowed here.
            rs.closeRecordStore();
        }
        catch ( Exception e )
        {
        }
    }
//----------------------------------------------------------------
}
