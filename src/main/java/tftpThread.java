/*
 * Runs one client's package update as a state machine on its own thread. run dispatches on
 * currentState, each handler sends or waits for one packet and then sets the next state, and the
 * loop ends in UP_PASS or UP_ERROR. Both of those states log, remove the client from clTable and
 * close the socket. The handlers cover sending the local port, waiting for a status 0 request,
 * sending the package size, and sending a write request and then the file in numbered DATA blocks.
 * They also cover awaiting the transfer-complete, check-sum and final status replies; most of them
 * read the next state from stateTable.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;

/**
* Base class for instantiating separate threads of different clients
* making an update request with the host. Depending on the status 
* request, it maintains different states and makes use of
* tftpPacket to generate different packet formats and messages.
*/
public class tftpThread implements serverState, tftpCodes, printCodes, Runnable
{
  private boolean DEBUG = false;
  private tftpPacket tPack;
  private short opCode;
  private short statusCode;
  /**
   * Number of the next DATA block; it starts at 1 after the write request and is cast to short
   * when sent, so only its low 16 bits reach the client.
   */
  private int blockNum;
  private DatagramSocket socket;
  private DatagramPacket receivePacket;
  private DatagramPacket sendPacket;
  private InetAddress host;
  private int port_num;
  private String mode;
  private FileInputStream fileStream;
  private PackageInfo packageInfo;
  private String fileName;
  /**
   * Byte counts from the latest and the previous file read; lastretval equal to 512 at end of file
   * means a final empty block is still owed.
   */
  private int retval;
  private int lastretval;
  private int offset;
  private byte[] dataBuffer;
  private byte[] tmpBuffer;
  /**
   * Counts receive attempts in the current waiting state; handlers reset it on a match and give up
   * once it exceeds 5, that is after six receives.
   */
  private short numOfRetries;
  private printServices cuspw;
  /**
   * Drives run: the numbers match the case labels there, with 8 as the start and 7 and 9 as the
   * final states.
   */
  private byte currentState;
  private static byte[] clientData;
  private SocketAddress clientAddr;
  private clientTable clTable;
  private String packageVersion;
  private boolean isLibraryClient;
  
  /**
   * Each of these flags is set only just before a move to UP_ERROR, so at most one is set; run
   * tests them in this order to choose its message and logs pc_up_boot_status_pass[3] when none is
   * set.
   */
  private boolean bootStatusTimeout = false;
  private boolean checksumStatusTimeout = false;
  private boolean transferCompleteStatusTimeout = false;
  private boolean updateRequestTimeout = false;
  
  private void debug(String s)
  {
    if(DEBUG == true)
      System.out.println(s);
  }

  /* Function to receive a packet from client */
  private boolean receiveAPacket()
  {
    try
    {
      // Blocks for at most the 180-second timeout set in the constructor; a timeout returns false
      // instead of throwing, and the waiting handlers count it as one try.
      socket.receive(receivePacket);
      return true;
    }
    catch(InterruptedIOException iioe)
    {
      debug("timed-out waiting for packet");
      return false;
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
      return false;
    }
  }

