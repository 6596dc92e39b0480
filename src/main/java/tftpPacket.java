/*
 * Builds and parses the byte layouts of the update protocol's UDP packets, which follow TFTP.
 * Every packet starts with a two-byte big-endian opcode: 2 for write request, 3 for data, 4 for
 * ack and 6 for status. A two-byte block or status number and then a payload follow the opcode.
 * Each builder writes the fields in order into a ByteArrayOutputStream and wraps the bytes in a
 * DatagramPacket; the overloads without an address leave the destination for the sender to set.
 * The getters read fields at fixed offsets from a received packet's buffer, bounded by its length.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/** 
* tftp Packet format of different packets. 
*/
public class tftpPacket implements tftpCodes
{
  /**
   * These hold the last value parsed by getOpCode, getFilename, getMode and getMsg; each call
   * overwrites them and no other code in this class reads them.
   */
  private short tftpOpCode;
  private String tftpFilename;
  private String tftpMode;
 
  private String tftpMsg;
  
  private short getBlockStatusCode( DatagramPacket dp )
  {
    byte data[] = dp.getData();
    
    // Bytes 2 and 3 form a big-endian 16-bit value, and masking with 0xff stops a byte above 127
    // from sign-extending, so 0x01 0xC8 gives 256 + 200 = 456; the short cast makes values above
    // 32767 negative, so 0xFF 0xFF gives -1.
    return ( short )  ( 0xff & data[ 3 ] | ( ( 0xff & data[ 2 ] ) << 8 ) );   
  }
  
  /* Method to retrive error message from tftp packet */
  private String getMsg( DatagramPacket dp )
  {
    int i;
    
    byte data[] = dp.getData();
    
    // Scans from offset 4, past the opcode and the code, to the first zero byte or the end of the
    // received data, so text with a trailing 0 after "Disk full" yields "Disk full" and
    // unterminated text still stops at getLength().
    for ( i=4; i<dp.getLength() && data[i] != 0 ; i++ );

    // Decodes with the platform default charset; if byte 4 is already zero the result is an empty
    // string.
    tftpMsg = new String( data, 4, i - 4 );	
    
    return tftpMsg; 
  }  /** __getMsg__ */
  
  /** WRITE REQUEST <i>packet</i> */
  public DatagramPacket setWRQPacket( InetAddress iadr, int port, String fName, String mode )
    throws IOException 
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    StringBuffer sb = new StringBuffer();
    int i;
    
    /** WRITE REQUEST op code */
    bas.write((byte)((2 & 0xff00) >> 8));
    // The opcode goes out high byte first, as 0x00 then 0x02.
    bas.write( ( byte ) ( 2 & 0x00ff ));
    
    /** filename */
    i = fName.lastIndexOf( '/' );
 
    // Only the part after the last '/' is sent, so "/pkgs/app.bin" goes out as "app.bin"; a name
    // without '/' is sent whole.
    if( i == -1 )
      sb.append( fName );
    else
      sb.append( fName.substring( i+1 ) );

    bas.write( sb.toString().getBytes() );
    // The zero byte ends the filename so that a reader such as getMode can find where the mode
    // begins.
    bas.write( 0 );
    
    /** mode */
    bas.write( mode.getBytes() );
    
    // No terminator is appended after the mode, so the caller's string must carry its own;
    // tftpThread passes "octet\0".
    byte [] buffer = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( buffer, buffer.length, 
                                    iadr, port );
    
    // Closing a ByteArrayOutputStream has no effect; the packet already holds the array that
    // toByteArray returned.
    bas.close();
    
