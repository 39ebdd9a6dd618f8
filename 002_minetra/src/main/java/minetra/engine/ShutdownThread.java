/*
 * A thread meant to run as a shutdown hook: when run, it closes the server's driver and logs at
 * FINE level.
 */
package minetra.engine;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ShutdownThread extends Thread
{
    private final static Logger logger = Logger.getLogger( ShutdownThread.class.getName() );

    private static final Level logLevel = Level.FINE;

    private final Server server;

    public ShutdownThread( Server server )
    {
        super( "Shutdown thread" );
        this.server = server;
    }//  ShutdownThread

    @Override
    public void run()
    {
        // Catching Throwable keeps any failure during close inside this thread; it is only logged
        // at FINE.
        try
        {
            logger.log( logLevel, "Running shutdown hook" );
            server.getDriver().close();
        }//  try 
        catch( Throwable t )
        {
            logger.log( logLevel, "Exception in shutdown hook", t );
        }//  catch 
    }//  run
}//  ShutdownThread
