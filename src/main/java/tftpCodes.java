/**
* Text sent with a status packet, indexed by status code.
*/
public interface tftpCodes
{
  String[] statusMsg = {
    /** 0 */  "Update request",
    /** 1 */  "Package size",
    /** 2 */  "File transferred",
    /** 3 */  "Check-sum passed",
    /** 4 */  "Boot or install passed",
    /** 5 */  "",
    /** 6 */  "Package ready",
    /** 7 */  "Data port",
    /** 8 */  "Package not available",
    /** 9 */  "Check-sum failed",
    /** 10 */ "Boot or install failed"
  };
}