  /* Function to send a packet to client */
  private boolean sendAPacket(int blockNo)
  {
    int i = 0;
    // i runs from 0 to 5, so a DATA block is sent at most six times before the transfer moves to
    // UP_ERROR.
    while(i <= 5)
    {
      try
      {
        // Packets from the address-less builders carry no destination, so it is set before every
        // send.
        sendPacket.setSocketAddress(clientAddr);
        socket.send(sendPacket);
        // Only DATA packets (opcode 3) wait for an ACK; any other packet counts as delivered once
        // it is sent.
        if(tPack.getOpCode(sendPacket) == 3)
        {
          receiveAPacket();
          // A wrong opcode or block number counts as a failed try. Only an ACK for exactly blockNo,
          // as the 16-bit number the packet carries, ends the wait.
          if(tPack.getOpCode(receivePacket) == 4 && tPack.getBlockNum(receivePacket) == (short)blockNo)
            return true;
          else
            i = i + 1;
        }
        else
          return true;
        }
        catch(InterruptedIOException iioe)
        {
          /* retry without counting the attempt */
        }
        catch(IOException ioe)
        {
          // Any other I/O error returns false without changing currentState, so the calling
          // handler runs again on the next pass of run.
          ioe.printStackTrace();
          return false;
        }
      }
      // Reached only after six unmatched DATA attempts; 9 is UP_ERROR, and since no timeout flag
      // is set, run logs the generic error.
      currentState = 9;
      debug("timed-out sending packet");
      return false;
    }


/* Constructor */
    public tftpThread(PackageInfo packageInfo, DatagramPacket dataPacket,printServices cuspw,
                     DatagramSocket socket, SocketAddress clientAddr,clientTable clTable)
    {
      // host is the request's sender and is used only for logging; replies go to clientAddr.
      fileName = packageInfo.getPath();
      this.packageInfo = packageInfo;
      host = dataPacket.getAddress();
      port_num = dataPacket.getPort();
      try
      {
        clientData = new byte[512];
        receivePacket = new DatagramPacket(clientData, clientData.length);
        // 8 is UP_CONNECT, so run starts by sending the local port.
        currentState = 8;
        // The explicit zero ends the mode in the write request, since setWRQPacket appends none.
        mode = "octet\0";
        tPack = new tftpPacket();
        dataBuffer = new byte[512];
        tmpBuffer = new byte[512];
        numOfRetries = 0;
        this.cuspw = cuspw;
        this.socket = socket;
        this.clientAddr = clientAddr;
        this.clTable = clTable;
        isLibraryClient = packageInfo.isLibClient();
        packageVersion = packageInfo.getName() + " "+ packageInfo.getVersion();
        // 180000 ms bounds each receive at three minutes, so a silent client uses up a waiting
        // state's six tries after about 18 minutes.
        this.socket.setSoTimeout(180000);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

/* Function to handle READ bootstatus sent to host*/
private void handle_up_chksum_status_pass()
{
  debug("handle_up_chksum_status_pass");
  // The seventh call, after six unanswered or unmatched receives, gives up; this handler sets
  // bootStatusTimeout, which run reports with pc_up_boot_status_pass[1].
  if(numOfRetries > 5)
  {
    numOfRetries = 0;
    currentState = 9;
    bootStatusTimeout = true;
  }
  else
  {
    cuspw.printLog(false,host,packageVersion,
         isLibraryClient ? pc_up_status_pass[0] : pc_up_chksum_status_pass[0]);
    numOfRetries++;
    // A timeout leaves the state unchanged, so run calls this handler again with the try already
    // counted.
    if(!receiveAPacket())
      return;
    opCode = tPack.getOpCode(receivePacket);
    if(opCode == 6)
    {
      statusCode = tPack.getStatusCode(receivePacket);
      // Status 0 is a new update request and leads to stateTable[0][0], the same state that
      // UP_WAIT enters; 4 and 10 pick next states from row 6, and any other code or opcode only
      // uses up a try.
      if(statusCode == 0)
      {
        cuspw.printLog(false,host,packageVersion,pc_up_wait[4]);
        numOfRetries = 0;
        currentState = stateTable[0][0];
      }
      if(statusCode == 4)
      {
        cuspw.printLog(false,host,packageVersion, isLibraryClient ? pc_up_status_pass[1]
          : pc_up_chksum_status_pass[1]);
        numOfRetries = 0;
        currentState = stateTable[6][0];
       }
      if(statusCode == 10)
      {
        cuspw.printLog(true,host,packageVersion, isLibraryClient ? pc_up_status_pass[2]
          : pc_up_chksum_status_pass[2]);
        numOfRetries = 0;
        currentState = stateTable[6][2];
      }
    }
  }
}
/* Function to handle READ ftstatus sent to host*/
  private void handle_up_ft_status_pass()
  {
    debug("handle_up_ft_status_pass");
    // Six failed tries here set checksumStatusTimeout, which run reports as a check-sum status
    // timeout.
    if(numOfRetries > 5)
    {
      numOfRetries = 0;
      currentState = 9;
      checksumStatusTimeout = true;
    }
    else
    {
    cuspw.printLog(false,host,packageVersion,pc_up_ft_status_pass[0]);
    numOfRetries++;
    if(!receiveAPacket())
      return;
    opCode = tPack.getOpCode(receivePacket);
    if(opCode == 6)
    {
      statusCode = tPack.getStatusCode(receivePacket);
      // Status 3 leads to stateTable[5][0] and status 9 to stateTable[5][2]; any other code only
      // uses up a try.
      if(statusCode == 3)
      {
        cuspw.printLog(false,host,packageVersion,pc_up_ft_status_pass[1]);
        numOfRetries = 0;
        currentState = stateTable[5][0];
      }
      if(statusCode == 9)
      {
         cuspw.printLog(true,host,packageVersion,pc_up_ft_status_pass[2]);
         numOfRetries = 0;
         currentState = stateTable[5][2];
      }
    }
   }
}
/* Function to handle READ transfer-complete status sent to host*/
  private void handle_up_file_transferred()
  {
    debug("handle_up_file_transferred");
    // Six failed tries here set transferCompleteStatusTimeout.
    if(numOfRetries > 5)
    {
      numOfRetries = 0;
      currentState = 9;
      transferCompleteStatusTimeout = true;
    }
    else
    {
    cuspw.printLog(false,host,packageVersion,pc_up_file_transferred[0]);
    numOfRetries++;
    if(!receiveAPacket())
      return;
    opCode = tPack.getOpCode(receivePacket);
    if(opCode == 6)
    {
      statusCode = tPack.getStatusCode(receivePacket);
      // Only status 2 moves on, to stateTable[4][0].
      if(statusCode == 2)
      {
        cuspw.printLog(false,host,packageVersion,pc_up_file_transferred[1]);
        numOfRetries = 0;
        currentState = stateTable[4][0];
      }
    }
   }
 }


/* Function to handle READ acks from host*/
  private void handle_up_wrq_acked()
  {
    try
    {
      // Reads up to 512 bytes per block; FileInputStream returns -1 at end of file.
      retval = fileStream.read(dataBuffer);
      if(retval == -1)
      {
        // A file whose size is a multiple of 512 needs a trailing empty block, so 1024 bytes go
        // out as blocks 1 and 2 of 512 and block 3 of 0; an empty file sends no DATA at all, since
        // lastretval is still 0.
        if(lastretval == 512)
        {
          sendPacket = tPack.setDataPacket((short)blockNum,dataBuffer,0);
          // If the last ACK never comes, sendAPacket has already set UP_ERROR, and run closes the
          // still-open stream there.
          if(!sendAPacket(blockNum))
            return;
        }
        blockNum = 0;
        currentState = stateTable[3][0];
        fileStream.close();
      }
      else
      {
        // The first block is logged once, when blockNum is 1.
        if(blockNum==1)
        cuspw.printLog(false,host,packageVersion,pc_up_wrq_acked[0]);
        lastretval = retval;
        sendPacket = tPack.setDataPacket((short)blockNum, dataBuffer, retval);
        // blockNum advances only after the client has acked this exact block number.
        if(!sendAPacket(blockNum))
          return;
        blockNum++;
    }
   }
   catch(IOException ioe)
   {
     ioe.printStackTrace();
   }
   }

/* Function to handle acks sent to host*/
  private void handle_up_accept_sent()
  {
    debug("handle_up_accept_sent");
    try
    {
      cuspw.printLog(false,host,packageVersion,pc_up_accept_sent[0]);
      // setWRQPacket sends only the name after the last '/', while the file is opened below from
      // the full path.
      sendPacket = tPack.setWRQPacket(fileName,mode);
      // A write request is not DATA, so sendAPacket returns after one send without waiting for a
      // reply.
      if(!sendAPacket(0))
        return;
      currentState = stateTable[2][0];
      fileStream = new FileInputStream(fileName);
      // DATA blocks are numbered from 1.
      blockNum = 1;
      offset = 0;
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
      // The file cannot be opened, so the transfer ends in UP_ERROR.
      currentState = 9;
    }
   }

/* Function to handle status sent to host*/
  private void handle_up_request_recvd()
  {
    debug("handle_up_request_recvd");
    try
    {
      cuspw.printLog(false,host,packageVersion,pc_up_request_recvd[0]);
      // Status 1 tells the client the package size in bytes, as decimal text.
      sendPacket = tPack.setStatusPacket((short)1, Long.toString(packageInfo.getSize()));
      if(!sendAPacket(0))
      return;
      currentState = stateTable[1][0];
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
   }

/* Function to handle wait state for host*/
  private void handle_up_wait()
  {
    debug("handle_up_wait");
    // This line is logged on every pass, including the one that gives up.
    cuspw.printLog(false,host,packageVersion,pc_up_wait[0]);
    if(numOfRetries > 5)
    {
      numOfRetries = 0;
      currentState = 9;
      updateRequestTimeout = true;
    }
    else
    {
      numOfRetries++;
      if(!receiveAPacket())
        return;
      opCode = tPack.getOpCode(receivePacket);
      // Packets other than status are ignored but still use up one of the six tries.
      if(opCode != 6)
        return;
       statusCode = tPack.getStatusCode(receivePacket);
       // Status 0 is the client's update request; any other status code keeps waiting.
       if(statusCode == 0)
       {
         cuspw.printLog(false,host,packageVersion,pc_up_wait[3]);
         currentState = stateTable[0][0];
         numOfRetries = 0;
       }
    }
  }

  /** Handle connection established state (sending data port to update client) */
    private void handle_up_connect()
    {
      debug("handle_up_connect");
      try
      {
        // Status 7 carries this socket's local port as a 4-byte big-endian int, so the client
        // learns which port the update runs on.
        sendPacket = tPack.setStatusPacket((short)7,socket.getLocalPort());

        if(!sendAPacket(0))
          return;
        // Goes straight to UP_WAIT, where the client's request is expected on this socket.
        currentState = 0;
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
    }

  /** Run method */
  public void run()
  {
    // There is no pause between passes; a state that does not change runs its handler again, and
    // the waiting states are paced by the receive timeout.
    while(true)
   {
     switch(currentState)
     {
       /** UP_CONNECT */  case 8: handle_up_connect();break;
       /** UP_WAIT */ 	case 0:  handle_up_wait();break;
       /** UP_REQUEST_RECVD */ case 1: handle_up_request_recvd();break;
       /** UP_ACCEPT_SENT */ case 2: handle_up_accept_sent();break;
       /** UP_WRQ_ACKED */ case 3: handle_up_wrq_acked();break;
       /** UP_FILE_TRANSFERRED */ case 4: handle_up_file_transferred();break;
       /** UP_FT_STATUS_PASS */ case 5: handle_up_ft_status_pass();break;
       /** UP_CHKSUM_STATUS_PASS */ case 6: handle_up_chksum_status_pass();break;
       /** UP_ERROR */ case 9:{
        String errorString;
        if(bootStatusTimeout)
          errorString = pc_up_boot_status_pass[1];
        else if (checksumStatusTimeout)
          errorString = pc_up_boot_status_pass[2]+"check-sum status";
        else 
        if (transferCompleteStatusTimeout)
          errorString = pc_up_boot_status_pass[2]+"transfer-complete status";
        else if (updateRequestTimeout)
          errorString = pc_up_boot_status_pass[2]+"update request";
        else 
          errorString = pc_up_boot_status_pass[3];
        cuspw.printLog(true,host,packageVersion,errorString);
        // A transfer that fails part-way still has its file open.
        try
        {
          if(fileStream != null)
            fileStream.close();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
        }
        // Removing the client from clTable and closing the socket end this thread's use of both;
        // run then returns and the thread ends.
        clTable.remove(clientAddr);
        socket.close();
        return;
       }
      /** UP_PASS */
      case 7: cuspw.printLog(true,host,packageVersion,pc_up_boot_status_pass[0] +
                     packageInfo.getPath());
              // UP_PASS logs the package path and then does the same cleanup as UP_ERROR.
              clTable.remove(clientAddr);
              socket.close();
              return;
      }
    }
  }
}
