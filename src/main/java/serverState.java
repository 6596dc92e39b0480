/**
* Handler state transitions. The row is the state that just ran
* (0 UP_WAIT ... 6 UP_CHKSUM_STATUS_PASS); column 0 is the next state
* on success, column 2 the next state when the client reports failure
* (9 UP_ERROR). Column 1 is read by no code.
*/
public interface serverState
{
  byte[][] stateTable = {
    /** UP_WAIT */               { 1, 9, 9 },
    /** UP_REQUEST_RECVD */      { 2, 9, 9 },
    /** UP_ACCEPT_SENT */        { 3, 9, 9 },
    /** UP_WRQ_ACKED */          { 4, 9, 9 },
    /** UP_FILE_TRANSFERRED */   { 5, 9, 9 },
    /** UP_FT_STATUS_PASS */     { 6, 9, 9 },
    /** UP_CHKSUM_STATUS_PASS */ { 7, 9, 9 }
  };
}
