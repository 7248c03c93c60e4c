/*
 * Checked exception with a fixed message saying SERVER_SYNCED is not initialized.
 */
package com.evnetra.drivin.app.exceptions;

public class NtpException extends Exception {
  public NtpException() {
    super("SERVER_SYNCED not initialized");
  }
}
