package com.galvavo.libalphasi._main.storage;

import com.galvavo.libalphasi.Constants;
import com.galvavo.libalphasi.IAlphaConstants;
import com.galvavo.libalphasi.IApplication;
import com.galvavo.libalphasi.RuntimeInfo;
import com.galvavo.libalphasi._main.MainController;
import com.galvavo.libalphasi._main.data.CurUser;
import com.galvavo.libsi.xml.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that handles the transport of queries to the server and the
 * acknowledge from the server.<br>
 * Note: Only one StorageThread should be running.
 */
public class StorageThread
       extends Thread
       implements IAlphaConstants, Constants
{
  /**
   * Static, so it is shared by all instances. A second instance only prints a warning and is still
   * constructed.
   */
  private static boolean firstInstance = true;

  /**
   * Counts the response threads currently alive across all StorageThreads. The run loop throttles
   * sending based on this value.
   */
  private static int responseThreads = 0;

  private static final Logger logger = Logger.getLogger(StorageThread.class.getName());

  public StorageList storageList; // All elements of this list will be sent to server
  public IApplication application;
  public int activeRequests = 0;
  /**
   * Polled by the run loop and by the response parsing. Setting it stops the sending loop after
   * its current pass.
   */
  public volatile boolean killed = false;
  public volatile boolean running = true;


  /**
   * @see IAlphaConstants
   * @param storageList
   * @param application
   * @param props
   */
  public StorageThread(StorageList storageList,
                       IApplication application,
                       Properties props
                                    )
  {
    super();
    this.setName("StorageThread");
    if( !firstInstance )
      System.err.println("StorageThread: Only one instance is allowed!");
    firstInstance = false;
    logger.entering(StorageThread.class.getName(), storageList.toString());

    this.storageList = storageList;
    this.application = application;

    logger.exiting(StorageThread.class.getName(), "");
  }


  /**
   * Tells the StorageThread to die as soon as possible. When its run loop
   * has ended, isRunning() returns false.
   * @see #isRunning()
   */
  public void kill()
  {
    killed = true;
  }


  /**
   * @return If false StorageThread is dead
   */
  public boolean isRunning()
  {
    return running;
  }


  /**
   * Finds the next dataset stored in the storageList which is neither
   * receipted nor being processed, and marks it as processing.
   *
   * @return Found StorageDataset or null if no new StorageDataset found.
   */
  private StorageDataset nextDataset()
  {
    StorageDataset storageDataset = null;
    // Scans in list order, so the list order decides which dataset is sent next. moveToEnd() after
    // a failure lets the others go first.
    for( int i=0; i<storageList.size(); i++ )
    {
      storageDataset = (StorageDataset)(storageList.elementAt(i));
      if( !storageDataset.isReceipted() && !storageDataset.isProcessing() )
      {
        // Marked before returning, so the next loop pass cannot send the same dataset again while
        // its response thread is still waiting.
        storageDataset.setProcessing(true);
        return storageDataset;
      }
      storageDataset = null;
    }
    return storageDataset;
  }


  /**
   * Sends the pending datasets to the server and starts a response thread
   * for each sent dataset.
   *
   * @see StorageDataset#StorageDataset(String,IStorage,int,boolean)
   */
  public void run()
  {
    logger.entering(StorageThread.class.getName(), "run()");
    long sleepTime = 100; // Millisekunden
    Thread responseThread;
    activeRequests = 0;

    while(!killed)
    {
      try
      {
        // Check for reconnect
        if( !RuntimeInfo.isOnline() && !RuntimeInfo.isOfflineMode() && MainController.isFirstLoginDone() )
        {
          logger.fine("Trying to reconnect...");
          application.login(false);
          sleep(6*1000);
        }

        // [Sleep] Leave thread ...
        if( sleepTime > 0 )
          sleep(sleepTime);
        else
          yield();

        if( RuntimeInfo.isOnline() )
        {
          // [Sleep] Punishment for too much threads or unanswered requests
          if( responseThreads >= 6 )
          {
            sleep(1000); // => max. 1 req./sec.

            if( responseThreads >= 12 )
            {
              sleep(6*1000); // => max. 1 req./6secs.

              if( responseThreads >= 24 )
              {
                sleep( 24*1000 ); // => max. 1 req./24secs.

                if( responseThreads >= 96 )
                {
                  sleep( 60*1000 ); // => max. 1 req./min.
                }
              }
            }
          }

          // [Sleep] No new Dataset waiting
          if( storageList.size() == 0 )
          {
            sleep(300);
            logger.finest("Empty storageList");
            continue;
          }
          else
          {
            // Incremented once per pass. It is decremented at the end of the loop, by a failed
            // send(), or by the response thread. The continue after a send skips the loop-end
            // decrement.
            activeRequests++;

            // [Process] Send dataset
            StorageDataset dataset;
            if( (dataset = nextDataset()) != null ) // Find next element in list
            {
              sleepTime = 0;

              // The query is wrapped in a csp envelope carrying the current session id.
              if( send(dataset, "<csp version=\"1.0\" sid=\""+CurUser.getSessionId()+"\">\n"
                                      +dataset.strStorage+"\n"
                                      +"</csp>"
                      ) )
              {
                // [Handler] Handle answer from server
                responseThread = new Thread() {
                  public StorageDataset storageDataset;


                  // <csp pid="x">
                  // meldung
                  // </csp>
                  private boolean handleAnswerFromServer(BufferedReader br, StorageDataset storageDataset) throws InterruptedException, IOException, SocketException, StorageException
                  {
                    StringBuffer sbSI = new StringBuffer(256);
                    String str;
                    long pid;
                    while( true )
                    {
                      try
                      {
                        str = br.readLine();
                      }
                      catch( SocketException e )
                      {
                        // Whatever the message, a SocketException while reading makes this attempt
                        // fail, and the dataset is sent again after 6 s.
                        if( e.getMessage().indexOf("Connection reset") >= 0 )
                        {
                          logger.exiting(StorageThread.class.getName(), "handleAnswerFromServer(..)", "ERROR: Connection reset");
                          return false;
                        }
                        logger.exiting(StorageThread.class.getName(), "handleAnswerFromServer(..)", e.getMessage());
                        return false;
                      }
                      catch( Exception e )
                      {
                        logger.exiting(StorageThread.class.getName(), e.getMessage(), Boolean.valueOf(false));
                        return false;
                      }

                      // Any reply line that does not start with "<csp", including end of stream,
                      // ends parsing as a failure.
                      if( str == null || !str.startsWith("<csp") )
                        break;

                      // Acknowledge of a sent query
                      if( str.startsWith("<csp pid=") )
                      {
                        // Acknowledge lines carry the pid of an accepted query. The loop keeps
                        // reading for the actual answer unless the thread was killed.
                        storageList.setAsReceipted(Long.parseLong(Util.getParam(str, "pid")));
                        if( !killed )
                          continue;
                      }

                      // The pid of the answer is taken from the line after the opening tag, not
                      // from the opening tag itself.
                      str = br.readLine();
                      pid = Long.parseLong(Util.getParam(str,"pid")); // PID des query-pakets
                      do
                        sbSI.append(str+"\n");
                      while( (str = br.readLine())!=null && !str.startsWith("</csp") && !killed );

                      // The answer counts only if it is closed by "</csp". A stream end or kill
                      // before that raises a StorageException, and the dataset, not receipted,
                      // is sent again.
                      if( str!=null && str.startsWith("</csp") )
                      {
                        // Keine gültige Session
                        if( sbSI.indexOf("no valid session") >= 0 )
                        {
                          // Going offline here makes the main loop's reconnect branch call login
                          // again.
                          RuntimeInfo.setOnline(false);
                          throw new StorageException("ERR: No valid Session.");
                        }
                        else
                        {
                          storageDataset.setAsReceipted();
                          return storageList.finish(pid,sbSI.toString());
                        }
                      }

                      throw new StorageException("ERR: Protocol does not end with '</csp>' tag: "+str);
                    }

                    logger.exiting(StorageThread.class.getName(), "handleAnswerFromServer(..)", "ERROR: Protocol does not start with '<csp>'-tag.");
                    return false;
                  }


                  public void run()
                  {
                    // The counter is raised before any I/O and lowered only at the end of run(),
                    // so a slow server raises the throttling in the send loop.
                    incrementResponseThreads();
                    logger.entering(getClass().getName(), "run() ", "ResponseThreads: "+getResponseThreads());

                    BufferedReader br = null;
                    try
                    {
                      // [InStream] Get InputStream
                      if( storageDataset.getSocket() != null )
                      {
                        // Sets a 120 s read timeout on the socket, so a silent server ends the
                        // read with an exception instead of blocking forever.
                        storageDataset.getSocket().setSoTimeout(120*1000);
                        br = new BufferedReader( new InputStreamReader( storageDataset.getSocket().getInputStream() ) );
                      }
                      else
                      {
                        storageDataset.getURLConnection().setConnectTimeout(120*1000);
                        br = new BufferedReader( new InputStreamReader( storageDataset.getURLConnection().getInputStream() ) );
                      }


                      // [Handle] answer from server; after a failure the stream is of no more use, so
                      // the dataset is released below and sent again
                      if( !handleAnswerFromServer(br, storageDataset) )
                      {
                        logger.fine("Info: ResponseThread#handleAnswerFromServer(..) failed. PId: "+storageDataset.lPId);
                        sleep( 6*1000 ); // Wait 6sec till next try
                      }

                    }
                    // [Socket errors]
                    catch( java.net.SocketException e )
                    {
                      logger.log(Level.WARNING, "Exception", e);
                      // Failed datasets go to the end of the list, so other pending datasets are
                      // tried before this one again.
                      storageList.moveToEnd(storageDataset);
                      try
                      {
                        sleep(6*1000);
                      }
                      catch( InterruptedException e2 )
                      {}
                    }
                    catch( Exception e )
                    {
                      logger.log(Level.WARNING, "Exception", e);
                      storageList.moveToEnd(storageDataset);
                      try
                      {
                        sleep(6*1000);
                      }
                      catch( InterruptedException e2 )
                      {}
                    }


                    // Release clears the processing flag. A dataset that was never receipted is
                    // then picked up again by nextDataset().
                    release(StorageThread.this, storageDataset);
                    activeRequests--;
                    decrementResponseThreads();
                    logger.exiting(getClass().getName(), "run()", "PId "+storageDataset.lPId+" done in "+(System.currentTimeMillis()-storageDataset.getLastSendMillis())+" milliseconds.");
                  }


                  {
                    // Instance initializer that binds the dataset of this send to the response
                    // thread before start().
                    storageDataset=dataset;
                  }
                };
                responseThread.start();
              }
              // The pending request is counted down by the response thread or by send()
              continue;
            }
            else
            {
              logger.finest("Empty storageList");
               sleepTime = 300;
            }
          }
        }
        else
          continue; // Offline: no request was counted
      }
      catch(Exception e)
      {
        logger.throwing(StorageThread.class.getName(), "run()", e);
      }

      activeRequests--;
    }

    running = false;
    logger.exiting(StorageThread.class.getName(), "run");
  }


  /**
   * Opens a socket and sends the query. If this fails while online, the
   * state is set to offline and the dataset is released.
   *
   * @param storageDataset
   * @param query SI-Query (including "sid" parameter)
   * @return true if the query was sent
   */
  private boolean send(StorageDataset storageDataset, String query)
  {
    storageDataset.setSendMillis( System.currentTimeMillis() );
    logger.finer("Prozessing PId: "+storageDataset.lPId+"...");

    // [Error] Cant open socket
    try
    {
      BufferedWriter bwAnfrage;
      logger.finest("Open socket...");
      // A successfully opened socket is taken as proof of being online.
      storageDataset.setSocket( application.openSocket() );
      RuntimeInfo.setOnline(true);
      logger.finest("Socket opened ok.");
      bwAnfrage = new BufferedWriter( new OutputStreamWriter( storageDataset.getSocket().getOutputStream() ) );
      bwAnfrage.write(query);
      bwAnfrage.flush();
      // The try counter is incremented only after the query has been written and flushed.
      storageDataset.incrementTryCounter();
      logger.finest("Send PId: "+storageDataset.lPId);
      return true; // Send ok
    }
    catch(Exception e)
    {
      logger.throwing(StorageThread.class.getName(), "Socket open error.", e);

      // Only the first failure while online releases the dataset and switches to offline. While
      // offline the dataset stays marked as processing.
      if( RuntimeInfo.isOnline() )
      {
        RuntimeInfo.setOnline(false);
        release(storageDataset);
        activeRequests--;
      }
    }

    return false;
  }


  /**
   * Cleans all resources allocated by this StorageDataset
   * @param storageDataset
   */
  private static void release(StorageDataset storageDataset)
  {
      // A dataset holds either a socket or a URL connection. The socket is checked first, and
      // close errors are ignored.
      if( storageDataset.getSocket() != null )
      {
        try
        {
          storageDataset.getSocket().close();
        }
        catch( Exception e )
        {
        }
        storageDataset.setSocket(null);
      }
      else if( storageDataset.getURLConnection() != null )
      {
        try
        {
          storageDataset.getURLConnection().getInputStream().close();
        }
        catch( Exception e )
        {
        }
        storageDataset.setURLConnection(null);
      }

    // Always reset, even with no connection, so the dataset becomes selectable again.
    storageDataset.setProcessing(false);
  }


  public static Logger getLogger()
  {
    return logger;
  }


  public static synchronized int incrementResponseThreads()
  {
    // Post-increment, so the value returned is the count before the change.
    return responseThreads++;
  }


  public static int getResponseThreads()
  {
    return responseThreads;
  }


  public static void release(StorageThread storageThread, StorageDataset storageDataset)
  {
    StorageThread.release(storageDataset);
  }


  public static synchronized int decrementResponseThreads()
  {
    // Post-decrement, so the value returned is the count before the change.
    return responseThreads--;
  }
}