    return dp;
  } /** __setWRQPacket__ */
  
  /** WRITE REQUEST <i>packet</i> */
  public DatagramPacket setWRQPacket( String fName, String mode )
    throws IOException 
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    StringBuffer sb = new StringBuffer();
    int i;
    
    /** WRITE REQUEST op code */
    bas.write((byte)((2 & 0xff00) >> 8));
    bas.write( ( byte ) ( 2 & 0x00ff ));
    
    /** filename */
    i = fName.lastIndexOf( '/' );
 
    if( i == -1 )
      sb.append( fName );
    else
      sb.append( fName.substring( i+1 ) );

    bas.write( sb.toString().getBytes() );
    bas.write( 0 );
    
    /** mode */
    bas.write( mode.getBytes() );
    
    byte [] buffer = bas.toByteArray();
    
    // No address or port is set here, so a destination must be set before sending, as tftpThread
    // does with setSocketAddress.
    DatagramPacket dp = new DatagramPacket( buffer, buffer.length );
    
    bas.close();
    
    return dp;
  } /** __setWRQPacket__ */
  
  /** DATA <i>packet</i> */
  public DatagramPacket setDataPacket( InetAddress iadr, int port, short frameNo,
                                  byte[] buffer, int len )
    throws IOException 
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** DATA op code */
    bas.write((byte)((3 & 0xff00) >> 8));
    bas.write( ( byte ) ( 3 & 0x00ff ));
    
    /** Frame #*/    
    bas.write( ( byte ) ( ( frameNo & 0xff00 ) >> 8 ) );
    // The frame number is split big-endian, so 258 becomes 0x01 0x02.
    bas.write( ( byte ) ( ( frameNo & 0x00ff ) ) );
    
    /** Data to be transferred */
    if( len > 0 )
      bas.write( buffer, 0, len );
    
    // With len of zero or less only the 4-byte header is written, which is how tftpThread sends a
    // final empty block; a positive len larger than buffer.length makes the write throw
    // IndexOutOfBoundsException.
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length, iadr, port );
    
    bas.close();
    
    return dp;
    
  } /** __setDataPacket__ */
  
  /** DATA <i>packet</i> */
  public DatagramPacket setDataPacket( short frameNo, byte[]buffer, int len )
    throws IOException 
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** DATA op code */
    bas.write((byte)((3 & 0xff00) >> 8));
    bas.write( ( byte ) ( 3 & 0x00ff ));
    
    /** Frame #*/    
    bas.write( ( byte ) ( ( frameNo & 0xff00 ) >> 8 ) );
    bas.write( ( byte ) ( ( frameNo & 0x00ff ) ) );
    
    /** Data to be transferred */
    if( len > 0 )
      bas.write( buffer, 0, len );
    
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length );
    
    bas.close();
    
    return dp;
    
  } /** __setDataPacket__ */
  
  /** ACK <i>packet</i> */
  public DatagramPacket setAckPacket( InetAddress iadr, int port, short frameNo )
    throws IOException
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** ACK op code */
    bas.write((byte)((4 & 0xff00) >> 8));
    bas.write( ( byte ) ( 4 & 0x00ff ));
    
    /** Frame #*/    
    bas.write( ( byte ) ( ( frameNo & 0xff00 ) >> 8 ) );
    bas.write( ( byte ) ( ( frameNo & 0x00ff ) ) );
    
    // An ACK is exactly four bytes, opcode 4 then the frame number, with no payload.
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length, iadr, port );
    
    bas.close();
    
    return dp;        
  } /** __setAckPacket__ */
  
  /** ACK <i>packet</i> */
  public DatagramPacket setAckPacket( short frameNo )
    throws IOException
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** ACK op code */
    bas.write((byte)((4 & 0xff00) >> 8));
    bas.write( ( byte ) ( 4 & 0x00ff ));
    
    /** Frame #*/    
    bas.write( ( byte ) ( ( frameNo & 0xff00 ) >> 8 ) );
    bas.write( ( byte ) ( ( frameNo & 0x00ff ) ) );
    
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length );
    
    bas.close();
    
    return dp;        
  } /** __setAckPacket__ */
  
  /** STATUS <i>packet</i> */
  public DatagramPacket setStatusPacket( InetAddress iadr, int port, short statusCode )
    throws IOException
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** STATUS op code */
    bas.write((byte)((6 & 0xff00) >> 8));
    bas.write( ( byte ) ( 6 & 0x00ff ));
    
    /** Status code*/    
    bas.write( ( byte ) ( ( statusCode & 0xff00 ) >> 8 ) );
    // The message that follows is tftpCodes.statusMsg[statusCode], so statusCode must be a valid
    // index into that array; no zero terminator is written after it.
    bas.write( ( byte ) ( ( statusCode & 0x00ff ) ) );
    
    /** Status message */
    bas.write(tftpCodes.statusMsg[statusCode].getBytes());
    
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length, iadr, port );
    
    bas.close();
    
    return dp;        
  } /** __setStatusPacket__ */
  
  /** STATUS <i>packet</i> */
  public DatagramPacket setStatusPacket( short statusCode )
    throws IOException
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** STATUS op code */
    bas.write((byte)((6 & 0xff00) >> 8));
    bas.write( ( byte ) ( 6 & 0x00ff ));
    
    /** Status code*/    
    bas.write( ( byte ) ( ( statusCode & 0xff00 ) >> 8 ) );
    bas.write( ( byte ) ( ( statusCode & 0x00ff ) ) );
    
    /** Status message */
    bas.write(tftpCodes.statusMsg[statusCode].getBytes());
    
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length );
    
    bas.close();
    
    return dp;        
  } /** __setStatusPacket__ */
  
  /** STATUS <i>packet</i> */
  public DatagramPacket setStatusPacket( short statusCode, String msg )
    throws IOException
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** STATUS op code */
    bas.write((byte)((6 & 0xff00) >> 8));
    bas.write( ( byte ) ( 6 & 0x00ff ));
    
    /** Status code*/    
    bas.write( ( byte ) ( ( statusCode & 0xff00 ) >> 8 ) );
    bas.write( ( byte ) ( ( statusCode & 0x00ff ) ) );
    
    /** Status message */
    bas.write(msg.getBytes());
    
    // Here the payload is the caller's own text, also without a terminator; tftpThread sends the
    // package size this way, so 2048 becomes the four ASCII bytes "2048".
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length );
    
    bas.close();
    
    return dp;        
  } /** __setStatusPacket__ */
  
  /** STATUS <i>packet</i> */
  public DatagramPacket setStatusPacket( short statusCode, int msg )
    throws IOException
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    /** STATUS op code */
    bas.write((byte)((6 & 0xff00) >> 8));
    bas.write( ( byte ) ( 6 & 0x00ff ));
    
    /** Status code*/    
    bas.write( ( byte ) ( ( statusCode & 0xff00 ) >> 8 ) );
    bas.write( ( byte ) ( ( statusCode & 0x00ff ) ) );
    
    /** Status value, big-endian */
    bas.write((byte)((msg & 0xFF000000) >> 24));
    bas.write((byte)((msg & 0x00FF0000) >> 16));
    bas.write((byte)((msg & 0x0000FF00) >> 8));
    bas.write((byte)(msg & 0x000000FF));
    
    // The packet is 8 bytes: opcode, status code and a 4-byte big-endian int; each cast keeps only
    // the low 8 bits, so 6969 (0x00001B39) goes out as 00 00 1B 39.
    byte[] b = bas.toByteArray();
    
    DatagramPacket dp = new DatagramPacket( b, b.length );
    
    bas.close();

    return dp;        
  }
  /**
   * Error and status messages share one layout, so both read the text after the 4-byte header
   * through getMsg.
   */
  public String getErrorMsg( DatagramPacket dp )
  {
    return getMsg( dp );
  }
    
  public String getStatusMsg( DatagramPacket dp )
  {
    return getMsg( dp );
  }
  /**
   * Block, status and error numbers all sit in bytes 2 and 3, so these three getters return the
   * same value for a given packet.
   */
  public short getBlockNum( DatagramPacket dp )
  {
    return getBlockStatusCode( dp );
  }

  public short getStatusCode( DatagramPacket dp )
  {
    return getBlockStatusCode( dp );
  }
  
  public short getErrorCode( DatagramPacket dp )
  {
    return getBlockStatusCode( dp );
  }
  
  public short getOpCode( DatagramPacket dp )
  {
    byte data[] = dp.getData();
    tftpOpCode = data[0];
    // Combines bytes 0 and 1 into the opcode, so 0x00 0x04 gives 4, an ACK.
    tftpOpCode = ( short ) ( tftpOpCode << 8 | data[ 1 ] );
    return tftpOpCode;
  }
   
  /* Method to retrive filename from tftp packet */
  public String getFilename( DatagramPacket dp )
  {
    int i;
    
    byte data[] = dp.getData();
    
    // The filename starts right after the opcode at offset 2 and ends at the first zero or at the
    // data length, so "app.bin" 0 "octet" 0 yields "app.bin".
    for ( i=2; i<dp.getLength() && data[i] != 0 ; i++ );

    tftpFilename = new String( data, 2, i - 2 );
 
    return tftpFilename;	
  }
  
  /* Method to retrive file's transfer mode from tftp packet */
  public String getMode( DatagramPacket dp )
  {
    int i;
    
    byte data[] = dp.getData();
    
    for ( i=2; i<dp.getLength() && data[i] != 0 ; i++ );
  
    // Steps past the zero that ends the filename; the mode then runs to the next zero or the end,
    // so the same example yields "octet".
    ++i;
    int j = i; 
    for ( ; i < dp.getLength() && data[ i ] != 0 ; i++ );
    
    tftpMode = new String( data, j, i - j ); 
  
    return tftpMode;	
  }
  
  public long getDataPacket( DatagramPacket dp, byte buffer[] )
  {
    int i, j;
    

    byte data[] = dp.getData();
    
    // Copies every byte after the 4-byte header into buffer from index 0 and returns the count, so
    // a 516-byte DATA packet yields 512; buffer must hold getLength() - 4 bytes.
    for ( i=4,j=0; i<dp.getLength(); i++ )
      buffer[ j++ ] = data[ i ];
    
    return j;	
  }
}
