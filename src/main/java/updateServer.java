/*
 * Runs a UDP update server that answers client status packets and hands each file transfer to its
 * own thread. main first calls parse_args, which fills the static ImageVersionMap from -f or -c
 * and sets the port, log and single mode, then binds one socket and loops on receive. Packets from
 * an address already in clTable are relayed to that client's handler socket; otherwise only status
 * packets are read. A ping records a PackageInfo in pingTable and is acknowledged, and a read
 * request takes that entry, or an SP_BASE LATEST default, into a new socket, a clTable entry and a
 * tftpThread. clTable and cuspw are shared with each started thread, and cleanExit closes the
 * socket and log before the process ends.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

public class updateServer implements serverState,tftpCodes,printCodes  {

private static boolean DEBUG = false;
private static FileWriter logWriter = null;    
private static int server_port_num = 52708; // default update server port
/**
 * Single 512-byte receive buffer, wrapped by receivePacket, so every receive overwrites the
 * previous packet's bytes; any larger datagram is cut to 512 bytes.
 */
private static byte [] clientData = new byte[512];
private static DatagramSocket init_socket;
private static DatagramPacket receivePacket;
private static DatagramPacket sendPacket;
private static short opCode;
private static short statusCode;
private static tftpPacket tPack = new tftpPacket();
private static printServices cuspw = new printServices();
/**
 * Maps a client's socket address to the local address of the handler socket made for its transfer;
 * a hit makes the main loop relay rather than parse.
 */
private static clientTable clTable = new clientTable();
/**
 * Maps a client's socket address to the PackageInfo picked by its last answered ping, until a read
 * request from that address takes it.
 */
private static clientTable pingTable = new clientTable();

private static File tFile;
private static ImageVersionMap ivm;
private static boolean singleMode = false;
/**
 * Counts started transfers and is never decremented, so single mode can tell "no client yet" (0)
 * from "a client was served".
 */
private static int clientCount = 0;
/**
 * param_f and param_c record which option loaded ivm; each blocks the other and one of them must
 * be set for parse_args to succeed.
 */
private static boolean param_f = false;
private static boolean param_c = false;

private static String configFile = null;
private static String appVersion = "V2.2.0.6";

/**
 * Walks the arguments left to right; options that take a value consume the next argument through
 * ++i. -V and -h print and exit with status 1, and a bad -p value exits directly instead of
 * returning false.
 */
