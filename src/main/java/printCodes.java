/**
* Log messages of the update server and its handler threads.
*/
public interface printCodes
{
  /**
   * Messages logged while the handler waits for a ping or a request.
   */
  String[] pc_up_wait = {
    "Waiting for the update request.",
    "Ping received.",
    "Package found; ping acknowledged.",
    "Update request received.",
    "Update request received for a new transfer."
  };
  String[] pc_up_request_recvd = {
    "Sending the package size.",
    "Requested package not found or not readable."
  };
  String[] pc_up_accept_sent = { "Sending the write request." };
  String[] pc_up_wrq_acked = { "Transferring the file." };
  String[] pc_up_file_transferred = {
    "Waiting for the transfer-complete status.",
    "File transferred."
  };
  /**
   * Entries 1 and 2 match status codes 3 and 9, which the client in stubs/ sends after the file
   * arrives.
   */
  String[] pc_up_ft_status_pass = {
    "Waiting for the check-sum status.",
    "Check-sum passed.",
    "Check-sum failed."
  };
  String[] pc_up_chksum_status_pass = {
    "Waiting for the boot status.",
    "Boot passed.",
    "Boot failed."
  };
  /** Library clients report an install instead of a boot. */
  String[] pc_up_status_pass = {
    "Waiting for the install status.",
    "Install passed.",
    "Install failed."
  };
  /**
   * Entry 0 ends in a colon and entry 2 ends mid-sentence, so text follows each; the tests expect
   * the file path after entry 0.
   */
  String[] pc_up_boot_status_pass = {
    "Update passed: ",
    "Update failed. Timed out waiting for the boot status.",
    "Update failed. Timed out waiting for the ",
    "Update failed."
  };
}
