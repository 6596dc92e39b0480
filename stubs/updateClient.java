/*
* Stand-in for a service processor's update client, for trying and testing
* updateServer; the device itself is not available here.
* Run: java -cp target/classes stubs/updateClient.java HOST PORT OUTFILE [NAME VERSION] [-fail]
* Every packet goes to HOST:PORT, the server's own port, which relays it to the
* client's handler thread; replies are read from whatever port they come.
*/
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class updateClient
{
  private static tftpPacket tPack = new tftpPacket();
  private static DatagramSocket socket;
  private static InetAddress host;
  private static int port_num;
  // A DATA packet is a 4-byte header and up to 512 bytes.
  private static DatagramPacket receivePacket = new DatagramPacket(new byte[516], 516);
  private static byte[] dataBuffer = new byte[512];

  private static void send(DatagramPacket dp) throws IOException
  {
    dp.setAddress(host);
    dp.setPort(port_num);
    socket.send(dp);
  }

  private static void sendStatus(short statusCode) throws IOException
  {
    send(tPack.setStatusPacket(statusCode));
    System.out.println("sent status " + statusCode);
  }

  /* Receives the next packet and checks its opcode */
  private static void receive(int opCode) throws IOException
  {
    try
    {
      socket.receive(receivePacket);
    }
    catch(SocketTimeoutException ste)
    {
      System.out.println("no answer");
      System.exit(1);
    }
    if(tPack.getOpCode(receivePacket) != opCode)
    {
      System.out.println("unexpected opcode " + tPack.getOpCode(receivePacket));
      System.exit(1);
    }
  }

  /* Receives a status packet and checks its status code */
  private static void receiveStatus(int statusCode) throws IOException
  {
    receive(6);
    if(tPack.getStatusCode(receivePacket) != statusCode)
    {
      System.out.println("unexpected status " + tPack.getStatusCode(receivePacket));
      System.exit(1);
    }
  }

  public static void main(String arg[]) throws IOException
  {
    host = InetAddress.getByName(arg[0]);
    port_num = Integer.parseInt(arg[1]);
    String outFile = arg[2];
    String ping = (arg.length > 4) ? ("::" + arg[3] + ":" + arg[4]) : "";
    boolean fail = arg[arg.length - 1].equals("-fail");
    socket = new DatagramSocket();
    socket.setSoTimeout(5000);

    // 1. ping
    send(tPack.setStatusPacket((short)6, ping));
    receive(6);
    System.out.println("ping answered: status " + tPack.getStatusCode(receivePacket) + " " + tPack.getStatusMsg(receivePacket));
    if(tPack.getStatusCode(receivePacket) == 8)
    {
      System.out.println("package not available");
      System.exit(1);
    }

    // 2. read request; the handler answers with its data port as a 4-byte int
    sendStatus((short)0);
    receiveStatus(7);
    tPack.getDataPacket(receivePacket, dataBuffer);
    int dataPort = ((dataBuffer[0] & 0xff) << 24) | ((dataBuffer[1] & 0xff) << 16) | ((dataBuffer[2] & 0xff) << 8) | (dataBuffer[3] & 0xff);
    System.out.println("data port " + dataPort);

    // 3. update request; the size comes as decimal text, then the write request
    sendStatus((short)0);
    receiveStatus(1);
    long size = Long.parseLong(tPack.getStatusMsg(receivePacket));
    System.out.println("size " + size);
    receive(2);
    System.out.println("write request: " + tPack.getFilename(receivePacket) + " " + tPack.getMode(receivePacket));

    // 4. DATA blocks, each ACKed with its own number and kept once; a short block ends the file
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    int blockNum = 1;
    while(true)
    {
      receive(3);
      short received = tPack.getBlockNum(receivePacket);
      send(tPack.setAckPacket(received));
      if(received != (short)blockNum)
        continue;
      int len = (int)tPack.getDataPacket(receivePacket, dataBuffer);
      file.write(dataBuffer, 0, len);
      blockNum++;
      if(len < 512)
        break;
    }
    FileOutputStream out = new FileOutputStream(outFile);
    file.writeTo(out);
    out.close();
    System.out.println("received " + file.size() + " bytes into " + outFile);

    // 5. results
    sendStatus((short)2);
    sendStatus((short)((file.size() == size) ? 3 : 9));
    sendStatus((short)(fail ? 10 : 4));
    socket.close();
    System.exit((file.size() == size) ? 0 : 1);
  }
}