private static boolean parse_args(String arg[])
    {
    // rc becomes true only through -c, -f or -l, and an image is loaded only by -c or -f, so -p,
    // -single or -l without either lead to the usage message.
    boolean rc = false;

    for(int i=0; i < arg.length; i++)
        {
        if( arg[i].equals("-V") )
            {
            // Exits at once, so any arguments after -V are never looked at.
            cuspw.println("Update Server " + appVersion + ((DEBUG)?(" [DEBUG]"):("")));  
            System.exit(1);
            }
        else if( arg[i].equals("-single") )
            {
            singleMode = true;
            }

        else if( arg[i].equals("-h") )
            {
            cuspw.println("Usage: java -jar updateServer.jar { -f imagefile | -c configfile } [-p port] [-l logfile] [-single] [-V] [-h]\n" +
                          "   -f imagefile : Used for loading a single SP flash image. Image must be named install.image\n" +
                          "   -f configfile: Used for loading a set of software packages accessible to remote SP clients.\n" +
                          "   -p port      : Optional port. Default is 52708.\n" +
                          "   -l logfile   : Optional logfile name.\n" +
                          "   -single      : Optional flag to specify unloading updateServer after a single client request is completed.\n" +
                          "   -V           : Displays the version of the updateServer\n") ;
            System.exit(1);
            }
        else if( arg[i].equals("-c") )
            {
            if( param_f ) 
                {
                cuspw.println("Error. Invalid Usage: options -c and -f are mutually exclusive.");
                return false;
                }
            // A value is missing when the option is last or the next argument starts with '-',
            // e.g. "-c" alone or "-c -p 50000" are both rejected.
            if( (i == (arg.length-1)) || (arg[i+1].charAt(0) == '-'))
                {
                cuspw.println("Error. Please enter a valid configuration file name.");
                return false;
                }

            // parse the configuration file and build the list of update packages
            configFile =  arg[++i];
            File cfgFile = new File(configFile);
            if( (cfgFile == null) || (cfgFile.isFile() == false) || (cfgFile.canRead() == false) )
                {
                cuspw.println("Error. The configuration file was not found or access error.");
                return false;
                }

            // load configuration file
            ivm = new ImageVersionMap();
            int rValue = ivm.loadFromFile(configFile);
            // A zero count means the file parsed but held no package record; a negative count
            // means it could not be parsed; both stop startup.
            if( rValue == 0)
                {
                cuspw.println("Error. The configuration file must have at least one software package record defined.");
                return false;
                }
            if( rValue < 0 )
                {
                cuspw.println("Error. The configuration file is formatted incorrectly.");
                return false;
                }

            StringBuffer sb = new StringBuffer();
            // build fake image description
            sb.setLength(0);
            // Registered in the same space-separated name, version, path form that -f uses, so a
            // lookup of LIST LATEST gives the configuration file's path.
            sb.append("LIST");
            sb.append(" ");
            sb.append("LATEST");
            sb.append(" ");
            sb.append(configFile);
            ivm.addImage(sb.toString());
            param_c = true;
            rc = true;
            }
        else if( arg[i].equals("-l") )
            {
            if( (i == (arg.length-1)) || (arg[i+1].charAt(0) == '-'))
                {
                cuspw.println("Error. Please enter a valid log file name.");
                return false;
                }
            // Opened in append mode, so an existing log keeps its earlier content; cuspw then
            // writes to it as well.
            File file = new File(arg[++i]);          
            try 
                {
                logWriter = new FileWriter(file,true);   
                }
            catch (IOException e)
                {
                cuspw.println("Error. Unable to create or write to log file.");
                return false; 
                }
            cuspw.setFileWriter(logWriter);
            rc = true;
            }
        else if( arg[i].equals("-f") )
            {
            if( param_c ) 
                {
                cuspw.println("Error. Invalid Usage: options -c and -f are mutually exclusive.");
                return false;
                }
            if( (i == (arg.length-1)) || (arg[i+1].charAt(0) == '-'))
                {
                cuspw.println("Error. Please enter a valid update file name.");
                return false;
                }
            String image = arg[++i];
            String iChk = "install.image";
            // Only checks that install.image occurs somewhere in the path, e.g.
            // "/tmp/install.image.bak" passes while "/tmp/sp.img" is rejected.
            int sRet = image.indexOf(iChk);
            if( sRet == -1 )
                {
                cuspw.println("Error. Incorrect update file type." + iChk);
                return false;
                }
            // create a new version map here so we don't build up a list.
            ivm = new ImageVersionMap();
            StringBuffer sb = new StringBuffer();
            sb.append("SP_BASE");
            sb.append(" ");
            sb.append("LATEST");
            sb.append(" ");
            sb.append(image);
            ivm.addImage(sb.toString());
            param_f = true;
            rc = true;
            }
        else if ( arg[i].equals("-p") )
            {
            if( (i == (arg.length-1)) || (arg[i+1].charAt(0) == '-'))
                {
                cuspw.println("Error. Please enter a valid port number for the update server.");
                return false;
                }
            try
                {
                server_port_num = Integer.parseInt(arg[++i]);
                }
            catch (NumberFormatException e)
                {
                cuspw.println("Error. Please enter a valid port number for the update server.");
                System.exit(1);
                }
            // Only the range 49152-65535 is accepted: the default 52708 passes, while 8080 ends
            // the program with status 1.
            if( (server_port_num < 49152) || (server_port_num > 65535))
                {
                cuspw.println("Error. Port out of range...please select a valid port( 49152 - 65535 ).");
                System.exit(1);
                }
            }
        else
            {
            cuspw.println("Error. Invalid parameter = " + arg[i]);
            return false;
            }
        }
    return rc && ( param_c || param_f );
    }

/**
 * Prints to standard output only when DEBUG is set.
 */
private static void D(String s)
    {
    if( DEBUG )
        {
        System.out.println( s );           
        }
    }

/**
 * Shared exit path for errors and for a finished single-mode run: disconnects and closes the
 * listening socket if still open, closes the log while ignoring close errors, then exits with
 * retValue.
 */
private static void cleanExit(int retValue)
    {
    if( init_socket != null )
        {
        if( init_socket.isConnected() )
            {
            init_socket.disconnect();
            }
        if( !init_socket.isClosed() )
           {
           init_socket.close();
           }
        init_socket = null;
        }
    if( logWriter != null )  
        {
        try
            {
            logWriter.close();
            }
        catch(IOException e)
            {
            }
        } 
    System.exit(retValue);
    }

/*
 * Validates the update server filename. 
 */
private static boolean isFileNameValid(String fileName)
    {    
    // Null, empty and whitespace-only names are rejected before the file system is touched; a
    // directory fails isFile and an unreadable file fails canRead.
    if( fileName == null || fileName.trim().equals("") )
	{
	return false;
	}
    File f1 = new File(fileName);
    if( f1.isFile() == false || f1.canRead() == false )
	{
	return false;
	}
    return true;
    }

public static void main( String arg[] )
    {
    boolean rc = parse_args(arg);
    if( rc == false )
        {
        cuspw.println("Usage: java -jar updateServer.jar { -f imagefile | -c configfile } [-p port] [-l logfile] [-single] [-V] [-h]");
        System.exit(1);
        }    
    // try to start a new socket on specified port
    try
        {
        // Created unbound and then bound explicitly to the wildcard address on server_port_num; a
        // port already in use raises SocketException and ends the program with status 1.
        init_socket = new DatagramSocket(null);
        SocketAddress updateServerAddress = new InetSocketAddress(server_port_num);
        init_socket.bind(updateServerAddress);
        }
    catch (SocketException e)
        {
        cuspw.println("Error. Unable to start the update server...please try using another port number.");
        cleanExit(1);
        }

    if( DEBUG ) cuspw.printLog(true, null, null, "[Update server DEBUG version.]");
    if( singleMode) cuspw.printLog(true, null, null,"Update server started in single mode and will terminate after one update.");

    cuspw.printLog(true, null, null,"Update server is ready; port " + server_port_num);

    receivePacket = new DatagramPacket (clientData, clientData.length);
    try
        {
        while (true)
            {
            if(singleMode)
                {
                // In single mode each receive waits at most 5 seconds, so the loop regularly gets
                // the chance to check whether the served transfer has finished.
                init_socket.setSoTimeout(5000);
                try
                    {
                    init_socket.receive (receivePacket); 
                    }
                catch( SocketTimeoutException ste )
                    {
                    // Ends only after at least one transfer was started and clTable has become
                    // empty again.
                    if( clientCount > 0 && clTable.size() == 0)
                        {
                        cuspw.printLog(true, null, null,"Update server started in single mode. Client served and server terminated.");
                        cleanExit(0);
                        }
                    else if( clientCount == 0 ) /* wait forever till a request comes */
                        {
                        // Before the first transfer the server blocks with no timeout. Once one has
                        // started, it goes on polling every 5 seconds until clTable is empty.
                        init_socket.setSoTimeout(0);
                        init_socket.receive (receivePacket);
                        }
                    else
                        {
                        // A transfer is still listed in clTable, so keep polling with the 5-second
                        // timeout.
                        continue;
                        }
                    }
                }
            else
                {
                init_socket.receive (receivePacket); 
                }
            StringBuffer sb = new StringBuffer();
            // A non-null result means the sender already has a transfer handler, so this packet
            // belongs to that transfer.
            SocketAddress cSocketAddress = (SocketAddress)clTable.get(receivePacket.getSocketAddress());
            if( cSocketAddress != null )
                {
                // Forwards the same bytes and length to the loopback address at the handler
                // socket's port; the handler receives them from the listening socket, not from the
                // client.
                DatagramPacket sPacket = new DatagramPacket(receivePacket.getData(),receivePacket.getLength(),InetAddress.getByName("127.0.0.1"),((InetSocketAddress)cSocketAddress).getPort());
                if( sPacket == null )
                    {
                    cuspw.println("Error. Failed to create new packet.");
                    cleanExit(1);
                    continue;
                    }
                init_socket.send( sPacket );   /* proxy relay to already existing client handler. */
                continue;
                }
            opCode = tPack.getOpCode(receivePacket);
            if( opCode != 6 )
                {               
                continue; // ignore packets that are not status packets
                }
            statusCode = tPack.getStatusCode(receivePacket);

            /*
             * Do not reply to a ping packet if we are in single mode and the pingTable
             * is not empty, unless the status message contains the "LIST" keyword.
             */
            if( statusCode == 6 )
                {
                // For example, in single mode with one pending ping, a second plain ping gets no
                // reply, while one whose message contains LIST is still answered.
                if( !singleMode || (singleMode && pingTable.size() == 0 ) || (tPack.getStatusMsg(receivePacket).indexOf("LIST") >= 0) )
                    {
                    // get the package name and version information here
                    String packageName = "";
                    String packageVersion = "";
                    String packageLabel = "";
                    String fileName;
                    String stringStatus = tPack.getStatusMsg(receivePacket);
                    // if the status message starts with '::' then read the package name and version from it;
                    // such a client is a library client.
                    boolean isLibraryClient = false;
                    // A message such as "::LIST:LATEST" tokenizes to name LIST and version LATEST,
                    // giving the label "LIST LATEST"; a missing token leaves that part as an empty
                    // string for the lookup.
                    if( stringStatus.startsWith("::") )
                        {
                        isLibraryClient = true;
                        StringTokenizer st = new StringTokenizer(stringStatus,":");
                        if( st.hasMoreTokens() ) 
                            packageName = st.nextToken();
                        if( st.hasMoreTokens() )
                            packageVersion = st.nextToken();
                        sb.setLength(0);
                        sb.append(packageName);
                        sb.append(" ");
                        sb.append(packageVersion);
                        packageLabel = sb.toString();
                        fileName = ivm.getFilePath(packageName,packageVersion); 
                        }
                    // by default, look up the file for SP_BASE and LATEST
                    else
                        {
                        packageName = "SP_BASE";
                        packageVersion = "LATEST";
                        sb.setLength(0);
                        sb.append("SP_BASE");
                        sb.append(" ");
                        sb.append("LATEST");
                        packageLabel = sb.toString();
                        fileName = ivm.getFilePath("SP_BASE","LATEST"); 
                        }
                    cuspw.printLog(true, receivePacket.getAddress(), packageLabel,pc_up_wait[1]);

                    // An unknown package or a path that is not a readable file is answered with
                    // status 8 and leaves pingTable unchanged.
                    if( fileName == null || !isFileNameValid(fileName))
                        {                    
                        cuspw.printLog(true, receivePacket.getAddress(),packageLabel,pc_up_request_recvd[1]);
                        sendPacket = tPack.setStatusPacket (receivePacket.getAddress(), receivePacket.getPort(), (short)8);
                        }
                    else
                        {
                        cuspw.printLog(false, receivePacket.getAddress(), packageLabel, pc_up_wait[2]);
                        // The file length is taken now, at ping time, and travels with the
                        // PackageInfo to the transfer thread.
                        pingTable.add(receivePacket.getSocketAddress(), new PackageInfo(packageName,packageVersion,fileName,(new File(fileName)).length(),isLibraryClient));
                        // acknowledge the ping
                        sendPacket = tPack.setStatusPacket (receivePacket.getAddress(), receivePacket.getPort(), (short)6);
                        }
                    init_socket.send(sendPacket);
                    }
                }
            // Process read request. Start a transfer thread to send the file to the CUSP
            else if( statusCode == 0 && ( !singleMode || (singleMode && clTable.size() == 0)) ) 
                {
                // Reached only for status 0; in single mode a read request that arrives while a
                // transfer is listed gets no reply at all.
                PackageInfo pi = (PackageInfo)pingTable.get(receivePacket.getSocketAddress());
                if( pi == null )
                    {
                    // this means we never got a ping packet from the client.
                    // use default package info (SP_BASE)
                    String fileName = ivm.getFilePath("SP_BASE", "LATEST");
                    // A config without SP_BASE LATEST has no default; answer as a ping for a missing
                    // package is answered.
                    if( fileName == null )
                        {
                        cuspw.printLog(true, receivePacket.getAddress(), "SP_BASE LATEST", pc_up_request_recvd[1]);
                        init_socket.send(tPack.setStatusPacket (receivePacket.getAddress(), receivePacket.getPort(), (short)8));
                        continue;
                        }
                    // Library-client flag is false here because no ping message was seen to mark
                    // it otherwise.
                    pi = new PackageInfo("SP_BASE","LATEST",fileName,(new File(fileName)).length(),false);
                    cuspw.printLog(false, receivePacket.getAddress(), "SP_BASE LATEST", pc_up_wait[4]);
                    }
                else 
                    {
                    // Removed so that one ping serves one read request; another request from the
                    // same address falls back to the SP_BASE LATEST default.
                    pingTable.remove(receivePacket.getSocketAddress());
                    }
                // Each transfer gets its own socket on a system-chosen port; storing its local
                // address in clTable is what lets later packets from this client be relayed to it.
                DatagramSocket crSocket = new DatagramSocket();
                // add to the clientTable
                clTable.add(receivePacket.getSocketAddress(),crSocket.getLocalSocketAddress());
	        clientCount++; // increment the total number of clients
                // The thread gets the chosen package, the first request packet, the shared logger,
                // its socket, the client's address and clTable.
                new Thread( new tftpThread( pi,receivePacket,cuspw,crSocket,receivePacket.getSocketAddress(),clTable) ).start();
                }
            } // end while(true)
        } // end try
    catch (SocketException e)
        {
        // Covers a failure to create a per-client socket as well as send or receive errors on the
        // listening socket; any of them stops the whole server.
        cuspw.printLog(true, receivePacket.getAddress(),null, pc_up_wait[1]+"\n"+"Error. Unable to open a client socket.");
        cleanExit(1);
        }
    catch (Exception e)
        {
        e.printStackTrace();
        cleanExit(1);
        }
    cleanExit(0);
    } // end main 
} // end updateServer
